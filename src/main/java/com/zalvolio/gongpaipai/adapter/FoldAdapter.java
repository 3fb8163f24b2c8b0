/*
 * Fills a list of folders. Each row shows a cover image, the folder name with its id, the creation
 * time, a lock mark and a more button. Clicks are sent to an OnItemClickListener given to the
 * constructor or through setOnItemClickListener. If no listener is set when a row is bound, no
 * click handlers are attached to it. The more button opens a MenuPopupWindow built for that row's
 * position, whose edit and delete entries call onItemEditClick and onItemDeleteClick with the
 * position.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;

import java.util.List;

public class FoldAdapter extends BaseAdapter {

    private Activity activity;
    private GPPApplication app;
    private List<Fold> foldList;
    private LayoutInflater layoutInflater;
    private OnItemClickListener onItemClickListener;

    /**
     * This constructor leaves the click listener null until setOnItemClickListener is called; rows
     * bound before that get no click handlers.
     */
    public FoldAdapter(Activity activity, List<Fold> foldList) {
        this.activity = activity;
        this.app = (GPPApplication) activity.getApplication();
        this.layoutInflater = LayoutInflater.from(activity);
        this.foldList = foldList;
    }

    public FoldAdapter(Activity activity, List<Fold> foldList, OnItemClickListener onItemClickListener) {
        this.activity = activity;
        this.app = (GPPApplication) activity.getApplication();
        this.layoutInflater = LayoutInflater.from(activity);
        this.foldList = foldList;
        this.onItemClickListener = onItemClickListener;
    }

    public void refresh(List<Fold> foldList){
        this.foldList = foldList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return foldList.size();
    }

    @Override
    public Object getItem(int position) {
        return foldList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.fold_item_layout, null);
            holder.coverImageView = (ImageView) convertView.findViewById(R.id.fold_item_cover_img);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.fold_item_name_img);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.fold_item_time_img);
            holder.moreImageView = (ImageView) convertView.findViewById(R.id.more_fold_img);
            holder.lockImageView = (ImageView) convertView.findViewById(R.id.lock_img);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        Fold fold = foldList.get(position);
        // A new popup is built on every bind so that it holds the row's current position. It is
        // stored in the holder so that the more button's handler can reach it.
        holder.menuPopupWindow = new MenuPopupWindow(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, position);
        // With no file, or with a file URL ending in .mp4, the default icon is shown and no image
        // is loaded. Otherwise a query string asking for a resized image of width 200 is appended
        // to the URL before it is loaded; a URL ending in a.jpg becomes
        // a.jpg?x-image-process=image/resize,m_lfit,w_200.
        if (fold.getUserFile() == null) {
             holder.coverImageView.setImageResource(R.mipmap.ic_user_def);
        }else{
            if(fold.getUserFile().getFileUrl().endsWith(".mp4")) {
                holder.coverImageView.setImageResource(R.mipmap.ic_user_def);
            }else {
                app.thumbnailLoaderNetImage(fold.getUserFile().getFileUrl() + "?x-image-process=image/resize,m_lfit,w_200", holder.coverImageView);
            }
        }

        String foldName = fold.getFoldName();
        // An empty or null name is shown as "--".
        foldName = TextUtils.isEmpty(foldName) ? "--" : foldName;

        String foldId = String.valueOf(fold.getId());
        foldId = TextUtils.isEmpty(foldId) ? "--" : foldId;

        // Name and id are filled into the project_group_name_txt format string in that order; for
        // a fold named Docs with id 12, the format receives Docs and 12.
        foldName = String.format(activity.getString(R.string.project_group_name_txt), foldName, foldId);
        holder.nameTextView.setText(foldName);
        String createDtm = fold.getCreateDtm();
        // A missing creation time is shown as "--" inside the create_from format.
        createDtm = !TextUtils.isEmpty(createDtm) ? createDtm : "--";
        holder.timeTextView.setText(String.format(activity.getString(R.string.create_from), createDtm));
        //如果加密，显示加密框
        if (fold.getAvailable() == 0) {//已经加密
            holder.lockImageView.setVisibility(View.VISIBLE);
        } else {
            holder.lockImageView.setVisibility(View.GONE);
        }

        //全局添加点击事件
        if(onItemClickListener != null){
            holder.coverImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(position);
                }
            });
            holder.nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(position);
                }
            });
            // The anonymous listener below needs a final reference to the holder, so it gets a
            // copy of the local variable.
            final ViewHolder viewHolder = holder;
            holder.moreImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu drops down below the button for every row except the last row of a
                    // list with more than one item. That last row instead shows the menu at the
                    // button's own window position, anchored top-left. With 5 rows, positions 0 to
                    // 3 drop down and position 4 uses showAtLocation; with a single row, position
                    // 0 drops down.
                    if(position == 0 || position != (foldList.size() -1)) {
                        viewHolder.menuPopupWindow.showAsDropDown(v);
                    }else {
                        int[] location = new int[2];
                        v.getLocationInWindow(location);
                        int x = location[0];
                        int y = location[1];
                        viewHolder.menuPopupWindow.showAtLocation(v, Gravity.TOP|Gravity.LEFT, x, y);
                    }
                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        public ImageView coverImageView, moreImageView, lockImageView;
        public TextView nameTextView, timeTextView;
        public MenuPopupWindow menuPopupWindow;
    }

    /**
     * 构建浮窗菜单
     */
    private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener {

        /**
         * The row position this menu reports to the listener; it is set once, when the menu is
         * built.
         */
        int position;
        private TextView editTextView, deleteTextView;

        /**
         * Inflates fold_menu_layout as the popup's content view; the edit and delete entries are
         * found in initViews and wired in initEvents.
         */
        public MenuPopupWindow(Context context, int width, int height, int position) {
            super(LayoutInflater.from(context).inflate(R.layout.fold_menu_layout, null), width, height);
            this.position = position;
        }

        @Override
        public void initViews() {
            editTextView = (TextView) findViewById(R.id.fold_menu_edit_txt);
            deleteTextView = (TextView) findViewById(R.id.fold_menu_delete_txt);
        }

        @Override
        public void initEvents() {
            editTextView.setOnClickListener(this);
            deleteTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The menu is dismissed before the callback, so it closes whichever entry was tapped.
            dismiss();
            switch (v.getId()) {
                case R.id.fold_menu_delete_txt:  //删除
                    onItemClickListener.onItemDeleteClick(position);
                    break;
                case R.id.fold_menu_edit_txt:   //编辑
                    onItemClickListener.onItemEditClick(position);
                    break;
            }
        }

    }

    /**
     * 添加点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
        void onItemDeleteClick(int position);
        void onItemEditClick(int position);
    }
}
