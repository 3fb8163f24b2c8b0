/*
 * Binds a list of project groups to list rows, each showing a cover, a highlighted name and code,
 * a creation time, a lock icon, a fill-level ball and the creator's avatar. getView reuses rows
 * through a ViewHolder kept in the view tag, and on every bind builds a fresh MenuPopupWindow tied
 * to that row's position and group. Taps on the cover, the row body and the ball, and on the popup
 * menu entries, are passed with the row position to the one OnItemClickListener. That listener is
 * set with setOnItemClickListener and is called directly by the handlers. refresh swaps in a new
 * list and redraws.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;
import com.zalvolio.gongpaipai.widget.CircleImageView;
import com.zalvolio.gongpaipai.widget.CustomBall;

import java.util.List;

/**
 * @description : 项目组无消息adapter
 */
public class ProjectGroupNoMessageAdapter extends BaseAdapter {

    /**
     * Callbacks receive the adapter position of the tapped row; exit, edit, delete and change come
     * only from the popup menu, while set-size comes from both the ball and the menu.
     */
    public interface OnItemClickListener {
        public void onItemExitClick(int position); // 弹窗退出项目组监听
        public void onItemEditClick(int position); // 弹窗编辑项目组监听
        public void onItemDeleteClick(int position);// 弹窗删除项目组监听
        public void onItemClick(int position); // 查看详情、进入项目组监听
        public void onItemChangeClick(int position); // 调整为历史项目组
        public void onItemSetSizeClick(int position); // 更改存活容量
    }

    private LayoutInflater layoutInflater;
    private GPPApplication app;
    private Activity activity;
    /**
     * Held by reference, not copied; getCount and getView read it directly, so outside edits reach
     * the screen once notifyDataSetChanged runs.
     */
    private List<ProjectGroup> projectGroupList;
    private OnItemClickListener onItemClickListener;

    public ProjectGroupNoMessageAdapter(Activity activity,List<ProjectGroup> projectGroupList) {
        this.activity = activity;
        this.app = (GPPApplication) activity.getApplication();
        this.layoutInflater = LayoutInflater.from(activity);
        this.projectGroupList = projectGroupList;
    }

    /**
     * Replaces the list reference rather than merging, then asks the attached list view to rebind
     * every visible row.
     */
    public void refresh(List<ProjectGroup> projectGroupList) {
        this.projectGroupList = projectGroupList;
        this.notifyDataSetChanged();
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
        // Ids are plain positions, so they do not follow an item when the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        final ProjectGroup projectGroup = projectGroupList.get(position);
        // A fresh row is inflated, and its child views are looked up once and cached in the tag; a
        // recycled row reuses that holder, so every view below is set on each bind to overwrite
        // the previous row's state.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.project_group_nomessage_item_layout, null);
            viewHolder.coverImageView = (ImageView) view.findViewById(R.id.project_group_item_cover_img);
            viewHolder.lockImageView = (ImageView) view.findViewById(R.id.lock_img);
            viewHolder.nameTextView = (TextView) view.findViewById(R.id.project_group_item_name_img);
            viewHolder.timeTextView = (TextView) view.findViewById(R.id.project_group_item_time_img);
            viewHolder.userIconImageView = (CircleImageView) view.findViewById(R.id.project_group_item_icon_img);
            viewHolder.userVipImageView = (ImageView) view.findViewById(R.id.project_group_item_vip_img);
            viewHolder.layout = (LinearLayout) view.findViewById(R.id.layout);
            viewHolder.moreLayout = (ImageView) view.findViewById(R.id.more_group_img);
            viewHolder.customBall = (CustomBall) view.findViewById(R.id.custom_ball);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // A new popup is built on every bind so it carries this row's position and group; the one
        // from the row's previous use is replaced.
        viewHolder.menuPopupWindow = new MenuPopupWindow(activity, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, position,projectGroup);
        // Appends a resize query (m_lfit, w_200) to the cover URL so a scaled-down image is
        // loaded.
        app.userIconLoader(projectGroup.getCoverImage() + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.coverImageView);
        String teamName = projectGroup.getTeamName();
        // Empty or null names and codes are shown as --.
        if (TextUtils.isEmpty(teamName)) {
            teamName = "--";
        }
        String teamCode = projectGroup.getTeamCode();
        if (TextUtils.isEmpty(teamCode)) {
            teamCode = "--";
        }
        String nameTxt = String.format(activity.getString(R.string.project_group_name_txt),teamName,teamCode);
        // highLight receives the last 11 characters of the formatted text and the subtext colour,
        // so the highlighted part is fixed by length, not by where teamCode sits in the template.
        SpannableString spannableString = StringUtil.highLight(activity, SpannableString.valueOf(nameTxt), nameTxt.substring(nameTxt.length() - 11), ActivityCompat.getColor(activity, R.color.subtext), 1, 1);
        viewHolder.nameTextView.setText(spannableString);
        String createDtm = projectGroup.getCreateDtm();
        if (TextUtils.isEmpty(createDtm)) {
            createDtm = "--";
        }
        viewHolder.timeTextView.setText(String.format(activity.getString(R.string.create_from),createDtm));

        // Fill percentage is the used size over the set size, or over the can-set size when
        // setSize is 0; e.g. used 30, setSize 0 and canSetSize 120 give (30 / 120.0) * 100 = 25,
        // and the int cast truncates any fraction.
        int size;
        if (projectGroup.getSetSize() == 0) {
            size = (int)((projectGroup.getUsedSize() / (double)projectGroup.getCanSetSize()) * 100.00);
        }else{
            size = (int) ((projectGroup.getUsedSize() / (double)projectGroup.getSetSize()) * 100.00);
        }
        // The lock icon is shown only when available is 0.
        if (projectGroup.getAvailable() == 0) {
            viewHolder.lockImageView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.lockImageView.setVisibility(View.GONE);
        }
        viewHolder.customBall.setCurrentProgress(size);
        User senderInfo = projectGroup.getCreatorInfo();
        // With no creator info, the icon and VIP badge are hidden.
        if (senderInfo != null) {
            viewHolder.userIconImageView.setVisibility(View.VISIBLE);
            app.userIconLoader(senderInfo.getHeadImg(), viewHolder.userIconImageView);
            viewHolder.userVipImageView.setVisibility(senderInfo.isVip() ? View.VISIBLE : View.GONE);
        } else {
            // Clearing the drawable stops a recycled row from showing the previous creator;
            // INVISIBLE keeps the icon's space in the layout.
            viewHolder.userIconImageView.setImageDrawable(null);
            viewHolder.userIconImageView.setVisibility(View.INVISIBLE);
            viewHolder.userVipImageView.setVisibility(View.GONE);
        }

        // Final copy so the anonymous click handler can reach this row's holder and its popup.
        final ViewHolder finalViewHolder = viewHolder;
        // Listeners are set again on each bind so they capture the current position.
        viewHolder.coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(position);
            }
        });
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(position);
            }
        });
        viewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last item shows its menu at its own position instead of below it
                if (position != 0 && (position == (projectGroupList.size() - 1))) {
                    // Reads the button's window coordinates and puts the popup's top-left there,
                    // so it overlaps the button instead of dropping below it; a single-item list
                    // (position 0) still uses the dropdown.
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    int x = location[0];
                    int y = location[1];
                    finalViewHolder.menuPopupWindow.showAtLocation(v, Gravity.LEFT | Gravity.TOP, x, y);
                } else {
                    finalViewHolder.menuPopupWindow.showAsDropDown(v);
                }
            }
        });
        viewHolder.customBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemSetSizeClick(position);
            }
        });
        return view;
    }

    /**
     * Child views of one row, cached in the row's tag; menuPopupWindow is replaced on every bind.
     */
    private class ViewHolder {
        public ImageView coverImageView;

        public TextView nameTextView;

        public TextView timeTextView;

        public CircleImageView userIconImageView;

        public ImageView userVipImageView;

        public LinearLayout layout;

        public MenuPopupWindow menuPopupWindow;

        public ImageView moreLayout;

        public CustomBall customBall;

        public ImageView lockImageView;
    }

    /**
     * Per-row popup menu: the constructor picks whether edit or exit is visible and sets the
     * history-toggle label, and each entry tap closes the popup and reports the captured position
     * to the adapter's listener.
     */
    private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener {
        public MenuPopupWindow(Context context, int width, int height, int position, ProjectGroup projectGroup) {
            super(LayoutInflater.from(context).inflate(R.layout.project_group_menu_layout, null), width, height);
            this.position = position;
            this.projectGroup = projectGroup;
            // Edit is offered only when the group's creator id matches the current user's id from
            // the application, and everyone else sees exit instead. These views must already be
            // bound when super returns; the fields have no initializers, so values set during the
            // superclass constructor are kept.
            if (projectGroup.getCreatorId() == app.getUser_2().getId()) {
                editLayout.setVisibility(View.VISIBLE);
                exitLayout.setVisibility(View.GONE);
            }else{
                editLayout.setVisibility(View.GONE);
                exitLayout.setVisibility(View.VISIBLE);
            }
            // The label depends on whether the membership's isHistory is the string "0": "0"
            // offers moving the group to history, and any other value offers moving it back to
            // active.
            changeTextView.setText("0".equals(projectGroup.getTeamMemberToTeamInfo().getIsHistory()) ? "调整为历史项目组" : "调整为活跃项目组");
        }

        private TextView editTextView; // 编辑项目组
        private TextView deleteTextView; // 删除项目组
        private TextView exitTextView; // 退出项目组
        private TextView changeTextView;
        private TextView sizeTextView;
        private LinearLayout editLayout;
        private LinearLayout exitLayout;
        /**
         * Captured at construction, so taps report the row position from the bind that built this
         * popup.
         */
        int position;
        ProjectGroup projectGroup;

        @Override
        public void initViews() {
            exitLayout = (LinearLayout) findViewById(R.id.exit_layout);
            editLayout = (LinearLayout) findViewById(R.id.edit_layout);
            editTextView = (TextView) findViewById(R.id.project_group_menu_edit_txt);
            deleteTextView = (TextView) findViewById(R.id.project_group_menu_delete_txt);
            exitTextView = (TextView) findViewById(R.id.project_group_menu_exit_txt);
            changeTextView = (TextView) findViewById(R.id.project_group_menu_change_txt);
            sizeTextView = (TextView) findViewById(R.id.project_group_menu_setsize_txt);
        }

        @Override
        public void initEvents() {
            editTextView.setOnClickListener(this);
            deleteTextView.setOnClickListener(this);
            exitTextView.setOnClickListener(this);
            changeTextView.setOnClickListener(this);
            sizeTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Closes the popup before dispatching, so a callback that changes the list runs with
            // the menu already gone; ids outside the five entries do nothing.
            dismiss();
            switch (v.getId()) {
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
}
