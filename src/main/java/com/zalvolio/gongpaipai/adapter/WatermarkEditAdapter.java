/*
 * Shows the watermark fields as rows, each with an on/off switch, a title, the field's content and
 * an edit arrow for editable fields. Switch changes go back to WatermarkEditActivity, which either
 * opens an editor or records the new check state; the adapter never changes the list itself. In
 * mode 1 the latitude/longitude and angle rows are locked twice over: their switch is unclickable,
 * and their change events are ignored.
 */
package com.zalvolio.gongpaipai.adapter;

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
import com.zalvolio.gongpaipai.activity.WatermarkEditActivity;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;

import java.util.List;

public class WatermarkEditAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<WatermarkEdit> watermarkEditList;
    private WatermarkEditActivity activity;
    private GPPApplication app;
    private int mode;
    public WatermarkEditAdapter(WatermarkEditActivity activity, int mode, List<WatermarkEdit> watermarkEditList){
        this.activity = activity;
        app = (GPPApplication)activity.getApplication();
        layoutInflater = LayoutInflater.from(activity);
        // mode decides which rows are locked; only the value 1 changes behaviour here.
        this.mode = mode;
        this.watermarkEditList = watermarkEditList;
    }
    public void refresh(List<WatermarkEdit> watermarkEditList){
        this.watermarkEditList = watermarkEditList;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return watermarkEditList.size();
    }

    @Override
    public Object getItem(int position) {
        return watermarkEditList.get(position);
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
            convertView = layoutInflater.inflate(R.layout.watermark_edit_item_layout, null);
            holder.checkSwitch = (Switch)convertView.findViewById(R.id.watermark_edit_item_switch);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.watermark_edit_item_title_txt);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.watermark_edit_item_content_txt);
            holder.arrowImageView = (ImageView) convertView.findViewById(R.id.watermark_edit_item_arrow_img);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        WatermarkEdit watermarkEdit = watermarkEditList.get(position);
        String content = watermarkEdit.getContent();
        // The listener is cleared before setChecked, because setChecked fires any attached
        // listener and would otherwise run the activity callbacks just for binding a row.
        holder.checkSwitch.setOnCheckedChangeListener(null);
        holder.checkSwitch.setChecked(watermarkEdit.isCheck());
        holder.checkSwitch.setOnCheckedChangeListener(new CheckedChangeListener(position));
        // Clickability is reset first, so a reused switch that was locked for a mode 1 row becomes
        // usable again on other rows.
        holder.checkSwitch.setClickable(true);
        //模式1下经纬度和水印角度的开关不可操作
        if (mode == 1){
            if (watermarkEdit.getId() == WatermarkEditId.LAT_LON || watermarkEdit.getId() == WatermarkEditId.ANGLE){
                holder.checkSwitch.setClickable(false);
            }
        }
        String title = watermarkEdit.getTitle();
        // A null or empty title falls back to the title string resource.
        if (TextUtils.isEmpty(title)){
            holder.titleTextView.setText(R.string.title);
        }
        else {
            holder.titleTextView.setText(title);
        }
        // Checked rows show their content, or the empty string resource when they have none;
        // unchecked rows always show the hide resource, whatever their content.
        if (watermarkEdit.isCheck()){
            if (TextUtils.isEmpty(content)){
                holder.contentTextView.setText(R.string.empty);
            }
            else {
                holder.contentTextView.setText(content);
            }
        }
        else {
            holder.contentTextView.setText(R.string.hide);
        }
        // Arrow visibility follows isEditable, and GONE means a hidden arrow takes no space.
        if (watermarkEdit.isEditable()){
            holder.arrowImageView.setVisibility(View.VISIBLE);
        }
        else {
            holder.arrowImageView.setVisibility(View.GONE);
        }
        return convertView;
    }
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        private int position;
        public CheckedChangeListener(int position){
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Looks the item up at event time by the position captured when the row was bound.
            WatermarkEdit watermarkEdit = watermarkEditList.get(position);
            //模式1下经纬度和水印角度的开关不可操作
            if (mode == 1){
                if (watermarkEdit.getId() == WatermarkEditId.LAT_LON || watermarkEdit.getId() == WatermarkEditId.ANGLE){
                    return;
                }
            }
            // Turning the angle row's switch on always opens the editor. Other rows open it only
            // when they have no content yet, and are otherwise just marked checked. Turning any
            // switch off only clears the check through the activity.
            if (isChecked){
                if (watermarkEdit.getId() == WatermarkEditId.ANGLE){
                    activity.doEditWatermark(position);
                }
                else {
                    if (TextUtils.isEmpty(watermarkEdit.getContent())){
                        activity.doEditWatermark(position);
                    }
                    else {
                        activity.setWatermarkEditCheck(true, position);
                    }
                }
            }
            else {
                activity.setWatermarkEditCheck(false, position);
            }
        }
    }
    private class ViewHolder {
        public Switch checkSwitch;
        public TextView titleTextView;
        public TextView contentTextView;
        public ImageView arrowImageView;
    }
}
