/*
 * Binds messages to rows of message_item_layout: the sender's avatar, one content line joined from
 * the sender's nickname, the message remark and the team name, the creation time, and either
 * refuse/agree buttons or a result label. The Fragment passed in must implement MessageListener
 * and be attached, since the constructor casts it and takes the application, inflater and colours
 * from its Activity. Rows whose state is 0 show both buttons, and their taps send the row position
 * to onRefuse or onAgree; any other state hides them and shows a coloured label instead. refresh
 * replaces the list and redraws.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.listener.MessageListener;
import com.zalvolio.gongpaipai.model.user.ExtraInfo;
import com.zalvolio.gongpaipai.model.user.Message;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

/**
 * 消息页面适配器
 */
public class MessageAdapter extends BaseAdapter {
    private Activity activity;
    private GPPApplication app;
    private MessageListener messageListener;
    private LayoutInflater layoutInflater;
    private List<Message> messageList;

    /**
     * getActivity() returns null when the fragment is not attached, and the getApplication call on
     * the next line would then throw, so build the adapter only while the fragment is attached.
     */
    public MessageAdapter(Fragment fragment, List<Message> messageList){
        this.activity = fragment.getActivity();
        this.app = (GPPApplication)(activity.getApplication());
        this.messageListener = (MessageListener) fragment;
        this.layoutInflater = LayoutInflater.from(activity);
        this.messageList = messageList;
    }

    /**
     * Swaps in a new list and rebinds every visible row; the list is held by reference.
     */
    public void refresh(List<Message> messageList){
        this.messageList = messageList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when messages are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row: inflate one and cache its views in a
        // ViewHolder tag. Otherwise the cached holder is reused, so each view below is reset on
        // every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.message_item_layout, null);
            holder.iconImageView = (CircleImageView) convertView.findViewById(R.id.message_item_icon_img);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.message_item_time_txt);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.message_item_content_txt);
            holder.refuseTextView = (TextView) convertView.findViewById(R.id.message_item_refuse_txt);
            holder.agreeTextView = (TextView) convertView.findViewById(R.id.message_item_agree_txt);
            holder.stateTextView = (TextView) convertView.findViewById(R.id.message_item_state_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Message message = messageList.get(position);
        ExtraInfo extraInfo = message.getExtraInfo();
        // When extraInfo is null, the icon and content are cleared, so a recycled row does not
        // show whatever its last bind set.
        if(extraInfo != null){
            // 发送者图标
            app.userIconLoader(extraInfo.getHeadImg(), holder.iconImageView);
            // Each of the three parts falls back to "--" when empty or null, so the joined text
            // never has an empty part.
            String nickname = extraInfo.getNickname();
            if(TextUtils.isEmpty(nickname)){
                nickname = "--";
            }
            String remark = message.getRemark();
            if(TextUtils.isEmpty(remark)){
                remark = "--";
            }
            String teamName = extraInfo.getTeamName();
            if(TextUtils.isEmpty(teamName)){
                teamName = "--";
            }
            // Parts are joined with no separator: nickname "A", remark "B" and team "C" give
            // "ABC"; with an empty remark, "A--C".
            String content = nickname + remark + teamName;
            SpannableString spannableString = SpannableString.valueOf(content);
            // Both highlights use the same colour resource, read from the activity's theme on each
            // bind.
            int textColor = ActivityCompat.getColor(activity, R.color.text);
            // 高亮昵称和团队名
            spannableString = StringUtil.highLight(activity, spannableString, nickname,
                    textColor, 0, 0);
            spannableString = StringUtil.highLight(activity, spannableString, teamName,
                    textColor, 0, 0);
            holder.contentTextView.setText(spannableString);
        }else{
            holder.iconImageView.setImageDrawable(null);
            holder.contentTextView.setText(null);
        }
        // The creation time is shown exactly as stored, with no formatting; empty becomes "--".
        String time = message.getCreateDtm();
        if(TextUtils.isEmpty(time)){
            time = "--";
        }
        holder.timeTextView.setText(time);

        // Only state 0 shows the two action buttons and hides the result label.
        if(message.getState() == 0){
            holder.refuseTextView.setVisibility(View.VISIBLE);
            holder.agreeTextView.setVisibility(View.VISIBLE);
            holder.stateTextView.setVisibility(View.GONE);
        }else{
            // Any non-zero state hides the buttons; the label below reads refused for 1, approved
            // for 2, and the system-message text for anything else, such as 3 or -1, each with its
            // own colour.
            holder.refuseTextView.setVisibility(View.GONE);
            holder.agreeTextView.setVisibility(View.GONE);
            holder.stateTextView.setVisibility(View.VISIBLE);
            // 显示处理结果
            if(message.getState() == 1){
                holder.stateTextView.setText(R.string.refused);
                holder.stateTextView.setTextColor(ActivityCompat.getColor(activity, R.color.watermark_bg_orange));
            }else if(message.getState() == 2){
                holder.stateTextView.setText(R.string.approved);
                holder.stateTextView.setTextColor(ActivityCompat.getColor(activity, R.color.item_confirm_operate));
            }else{
                holder.stateTextView.setText(R.string.system_message);
                holder.stateTextView.setTextColor(ActivityCompat.getColor(activity, R.color.subtext));
            }
        }

        // Both listeners are set even when the buttons are hidden; a fresh pair per bind keeps the
        // captured position matched to the row now shown.
        holder.refuseTextView.setOnClickListener(new RefuseClickListener(position));
        holder.agreeTextView.setOnClickListener(new AgreeClickListener(position));
        return convertView;
    }

    /**
     * 复用的View
     */
    private class ViewHolder{
        /**
         * Child views found once per inflated row and reused on later binds.
         */
        public CircleImageView iconImageView;
        public TextView timeTextView;
        public TextView contentTextView;
        public TextView refuseTextView;
        public TextView agreeTextView;
        public TextView stateTextView;
    }

    /**
     * 拒绝点击
     */
    private class RefuseClickListener implements View.OnClickListener{
        /**
         * Position captured at bind time and passed to MessageListener.onRefuse on tap.
         */
        private int position;

        public RefuseClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            messageListener.onRefuse(position);
        }
    }

    /**
     * 通过点击
     */
    private class AgreeClickListener implements View.OnClickListener{
        /**
         * Position captured at bind time and passed to MessageListener.onAgree on tap.
         */
        private int position;

        public AgreeClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            messageListener.onAgree(position);
        }
    }
}
