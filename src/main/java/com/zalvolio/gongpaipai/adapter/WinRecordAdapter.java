/*
 * Lists win records as rows with a round user icon, a nickname, a masked phone number and an
 * invite count. A missing nickname or phone is shown as "--", and the icon is loaded through the
 * application object. Rows are reused through a ViewHolder kept in the view's tag.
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
import com.zalvolio.gongpaipai.model.user.WinRecordItem;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

public class WinRecordAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<WinRecordItem> winRecordItemList;
    private Activity activity;
    private GPPApplication app;
    public WinRecordAdapter(Activity activity, List<WinRecordItem> winRecordItemList){
        this.activity = activity;
        // The application is cast to GPPApplication, so the activity must belong to that
        // application class.
        app = (GPPApplication)activity.getApplication();
        layoutInflater = LayoutInflater.from(activity);
        this.winRecordItemList = winRecordItemList;
    }
    public void refresh(List<WinRecordItem> winRecordItemList){
        this.winRecordItemList = winRecordItemList;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return winRecordItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return winRecordItemList.get(position);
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
            convertView = layoutInflater.inflate(R.layout.win_record_item_layout, null);
            holder.iconImageView = (CircleImageView) convertView.findViewById(R.id.win_record_item_icon_img);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.win_record_item_name_txt);
            holder.phoneTextView = (TextView) convertView.findViewById(R.id.win_record_item_phone_txt);
            holder.numTextView = (TextView) convertView.findViewById(R.id.win_record_item_num_txt);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        WinRecordItem winRecordItem = winRecordItemList.get(position);
        // The icon goes to the application's loader on every bind, so a reused row is pointed at
        // the current record's image.
        app.userIconLoader(winRecordItem.getHeadImg(), holder.iconImageView);

        String nickname = winRecordItem.getNickname();
        if (TextUtils.isEmpty(nickname)){
            nickname = "--";
        }
        holder.nameTextView.setText(nickname);

        String phone = winRecordItem.getPhone();
        // The "--" fallback is still passed through hidePhoneNumber, which then receives a
        // two-character input.
        if (TextUtils.isEmpty(phone)){
            phone = "--";
        }
        holder.phoneTextView.setText(StringUtil.hidePhoneNumber(phone));

        // String.valueOf turns the count into text; an int passed straight to setText would be
        // read as a string resource id.
        holder.numTextView.setText(String.valueOf(winRecordItem.getInviteNum()));
        return convertView;
    }
    private class ViewHolder {
        public CircleImageView iconImageView;
        public TextView nameTextView;
        public TextView phoneTextView;
        public TextView numTextView;
    }
}
