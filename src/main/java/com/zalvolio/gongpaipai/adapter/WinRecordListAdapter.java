/*
 * Shows a list of monthly win-record groups, one row per month, with each row showing a month
 * label above a nested NoScrollListView bound to a WinRecordAdapter for that month's records. Rows
 * are recycled through a ViewHolder stored as the view's tag, and refresh swaps the whole backing
 * list and makes the ListView rebuild its rows.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.user.WinRecordData;
import com.zalvolio.gongpaipai.widget.NoScrollListView;

import java.util.List;

public class WinRecordListAdapter extends BaseAdapter {
    private Activity activity;
    private GPPApplication app;
    private LayoutInflater layoutInflater;
    private List<WinRecordData> winRecordDataList;

    /**
     * The activity's application is cast to GPPApplication, so an activity belonging to any other
     * application class makes this constructor throw ClassCastException.
     */
    public WinRecordListAdapter(Activity activity, List<WinRecordData> winRecordDataList) {
        this.activity = activity;
        app = (GPPApplication) activity.getApplication();
        layoutInflater = LayoutInflater.from(activity);
        this.winRecordDataList = winRecordDataList;
    }

    /**
     * The new list reference replaces the old one rather than being copied into it;
     * notifyDataSetChanged then makes the ListView call getCount and getView again against it.
     */
    public void refresh(List<WinRecordData> winRecordDataList) {
        this.winRecordDataList = winRecordDataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return winRecordDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return winRecordDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same record can get a different id after refresh.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Only newly inflated rows run the findViewById lookups; recycled rows take their views
        // from the holder saved in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.win_record_list_item_layout, null);
            viewHolder.monthTextView = (TextView) convertView.findViewById(R.id.win_record_list_item_month_txt);
            viewHolder.listView = (NoScrollListView) convertView.findViewById(R.id.win_record_list_item_listView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        WinRecordData winRecordData = winRecordDataList.get(position);

        String month = winRecordData.getWinMonth();
        // A null or empty month is shown as "--" so the label is never blank.
        String monthStr = TextUtils.isEmpty(month) ? "--" : month;
        viewHolder.monthTextView.setText(monthStr);
        // A new inner adapter is set on every bind because a recycled row may still show another
        // month's records.
        viewHolder.listView.setAdapter(new WinRecordAdapter(activity, winRecordData.getWinRecordList()));
        return convertView;
    }

    private class ViewHolder {
        public TextView monthTextView;
        public NoScrollListView listView;
    }
}
