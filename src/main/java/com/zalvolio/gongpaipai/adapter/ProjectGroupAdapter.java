/*
 * Backs a list view of project groups, one row per group, showing cover, name with code, creation
 * time, a capacity ball, lock icon, creator avatar with VIP badge, photo, member and message
 * counts, and a new-message dot. getView fills a recycled holder, builds a fresh popup menu for
 * the row and wires click handlers that pass the row position to an OnItemClickListener supplied
 * by the host. The popup shows edit or exit items depending on whether the signed-in user created
 * the group and forwards choices to the same listener. The QR-code item instead opens
 * ProjectGroupQRCodeActivity itself.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupQRCodeActivity;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;
import com.zalvolio.gongpaipai.widget.CircleImageView;
import com.zalvolio.gongpaipai.widget.CustomBall;

import java.util.List;

public class ProjectGroupAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;

    private List<ProjectGroup> projectGroupList;

    private Activity activity;

    /**
     * Receives every row and menu action and is called without a null check, so
     * setOnItemClickListener must run before any row can be clicked.
     */
    private OnItemClickListener onItemClickListener;

    private GPPApplication app;

    public ProjectGroupAdapter(Activity activity, List<ProjectGroup> projectGroupList) {
        this.activity = activity;
        app = (GPPApplication) activity.getApplication();
        layoutInflater = LayoutInflater.from(activity);
        this.projectGroupList = projectGroupList;
    }

    /**
     * Replaces the list and triggers a rebind; each row's click handlers and menu are rebuilt
     * then, so they keep pointing at current positions.
     */
    public void refresh(List<ProjectGroup> projectGroupList) {
        this.projectGroupList = projectGroupList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return projectGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return projectGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        ProjectGroup projectGroup = projectGroupList.get(position);
        // Logs the three size values that feed the progress calculation below.
        LogUtil.d("----", projectGroup.getUsedSize() + " " + projectGroup.getSetSize() + "  " + projectGroup.getCanSetSize());
        // A null convertView means no recycled row exists, so one is inflated and its holder
        // stored as the tag; otherwise the holder comes back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.project_group_item_layout, null);
            viewHolder.coverImageView = (ImageView) convertView.findViewById(R.id.project_group_item_cover_img);
            viewHolder.lockImageView = (ImageView) convertView.findViewById(R.id.lock_img);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.project_group_item_name_img);
            viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.project_group_item_time_img);
            viewHolder.userIconImageView = (CircleImageView) convertView.findViewById(R.id.project_group_item_icon_img);
            viewHolder.userVipImageView = (ImageView) convertView.findViewById(R.id.project_group_item_vip_img);
            viewHolder.pictureLayout = (LinearLayout) convertView.findViewById(R.id.project_group_item_picture_ll);
            viewHolder.pictureTextView = (TextView) convertView.findViewById(R.id.project_group_item_picture_txt);
            viewHolder.userLayout = (LinearLayout) convertView.findViewById(R.id.project_group_item_user_ll);
            viewHolder.userTextView = (TextView) convertView.findViewById(R.id.project_group_item_user_txt);
            viewHolder.messageLayout = (LinearLayout) convertView.findViewById(R.id.project_group_item_message_ll);
            viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.project_group_item_message_txt);
            viewHolder.messageDotView = convertView.findViewById(R.id.project_group_item_message_dot_view);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);

            viewHolder.moreLayout = (ImageView) convertView.findViewById(R.id.more_group_img);
            viewHolder.customBall = (CustomBall) convertView.findViewById(R.id.custom_ball);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A new popup is built on every bind rather than kept with the inflated row, so a recycled
        // row's menu always targets the current position and group.
        viewHolder.menuPopupWindow = new MenuPopupWindow(activity, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, position, projectGroup);
        // Appends a resize query with width 200 to the cover URL before loading it into the cover
        // image.
        app.userIconLoader(projectGroup.getCoverImage() + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.coverImageView);
        String name = projectGroup.getTeamName();
        name = TextUtils.isEmpty(name) ? "--" : name;
        String code = projectGroup.getTeamCode();
        code = TextUtils.isEmpty(code) ? "--" : code;
        String namePrefix = activity.getString(R.string.project_group_name_txt);
        // project_group_name_txt is a format string that takes the name first and the code second.
        String nameSubTxt = String.format(namePrefix, name, code);
        // Highlights the last 11 characters of the formatted text in the subtext color; for a
        // 30-character string that is characters 19 through 29.
        SpannableString spannableString = StringUtil.highLight(activity, SpannableString.valueOf(nameSubTxt),
                nameSubTxt.substring(nameSubTxt.length() - 11), ActivityCompat.getColor(activity, R.color.subtext), 1, 1);
        viewHolder.nameTextView.setText(spannableString);

        String time = projectGroup.getCreateDtm();
        time = !TextUtils.isEmpty(time) ? time : "--";
        // Progress is usedSize as a percentage of setSize, or of canSetSize when setSize is 0:
        // used 30, set 0, canSet 120 gives 25.0, while used 30, set 40 gives 75.0. The int cast
        // truncates, so 2 of 3 becomes 66.
        double d = 0;
        if (projectGroup.getSetSize() == 0) {
            d = projectGroup.getUsedSize() / (double) projectGroup.getCanSetSize() * 100;
        } else {
            d = projectGroup.getUsedSize() / (double) projectGroup.getSetSize() * 100;
        }
        int progress = (int) d;
        // The lock icon shows only when available is 0; both branches set visibility because the
        // row may be recycled.
        if (projectGroup.getAvailable() == 0) {
            viewHolder.lockImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lockImageView.setVisibility(View.GONE);
        }
        viewHolder.customBall.setCurrentProgress(progress);
        viewHolder.timeTextView.setText(String.format(activity.getString(R.string.create_from), time));
        User creator = projectGroup.getCreatorInfo();
        // With no creator the avatar is cleared and the badge hidden so a recycled row does not
        // keep the previous group's creator.
        if (creator != null) {
            app.userIconLoader(creator.getHeadImg(), viewHolder.userIconImageView);
            viewHolder.userVipImageView.setVisibility(creator.isVip() ? View.VISIBLE : View.GONE);
        } else {
            viewHolder.userIconImageView.setImageDrawable(null);
            viewHolder.userVipImageView.setVisibility(View.GONE);
        }
        // The three counts are shown as plain numbers via String.valueOf.
        viewHolder.pictureTextView.setText(String.valueOf(projectGroup.getTeamPhotoNum()));
        viewHolder.userTextView.setText(String.valueOf(projectGroup.getAffiliationsCount()));
        viewHolder.messageTextView.setText(String.valueOf(projectGroup.getTeamChatRecordNum()));
        viewHolder.messageDotView.setVisibility(projectGroup.isNewMessage() ? View.VISIBLE : View.GONE);
        // Tapping the cover or the row body hides the new-message dot at once before reporting the
        // click; the next bind shows it again if isNewMessage is still true.
        viewHolder.coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.messageDotView.setVisibility(View.GONE);
                onItemClickListener.onItemClick(position);
            }
        });
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.messageDotView.setVisibility(View.GONE);
                onItemClickListener.onItemClick(position);
            }
        });
        viewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every row drops the menu below the button except the last row of a list with
                // more than one row, which shows it at the button's own window coordinates
                // anchored top-left. With 5 rows, position 4 takes the second branch; with a
                // single row, position 0 takes the first.
                if (position == 0 || position != projectGroupList.size() - 1) {
                    viewHolder.menuPopupWindow.showAsDropDown(view);
                } else {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    int x = location[0];
                    int y = location[1];
                    viewHolder.menuPopupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, x, y);
                }
            }
        });
        // Tapping the capacity ball reports the same set-size action as the menu's set-size item.
        viewHolder.customBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onItemSetSizeClick(position);
            }
        });
        return convertView;
    }

    /**
     * Holds a row's child views plus the popup built for the current bind; the popup is replaced
     * on each getView call.
     */
    private class ViewHolder {
        public ImageView coverImageView;
        public TextView nameTextView;
        public TextView timeTextView;
        public CircleImageView userIconImageView;
        public ImageView userVipImageView;
        public LinearLayout pictureLayout;
        public TextView pictureTextView;
        public LinearLayout userLayout;
        public TextView userTextView;
        public LinearLayout messageLayout;
        public TextView messageTextView;
        private View messageDotView;
        public LinearLayout layout;

        public ImageView moreLayout;
        public CustomBall customBall;
        public MenuPopupWindow menuPopupWindow;
        public ImageView lockImageView;
    }

    /**
     * Per-row popup menu fixed at construction to one position and group, reporting its items to
     * the adapter's listener.
     */
    private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener {

        private LinearLayout editLayout;
        private LinearLayout exitLayout;
        private TextView editTextView;
        private TextView deleteTextView;
        private TextView exitTextView;
        private TextView changeTextView;
        private TextView sizeTextView;
        private TextView codeTextView;
        ProjectGroup projectGroup;
        int position;

        /**
         * editLayout, exitLayout and changeTextView are used right after super, so initViews must
         * already have run during the super call. The creator id is compared with the signed-in
         * user's id from the application: the creator sees edit, anyone else sees exit.
         */
        public MenuPopupWindow(Context context, int width, int height, int position, ProjectGroup data) {
            super(LayoutInflater.from(context).inflate(R.layout.project_group_menu_layout, null), width, height);
            this.position = position;
            this.projectGroup = data;
            if (projectGroup.getCreatorId() == app.getUser_2().getId()) {
                editLayout.setVisibility(View.VISIBLE);
                exitLayout.setVisibility(View.GONE);
            } else {
                editLayout.setVisibility(View.GONE);
                exitLayout.setVisibility(View.VISIBLE);
            }
            // An isHistory value of "0" gives a label offering to move the group to history; any
            // other value gives a label offering to make it active again. getTeamMemberToTeamInfo
            // must not return null here.
            String changeName =
                    "0".equals(data.getTeamMemberToTeamInfo().getIsHistory()) ? "调整为历史项目组" : "调整为活跃项目组";
            changeTextView.setText(changeName);
        }

        @Override
        public void initViews() {
            // Looks up the menu's views inside the popup content inflated from
            // project_group_menu_layout.
            exitLayout = (LinearLayout) findViewById(R.id.exit_layout);
            editLayout = (LinearLayout) findViewById(R.id.edit_layout);
            editTextView = (TextView) findViewById(R.id.project_group_menu_edit_txt);
            deleteTextView = (TextView) findViewById(R.id.project_group_menu_delete_txt);
            exitTextView = (TextView) findViewById(R.id.project_group_menu_exit_txt);
            changeTextView = (TextView) findViewById(R.id.project_group_menu_change_txt);
            sizeTextView = (TextView) findViewById(R.id.project_group_menu_setsize_txt);
            codeTextView = (TextView) findViewById(R.id.project_group_menu_code_txt);
        }

        @Override
        public void initEvents() {
            editTextView.setOnClickListener(this);
            deleteTextView.setOnClickListener(this);
            exitTextView.setOnClickListener(this);
            changeTextView.setOnClickListener(this);
            sizeTextView.setOnClickListener(this);
            codeTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Dismisses first so the popup closes whichever action follows, including leaving for
            // another activity.
            dismiss();
            switch (view.getId()) {
                case R.id.project_group_menu_code_txt:
                    // The whole group is passed under the key "project_group_item", so
                    // ProjectGroup must be storable as an intent extra; the other items report
                    // only the stored position.
                    Intent intent = new Intent(activity, ProjectGroupQRCodeActivity.class);
                    intent.putExtra("project_group_item", projectGroup);
                    activity.startActivity(intent);
                    break;
                case R.id.project_group_menu_edit_txt:
                    onItemClickListener.onItemEditClick(position);
                    break;
                case R.id.project_group_menu_delete_txt:
                    onItemClickListener.onItemDeleteClick(position);
                    break;
                case R.id.project_group_menu_exit_txt:
                    onItemClickListener.onItemExitClick(position);
                    break;
                case R.id.project_group_menu_change_txt:
                    onItemClickListener.onItemChangeClick(position);
                    break;
                case R.id.project_group_menu_setsize_txt:
                    onItemClickListener.onItemSetSizeClick(position);
                    break;
            }
        }
    }


    /**
     * Host callbacks; each receives the adapter position of the row at the time it was last bound.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemEditClick(int position);

        void onItemDeleteClick(int position);

        void onItemExitClick(int position);

        void onItemChangeClick(int position);

        void onItemSetSizeClick(int position);
    }
}
