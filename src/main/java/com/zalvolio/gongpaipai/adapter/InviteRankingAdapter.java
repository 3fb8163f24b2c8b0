/*
 * Renders an invite leaderboard in a ListView: each row shows a rank marker, the user's avatar,
 * nickname, phone number passed through StringUtil.hidePhoneNumber, and invite count. The rank
 * comes from list position, so the list must already be in ranking order. First place gets an
 * image, second and third get bold text in the main color, and the rest get brown text whose size
 * shrinks as the rank gains digits.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.user.InviteRankingItem;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

public class InviteRankingAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Loads the avatar of each row.
     */
    private GPPApplication app;

    private LayoutInflater layoutInflater;

    private List<InviteRankingItem> inviteRankingItemList;

    public InviteRankingAdapter(Activity activity, List<InviteRankingItem> inviteRankingItemList) {
        this.activity = activity;
        this.app = (GPPApplication) this.activity.getApplication();
        layoutInflater = LayoutInflater.from(this.activity);
        this.inviteRankingItemList = inviteRankingItemList;
    }

    public void refresh(List<InviteRankingItem> inviteRankingItemList) {
        this.inviteRankingItemList = inviteRankingItemList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Requires a non-null list; refreshing with null makes the next count fail.
        return inviteRankingItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return inviteRankingItemList.get(position);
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
            // A holder tagged on the row caches its six child views so recycled rows skip
            // findViewById.
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.invite_ranking_item_layout, null);
            viewHolder.listImageView = (ImageView) convertView.findViewById(R.id.invite_ranking_item_list_img);
            viewHolder.listTextView = (TextView) convertView.findViewById(R.id.invite_ranking_item_list_txt);
            viewHolder.iconImageView = (CircleImageView) convertView.findViewById(R.id.invite_ranking_item_icon_img);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.invite_ranking_item_name_txt);
            viewHolder.phoneTextView = (TextView) convertView.findViewById(R.id.invite_ranking_item_phone_txt);
            viewHolder.numTextView = (TextView) convertView.findViewById(R.id.invite_ranking_item_num_txt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        InviteRankingItem inviteRankingItem = inviteRankingItemList.get(position);

        // Every branch sets visibility, boldness and color again because the view may be recycled
        // from a row of another rank.
        if (position == 0) {
            viewHolder.listImageView.setVisibility(View.VISIBLE);
            viewHolder.listTextView.setVisibility(View.GONE);
            viewHolder.listTextView.getPaint().setFakeBoldText(false);
            viewHolder.listTextView.setTextColor(ActivityCompat.getColor(activity, R.color.brown));
            // Rank one shows the ranking image in place of a number.
            viewHolder.listImageView.setImageResource(R.mipmap.ic_ranking_1);
        } else if (position == 1 || position == 2) {
            viewHolder.listImageView.setVisibility(View.GONE);
            viewHolder.listTextView.setVisibility(View.VISIBLE);
            viewHolder.listTextView.getPaint().setFakeBoldText(true);
            viewHolder.listTextView.setTextColor(ActivityCompat.getColor(activity, R.color.main));
            // Position is zero-based, so positions 1 and 2 display ranks 2 and 3.
            viewHolder.listTextView.setText(String.valueOf(position + 1));
            viewHolder.listTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.title_text_size));
        } else {
            viewHolder.listImageView.setVisibility(View.GONE);
            viewHolder.listTextView.setVisibility(View.VISIBLE);
            viewHolder.listTextView.getPaint().setFakeBoldText(false);
            viewHolder.listTextView.setTextColor(ActivityCompat.getColor(activity, R.color.brown));
            viewHolder.listTextView.setText(String.valueOf(position + 1));

            // Size follows the digit count of the shown rank, position + 1. Example: position 8
            // shows "9" at title size, position 9 shows "10" at key size, and position 99 shows
            // "100" at value size.
            if (position < 9) {
                viewHolder.listTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.title_text_size));
            } else if (position < 99) {
                viewHolder.listTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.key_text_size));
            } else {
                viewHolder.listTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.value_text_size));
            }
        }
        app.userIconLoader(inviteRankingItem.getHeadImg(), viewHolder.iconImageView);

        String name = inviteRankingItem.getNickname();
        name = TextUtils.isEmpty(name) ? "--" : name;
        viewHolder.nameTextView.setText(name);

        String phone = inviteRankingItem.getPhone();
        phone = TextUtils.isEmpty(phone) ? "--" : phone;
        // An empty phone becomes "--" first, so hidePhoneNumber always receives a non-empty
        // string.
        viewHolder.phoneTextView.setText(StringUtil.hidePhoneNumber(phone));

        // String.valueOf keeps the count from being read as a resource id if it is an int.
        viewHolder.numTextView.setText(String.valueOf(inviteRankingItem.getInviteNum()));

        return convertView;
    }

    private class ViewHolder {
        public ImageView listImageView;
        public TextView listTextView;
        public CircleImageView iconImageView;
        public TextView nameTextView;
        public TextView phoneTextView;
        public TextView numTextView;
    }
}
