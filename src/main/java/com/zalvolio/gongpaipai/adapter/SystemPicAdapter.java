/*
 * Backs a grid of local image paths, showing a thumbnail for each path and, in mode 1, a checkbox
 * for picking up to nine images. Checkbox taps and outside calls both go through selectItem. It
 * toggles the path in the selection list, reports the new count to the hosting activity and
 * redraws every cell. The selection is kept by path string and survives refresh, so getView works
 * out each checkbox's state from it every time a row is bound.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.listener.SystemPicListener;

import java.util.ArrayList;
import java.util.List;

public class SystemPicAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<String> picList;
    private List<String> selectImgPathList;
    private GPPApplication app;
    private int mode;
    private SystemPicListener systemPicListener;
    /**
     * The activity must implement SystemPicListener, otherwise this cast throws ClassCastException
     * when the adapter is built.
     */
    public SystemPicAdapter(Activity activity, List<String> picList, int mode){
        app = (GPPApplication)activity.getApplication();
        systemPicListener = (SystemPicListener)activity;
        layoutInflater = LayoutInflater.from(activity);
        this.picList = picList;
        this.mode = mode;
        selectImgPathList = new ArrayList<>();
    }
    public void refresh(List<String> picList){
        this.picList = picList;
        this.notifyDataSetChanged();
    }
    /**
     * Returns the live selection list, not a copy, so callers see later toggles, and any change a
     * caller makes alters what the grid shows.
     */
    public List<String> getSelectImgPathList(){
        return selectImgPathList;
    }
    private class ChkClickListener implements View.OnClickListener{
        private int position;
        public ChkClickListener(int position){
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            selectItem(position);
        }
    }
    /**
     * Toggles the path at position: a selected path is removed, and an unselected one is added
     * only while fewer than nine are held. With nine selected, tapping a tenth leaves the list at
     * nine, yet the listener is still told 9 and the grid is redrawn.
     */
    public void selectItem(int position){
        String path = picList.get(position);
        if (selectImgPathList.contains(path)){
            selectImgPathList.remove(path);
        }
        else {
            if (selectImgPathList.size() < 9){
                selectImgPathList.add(path);
            }
        }
        systemPicListener.selectChange(selectImgPathList.size());
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return picList.size();
    }

    @Override
    public Object getItem(int position) {
        return picList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SystemPicAdapter.ViewHolder holder;
        if(convertView==null){
            holder = new SystemPicAdapter.ViewHolder();
            convertView = layoutInflater.inflate(R.layout.system_pic_item_layout, null);
            holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.system_pic_item_thumbnail_img);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.system_pic_item_chk);
            convertView.setTag(holder);
        }else {
            holder = (SystemPicAdapter.ViewHolder) convertView.getTag();
        }
        String path = picList.get(position);
        app.thumbnailLoaderLocalImage(240, path, holder.thumbnailImageView);
        if (mode == 1){
            holder.checkBox.setVisibility(View.VISIBLE);
            // Checked state is recomputed from the selection on every bind, so a recycled view
            // never keeps the tick of the cell it showed before; two cells holding the same path
            // always show the same state.
            holder.checkBox.setChecked(selectImgPathList.contains(path));
            // A new listener on each bind ties the recycled checkbox to the position it now shows.
            holder.checkBox.setOnClickListener(new ChkClickListener(position));
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }
        return convertView;
    }
    private class ViewHolder {
        public ImageView thumbnailImageView;
        public CheckBox checkBox;
    }
}
