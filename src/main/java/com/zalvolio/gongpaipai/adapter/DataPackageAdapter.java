/*
 * Lists data packages for purchase, one row per DataPackage with its name, price, original price
 * per month, a buy button and a recommend badge. Every row gets the same monthly background, text
 * colors and buy image; only the text values and the badge vary by item. The hosting Activity must
 * implement BuyVipListener, because the constructor casts it. A tap on a buy button is passed to
 * that activity as the row position.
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
import com.zalvolio.gongpaipai.model.user.DataPackage;

import java.util.List;

public class DataPackageAdapter extends BaseAdapter {

    private Activity activity;
    private List<DataPackage> dataPackageList;
    private LayoutInflater layoutInflater;
    private BuyVipListener buyVipListener;

    public DataPackageAdapter(Activity activity, List<DataPackage> dataPackageList) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.dataPackageList = dataPackageList;
        // Throws ClassCastException at construction if the activity does not implement
        // BuyVipListener.
        this.buyVipListener = (BuyVipListener) activity;
    }

    /**
     * Replaces the list reference and redraws the visible rows from it.
     */
    public void refresh(List<DataPackage> dataPackageList) {
        this.dataPackageList = dataPackageList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataPackageList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataPackageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when convertView is null; otherwise the view references stored in
        // its tag are reused.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.data_package_item_layout, null);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.data_package_item_rl);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.data_package_item_name_txt);
            holder.priceTextView = (TextView) convertView.findViewById(R.id.data_package_item_price_txt);
            holder.unitTextView = (TextView) convertView.findViewById(R.id.data_package_item_unit_txt);
            holder.originalPriceTextView = (TextView) convertView.findViewById(R.id.data_package_item_original_price_txt);
            holder.buyImageView = (ImageView) convertView.findViewById(R.id.data_package_item_buy_img);
            holder.recommendImageView = (ImageView) convertView.findViewById(R.id.data_package_item_recommend_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DataPackage dataPackage = dataPackageList.get(position);
        holder.nameTextView.setText(dataPackage.getDataPackageName());
        // The fixed styling is applied again on every bind, so each row looks the same whichever
        // item last used it.
        holder.layout.setBackgroundResource(R.mipmap.img_vip_month_bg);
        holder.priceTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_month_txt));
        holder.unitTextView.setText("/" + activity.getString(R.string.month));
        holder.unitTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_month_txt));
        holder.originalPriceTextView.setTextColor(ActivityCompat.getColor(activity, R.color.vip_month_subtxt));
        // The original-price line joins the original_price label, a ¥ sign, the value, a slash and
        // the month label; an original price of 30 shows as the label followed by ¥30/ and the
        // month label.
        holder.originalPriceTextView.setText(activity.getString(R.string.original_price) + "¥" + dataPackage.getOriginalPrice() + "/"
                + activity.getString(R.string.month));
        holder.buyImageView.setImageResource(R.mipmap.img_vip_buy_month_btn);
        holder.priceTextView.setText("¥" + dataPackage.getPrice());
        // A new listener is bound on every bind so that a recycled row reports its current
        // position, not the position of the item it showed before.
        holder.buyImageView.setOnClickListener(new BuyClickListener(position));
        // The badge shows only when getIsRecommend returns exactly 1. INVISIBLE, unlike GONE,
        // keeps the badge's space, so rows keep the same layout either way.
        holder.recommendImageView.setVisibility(dataPackage.getIsRecommend() == 1 ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private class ViewHolder {
        private RelativeLayout layout;
        public TextView nameTextView, priceTextView, unitTextView, originalPriceTextView;
        public ImageView buyImageView, recommendImageView;
    }

    /**
     * 购买点击监控事件
     */
    private class BuyClickListener implements View.OnClickListener{

        /**
         * The row position captured at bind time; it is the only value passed on to onBuyVip.
         */
        private int position;
        public BuyClickListener(int position){
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            buyVipListener.onBuyVip(position);
        }
    }

}
