/*
 * Backs a list of banner entries, each row showing an on/off switch, a title, a content line and
 * an edit arrow. The hosting Activity must implement BannerEditListener, because the constructor
 * casts it. Switch changes are not written to the list here: they are reported to that listener
 * with the row position, either as a request to edit the banner or as a new checked state. Rows
 * only show new data after refresh is called with a list.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.listener.BannerEditListener;
import com.zalvolio.gongpaipai.model.BannerEdit;

import java.util.List;

public class BannerEditAdapter extends BaseAdapter{

    private BannerEditListener bannerEditListener;
    private GPPApplication app;
    private LayoutInflater layoutInflater;
    private List<BannerEdit> bannerEditList;

    public BannerEditAdapter(Activity activity, List<BannerEdit> bannerEditList) {
        // Throws ClassCastException at construction if the activity does not implement
        // BannerEditListener.
        this.bannerEditListener = (BannerEditListener) activity;
        this.app = (GPPApplication) activity.getApplication();
        this.layoutInflater = LayoutInflater.from(activity);
        this.bannerEditList = bannerEditList;
    }

    /**
     * Replaces the list reference and redraws every visible row from it.
     */
    public void refresh(List<BannerEdit> bannerEditList){
        this.bannerEditList = bannerEditList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bannerEditList.size();
    }

    @Override
    public Object getItem(int position) {
        return bannerEditList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row is inflated only when convertView is null, otherwise the
        // view references stored in its tag are reused.
        ViewHolder holder = null;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.banner_edit_item_layout, null);
            holder.checkSwitch = (Switch) convertView.findViewById(R.id.banner_edit_item_switch);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.banner_edit_item_title_txt);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.banner_edit_item_content_txt);
            holder.arrowImageView = (ImageView) convertView.findViewById(R.id.banner_edit_item_arrow_img);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        BannerEdit bannerEdit = bannerEditList.get(position);
        String content = bannerEdit.getContent();

        // The old listener is removed before setChecked, because a recycled row still holds the
        // listener bound to its previous position; setting the state with it attached would fire a
        // change reported for the wrong row.
        holder.checkSwitch.setOnCheckedChangeListener(null);
        holder.checkSwitch.setChecked(bannerEdit.isCheck());   //设置开关按钮状态，确认或取消
        // A new listener is bound to this row's current position after the switch state is set.
        holder.checkSwitch.setOnCheckedChangeListener(new CheckedChangeListener(position));

        String title = bannerEdit.getTitle();
        // An empty or null title falls back to the title string resource.
        if(TextUtils.isEmpty(title)){
            holder.titleTextView.setText(R.string.title);
        }else{
            holder.titleTextView.setText(title);
        }

        // Content is shown only for checked banners, with the empty string resource if it has no
        // content; an unchecked banner shows the hide text whatever its content.
        if(bannerEdit.isCheck()){ //广告选中
            if(TextUtils.isEmpty(content)){
                holder.contentTextView.setText(R.string.empty);
            }else{
                holder.contentTextView.setText(content);
            }
        }else{
            holder.contentTextView.setText(R.string.hide);
        }

        // The arrow appears only on editable entries; GONE removes its space.
        if(bannerEdit.isEditable()){
            holder.arrowImageView.setVisibility(View.VISIBLE);
        }else{
            holder.arrowImageView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder{
        public Switch checkSwitch;
        public TextView titleTextView, contentTextView;
        public ImageView arrowImageView;
    }

    /**
     * 广告选中状态改变监听事件
     * 实现OnCheckedChangeListener接口,重写onCheckedChanged()方法
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Position is fixed when the row is bound, so it refers to the list as it was at that
         * time.
         */
        private int position;

        public CheckedChangeListener(int position){
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning a banner on when it has no content does not report it as checked; the
            // listener is asked to edit that banner instead. Turning it on with content, or
            // turning it off, reports the new state for that position.
            if(isChecked){
                String content = bannerEditList.get(position).getContent();
                if(TextUtils.isEmpty(content)){
                    //没有内容时，要编辑
                    bannerEditListener.doEditBanner(position);
                }else{
                    bannerEditListener.setBannerEditCheck(true, position);
                }
            }else{
                bannerEditListener.setBannerEditCheck(false, position);
            }
        }
    }
}
