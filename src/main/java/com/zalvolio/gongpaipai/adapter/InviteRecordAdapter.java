/*
 * Lists invite records in a ListView, one row per invited user with avatar, name, phone number
 * passed through StringUtil.hidePhoneNumber, and invite time. Views are cached in a tagged holder
 * so recycled rows skip lookups, and refresh replaces the backing list and redraws.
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
import com.zalvolio.gongpaipai.model.user.InviteRecordItem;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

public class InviteRecordAdapter extends BaseAdapter {
    private Activity activity;
    private GPPApplication app;

    private LayoutInflater layoutInflater;

    private List<InviteRecordItem> inviteRecordItemList;

    public InviteRecordAdapter(Activity activity, List<InviteRecordItem> inviteRecordItemList) {
        this.activity = activity;
        // Requires the activity's application to be a GPPApplication; the cast fails otherwise.
        this.app = (GPPApplication) this.activity.getApplication();
        layoutInflater = LayoutInflater.from(this.activity);
        this.inviteRecordItemList = inviteRecordItemList;
    }

    public void refresh(List<InviteRecordItem> inviteRecordItemList) {
        // Keeps the given reference without copying it, so later edits to that list show after the
        // next notify.
        this.inviteRecordItemList = inviteRecordItemList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Requires a non-null list here and in getItem.
        return inviteRecordItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return inviteRecordItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // A null parent means the XML root's layout parameters are not applied to the row.
            convertView = layoutInflater.inflate(R.layout.invite_record_item_layout, null);
            viewHolder.iconImageView = (CircleImageView) convertView.findViewById(R.id.invite_record_item_icon_img);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.invite_record_item_name_txt);
            viewHolder.phoneTextView = (TextView) convertView.findViewById(R.id.invite_record_item_phone_txt);
            viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.invite_record_item_time_txt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        InviteRecordItem inviteRecordItem = inviteRecordItemList.get(position);

        // Every bind requests the avatar of the current record through the application's loader.
        app.userIconLoader(inviteRecordItem.getBeInviteHeadImg(), viewHolder.iconImageView);

        String name = inviteRecordItem.getBeInviteUserName();
        // Empty or null name, phone and time all fall back to "--", so every text view is
        // overwritten on each bind and a recycled row keeps no old text.
        name = TextUtils.isEmpty(name) ? "--" : name;
        viewHolder.nameTextView.setText(name);

        String phone = inviteRecordItem.getBeInviteUserPhone();
        phone = TextUtils.isEmpty(phone) ? "--" : phone;
        // The "--" placeholder also goes through hidePhoneNumber, so that method must accept it.
        viewHolder.phoneTextView.setText(StringUtil.hidePhoneNumber(phone));

        String time = inviteRecordItem.getInviteDtm();
        time = TextUtils.isEmpty(time) ? "--" : time;
        viewHolder.timeTextView.setText(time);

        return convertView;
    }

    private class ViewHolder {
        public CircleImageView iconImageView;
        public TextView nameTextView;
        public TextView phoneTextView;
        public TextView timeTextView;
    }
}
