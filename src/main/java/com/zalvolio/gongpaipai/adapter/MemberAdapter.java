/*
 * Binds a list of group members to rows of member_item_layout, showing each member's avatar, VIP
 * badge, nickname, masked phone and administrator tag. The hosting Activity must implement
 * MemberListener because the constructor casts it; taps on a row's remark or delete area send that
 * row's position to it. The mode given at construction decides whether delete areas can appear at
 * all. refresh swaps in a new list and redraws, so positions sent to the listener index the list
 * the adapter held when the row was last bound.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.listener.MemberListener;
import com.zalvolio.gongpaipai.model.group.Member;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

/**
 * 成员列表适配器
 */
public class MemberAdapter extends BaseAdapter {
    /**
     * Mode values read only in getView; any value other than MODE_ADMIN hides every delete area.
     */
    public final static int MODE_ADMIN = 1;
    public final static int MODE_USER = 2;
    private int mode;
    private GPPApplication app;
    private MemberListener memberListener;
    private LayoutInflater layoutInflater;
    private List<Member> memberList;

    /**
     * The cast to MemberListener throws ClassCastException if the activity does not implement it.
     * The list reference is stored as given, so later changes to it show on the next redraw.
     */
    public MemberAdapter(Activity activity, List<Member> memberList, int mode){
        this.app = (GPPApplication)(activity.getApplication());
        this.memberListener = (MemberListener) activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.memberList = memberList;
        this.mode = mode;
    }

    /**
     * Replaces the held list and asks the attached list view to rebind every visible row.
     */
    public void refresh(List<Member> memberList){
        this.memberList = memberList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return memberList.size();
    }

    @Override
    public Object getItem(int position) {
        return memberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change after a refresh.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row: inflate one and cache its child views in a
        // ViewHolder tag. Otherwise the cached holder is reused, so every view below must be set
        // on each bind or it keeps the last row's state.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.member_item_layout, null);
            holder.iconImageView = (CircleImageView) convertView.findViewById(R.id.member_item_icon_img);
            holder.vipImageView = (ImageView) convertView.findViewById(R.id.member_item_vip_img);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.member_item_nickname_txt);
            holder.phoneTextView = (TextView)convertView.findViewById(R.id.member_item_phone_txt);
            holder.adminTextView = (TextView)convertView.findViewById(R.id.member_item_admin_txt);
            holder.remarkLayout = (LinearLayout)convertView.findViewById(R.id.member_item_remark_ll);
            holder.delLayout = (LinearLayout)convertView.findViewById(R.id.member_item_del_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Member member = memberList.get(position);
        // 用户图标
        app.userIconLoader(member.getCreatorInfo().getHeadImg(), holder.iconImageView);
        // 显示用户是否VIP
        holder.vipImageView.setVisibility(member.getCreatorInfo().isVip()?View.VISIBLE:View.GONE);
        String nickname = member.getCreatorInfo().getNickname();
        // An empty or null nickname shows as "--".
        if(TextUtils.isEmpty(nickname)){
            nickname = "--";
        }
        holder.nameTextView.setText(nickname);

        String phone = member.getCreatorInfo().getPhone();
        // The placeholder is applied before masking, so "--" is also passed through
        // StringUtil.hidePhoneNumber.
        if(TextUtils.isEmpty(phone)){
            phone = "--";
        }

        // 管理员标记
        holder.adminTextView.setVisibility(member.isAdministrator()?View.VISIBLE:View.GONE);
        holder.phoneTextView.setText(StringUtil.hidePhoneNumber(phone));
        // The remark area shows only on the row whose uid equals the id returned by
        // app.getUser_2().
        holder.remarkLayout.setVisibility(member.getUid()== app.getUser_2().getId()?View.VISIBLE:View.GONE);
        // A new listener per bind keeps the captured position matched to the row now shown in this
        // recycled view.
        holder.remarkLayout.setOnClickListener(new RemarkClickListener(position));
        // Visibility comes from the mode first and is then forced to GONE for administrators: in
        // MODE_ADMIN a plain member's row shows delete and an administrator's row does not; in
        // MODE_USER neither does.
        holder.delLayout.setVisibility(mode==MODE_ADMIN?View.VISIBLE:View.GONE);
        if(member.isAdministrator()){
            // 管理员不能被删除
            holder.delLayout.setVisibility(View.GONE);
        }
        holder.delLayout.setOnClickListener(new DeleteClickListener(position));
        return convertView;
    }

    /**
     * 复用的View
     */
    private class ViewHolder{
        /**
         * Child views found once per inflated row and reused on every later bind.
         */
        public CircleImageView iconImageView;
        public ImageView vipImageView;
        public TextView nameTextView;
        public TextView phoneTextView;
        public TextView adminTextView;
        public LinearLayout remarkLayout;
        public LinearLayout delLayout;
    }

    /**
     * 备注点击
     */
    private class RemarkClickListener implements View.OnClickListener{
        /**
         * Position captured at bind time and passed to MemberListener.onRemark on tap.
         */
        private int position;

        public RemarkClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            memberListener.onRemark(position);
        }
    }

    /**
     * 删除点击
     */
    private class DeleteClickListener implements View.OnClickListener{
        /**
         * Position captured at bind time and passed to MemberListener.onDelete on tap.
         */
        private int position;

        public DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            memberListener.onDelete(position);
        }
    }
}
