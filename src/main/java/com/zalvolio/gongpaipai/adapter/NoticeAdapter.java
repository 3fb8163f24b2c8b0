/*
 * Binds a list of Notice objects to list-view rows, one row per notice, showing its title, an
 * unread dot and a formatted publish time. Rows are recycled through a holder stored as the view
 * tag, so child views are looked up only when a row is first inflated. refresh swaps the whole
 * backing list and asks the attached view to rebind.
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
import com.zalvolio.gongpaipai.model.user.Notice;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;

    private List<Notice> noticeList;

    private Activity activity;

    private GPPApplication app;

    public NoticeAdapter(Activity activity, List<Notice> noticeList) {
        this.activity = activity;
        app = (GPPApplication) activity.getApplication();
        layoutInflater = LayoutInflater.from(activity);
        this.noticeList = noticeList;
    }

    /**
     * Replaces the backing list and calls notifyDataSetChanged so the attached list view redraws
     * every row from the new data.
     */
    public void refresh(List<Notice> noticeList) {
        this.noticeList = noticeList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return noticeList.size();
    }

    @Override
    public Object getItem(int position) {
        return noticeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across a refresh that reorders
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so one is inflated and its holder
        // stored as the tag; otherwise the holder is read back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.notice_item_layout, null);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.notice_item_title_txt);
            viewHolder.dotView = convertView.findViewById(R.id.notice_item_dot_view);
            viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.notice_item_time_txt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Notice notice = noticeList.get(position);
        String content = notice.getTitle();
        // A null or empty title shows "--", and the time below falls back the same way.
        content = TextUtils.isEmpty(content) ? "--" : content;
        viewHolder.titleTextView.setText(content);
        // Visibility is set on every bind because a recycled row may still carry the previous
        // notice's dot state.
        viewHolder.dotView.setVisibility(notice.isRead() ? View.GONE : View.VISIBLE);
        String time = notice.getCreateDtm();
        time = !TextUtils.isEmpty(time) ? time : "--";
        // publish_time is a format string that takes the time text as its only argument.
        viewHolder.timeTextView.setText(String.format(activity.getString(R.string.publish_time), time));
        return convertView;
    }


    /**
     * Caches a row's child views so rebinding a recycled row skips findViewById.
     */
    private class ViewHolder {
        public TextView titleTextView;
        public View dotView;
        public TextView timeTextView;
    }
}
