/*
 * Fills a ListView with monthly report rows, each showing a month label, the number of work days
 * and the take count from a Report. Rows reuse recycled views through a tagged holder, and refresh
 * swaps in a new list and redraws.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.user.Report;

import java.util.List;

public class HistoryReportAdapter extends BaseAdapter {
    private Activity activity;
    private GPPApplication app;

    private LayoutInflater layoutInflater;

    private List<Report> reportList;

    public HistoryReportAdapter(Activity activity, List<Report> reportList) {
        this.activity = activity;
        this.app = (GPPApplication) this.activity.getApplication();
        layoutInflater = LayoutInflater.from(this.activity);
        this.reportList = reportList;
    }

    /**
     * Replaces the list reference without copying, so later edits to the passed list show after
     * the next notify.
     */
    public void refresh(List<Report> reportList) {
        this.reportList = reportList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Requires a non-null list here and in getItem; refreshing with null makes the next count
        // fail.
        return reportList.size();
    }

    @Override
    public Object getItem(int position) {
        return reportList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as its id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // A null parent means the XML root's layout parameters are not applied to the row.
            convertView = layoutInflater.inflate(R.layout.history_report_item_layout, null);
            viewHolder.monthTextView = (TextView) convertView.findViewById(R.id.history_report_item_month_txt);
            viewHolder.workDayTextView = (TextView) convertView.findViewById(R.id.history_report_item_work_day_txt);
            viewHolder.takeTextView = (TextView) convertView.findViewById(R.id.history_report_item_take_txt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Report report = reportList.get(position);
        // The month string is inserted into the data_report format resource, so that resource must
        // carry a matching placeholder.
        viewHolder.monthTextView.setText(String.format(activity.getString(R.string.data_report), report.getMonthStr()));
        // String.valueOf turns the count into text; an int passed straight to setText would be
        // looked up as a string resource id.
        viewHolder.workDayTextView.setText(String.valueOf(report.getWorkDayNum()));
        viewHolder.takeTextView.setText(String.valueOf(report.getTakeNum()));

        return convertView;
    }

    private class ViewHolder {
        public TextView monthTextView;
        public TextView workDayTextView;
        public TextView takeTextView;
    }
}
