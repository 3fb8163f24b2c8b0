/*
 * Shows a list of history strings in a ListView, each row with a delete area. A tap on delete
 * calls back into the hosting activity with this adapter's HistoryContentType and the row's
 * position, so one adapter class can serve several kinds of history.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.listener.HistoryContentEditListener;
import com.zalvolio.gongpaipai.model.HistoryContentType;

import java.util.List;

public class HistoryContentAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * Set by casting the activity, so the activity passed in must implement
     * HistoryContentEditListener or the constructor throws ClassCastException.
     */
    private HistoryContentEditListener historyContentEditListener;

    /**
     * Passed back unchanged with each delete so the listener knows which history list the position
     * belongs to.
     */
    private HistoryContentType historyContentType;

    private List<String> contentList;

    public HistoryContentAdapter(Activity activity, HistoryContentType historyContentType, List<String> contentList) {
        layoutInflater = LayoutInflater.from(activity);
        this.historyContentType = historyContentType;
        this.contentList = contentList;
        historyContentEditListener = (HistoryContentEditListener) activity;
    }

    public void refresh(List<String> contentList) {
        this.contentList = contentList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public Object getItem(int position) {
        return contentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are inflated only when no recycled view is offered; the holder kept in the tag lets
        // recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent means the root layout parameters in the XML are not
            // applied to the row.
            convertView = layoutInflater.inflate(R.layout.history_content_itme_layout, null);
            viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.history_content_item_txt);
            viewHolder.delRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.history_content_item_del_rl);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final String content = contentList.get(position);
        viewHolder.contentTextView.setText(content);
        // A new listener is set on every bind so a recycled row reports its current position, not
        // the one it was first built for.
        viewHolder.delRelativeLayout.setOnClickListener(new DelClickListener(position));

        return convertView;
    }

    private class ViewHolder {
        public RelativeLayout delRelativeLayout;
        public TextView contentTextView;
    }

    private class DelClickListener implements View.OnClickListener {
        private int position;

        public DelClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Position is the index at bind time; the adapter never edits its own list, so a
            // removal shows only after refresh is called.
            historyContentEditListener.delHistoryContent(historyContentType, position);
        }
    }
}
