/*
 * Binds a list of TagItem objects into rows of an icon and a label, taking both from resource
 * values the item supplies. refresh swaps in a new list and redraws, and the ViewHolder stored as
 * the row's tag saves repeat view lookups when a row is reused.
 */
package com.zalvolio.gongpaipai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.TagItem;

import java.util.List;

public class TagStyleAdapter extends BaseAdapter {
    private Context context;
    private List<TagItem> tagItemList;
    private LayoutInflater layoutInflater;
    public TagStyleAdapter(Context context, List<TagItem> tagItemList){
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.tagItemList = tagItemList;
    }
    /**
     * Replaces the list reference instead of copying it, so later changes to the passed list show
     * up on the next redraw.
     */
    public void refresh(List<TagItem> tagItemList){
        this.tagItemList = tagItemList;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return tagItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return tagItemList.get(position);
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
            convertView = layoutInflater.inflate(R.layout.tag_style_item_layout, null);
            holder.tagImageView = (ImageView) convertView.findViewById(R.id.tag_style_item_img);
            holder.tagTextView = (TextView) convertView.findViewById(R.id.tag_style_item_txt);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        TagItem tagItem = tagItemList.get(position);
        // Image and text are set on every bind, so a reused row always shows the current item and
        // not the one it held before.
        holder.tagImageView.setImageResource(tagItem.getImgRes());
        holder.tagTextView.setText(tagItem.getNameRes());
        return convertView;
    }
    private class ViewHolder {
        public ImageView tagImageView;
        public TextView tagTextView;
    }
}
