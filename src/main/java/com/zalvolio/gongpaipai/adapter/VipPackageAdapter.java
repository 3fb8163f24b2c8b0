/*
 * Lists VIP packages as styled cards, each with a price, an original price, a buy button and a
 * recommended badge. Type 1 gets the yearly look and every other type gets the monthly look. The
 * hosting activity must implement BuyVipListener, and each buy button passes its row position to
 * onBuyVip. Rows are reused through a ViewHolder stored in the view's tag.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.listener.BuyVipListener;
import com.zalvolio.gongpaipai.model.user.VipPackage;

import java.util.List;

public class VipPackageAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<VipPackage> vipPackageList;
    private Activity activity;
    private BuyVipListener buyVipListener;
    public VipPackageAdapter(Activity activity, List<VipPackage> vipPackageList){
        this.activity = activity;
        layoutInflater = LayoutInflater.from(activity);
        this.vipPackageList = vipPackageList;
        // The cast fails with ClassCastException at construction if the activity does not
        // implement BuyVipListener.
        buyVipListener = (BuyVipListener)activity;
    }
    public void refresh(List<VipPackage> vipPackageList){
        this.vipPackageList = vipPackageList;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return vipPackageList.size();
    }

    @Override
    public Object getItem(int position) {
        return vipPackageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.vip_package_item_layout, null);
            holder.layout = (RelativeLayout)convertView.findViewById(R.id.vip_package_item_rl);
            holder.priceTextView = (TextView) convertView.findViewById(R.id.vip_package_item_price_txt);
            holder.unitTextView = (TextView) convertView.findViewById(R.id.vip_package_item_unit_txt);
            holder.originalPriceTextView = (TextView) convertView.findViewById(R.id.vip_package_item_original_price_txt);
            holder.buyImageView = (ImageView) convertView.findViewById(R.id.vip_package_item_buy_img);
            holder.recommendImageView = (ImageView)convertView.findViewById(R.id.vip_package_item_recommend_img);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        VipPackage vipPackage = vipPackageList.get(position);
        // Both branches set the same background, colours, unit text, original price and button
        // image, so a reused row never keeps the look of the other package type; for example, type
        // 2 gets the month background and a unit of "/" plus the month string.
        if (vipPackage.getType() == 1){
            holder.layout.setBackgroundResource(R.mipmap.img_vip_year_bg);
            holder.priceTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_year_txt));
            holder.unitTextView.setText("/" + activity.getString(R.string.year));
            holder.unitTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_year_txt));
            holder.originalPriceTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_year_subtxt));
            // Concatenates the label, ¥, the original price, / and the period word; an original
            // price of 198 reads as the label followed by ¥198/ and the year string.
            holder.originalPriceTextView.setText(activity.getString(R.string.original_price) + "¥" + vipPackage.getOriginalPrice() + "/" + activity.getString(R.string.year));
            holder.buyImageView.setImageResource(R.mipmap.img_vip_buy_year_btn);
        }
        else {
            holder.layout.setBackgroundResource(R.mipmap.img_vip_month_bg);
            holder.priceTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_month_txt));
            holder.unitTextView.setText("/" + activity.getString(R.string.month));
            holder.unitTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_month_txt));
            holder.originalPriceTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_month_subtxt));
            holder.originalPriceTextView.setText(activity.getString(R.string.original_price) + "¥" + vipPackage.getOriginalPrice() + "/" + activity.getString(R.string.month));
            holder.buyImageView.setImageResource(R.mipmap.img_vip_buy_month_btn);
        }
        // Price text and the buy listener are set outside the branch because neither depends on
        // the type.
        holder.priceTextView.setText("¥" + vipPackage.getPrice());
        // A new listener on each bind keeps the reported position in step with the row the
        // recycled button now shows.
        holder.buyImageView.setOnClickListener(new BuyClickListener(position));
        // INVISIBLE rather than GONE keeps the badge's space, so every card keeps the same layout
        // with or without it.
        holder.recommendImageView.setVisibility(vipPackage.isRecommend() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
    private class BuyClickListener implements View.OnClickListener{
        private int position;
        public BuyClickListener(int position){
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            // Passes the row position, not the package object, to the activity.
            buyVipListener.onBuyVip(position);
        }
    }
    private class ViewHolder {
        private RelativeLayout layout;
        public TextView priceTextView;
        public TextView unitTextView;
        public TextView originalPriceTextView;
        public ImageView buyImageView;
        public ImageView recommendImageView;
    }
}
