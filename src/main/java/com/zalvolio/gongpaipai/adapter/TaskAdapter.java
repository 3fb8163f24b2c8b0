/*
 * Feeds a RecyclerView with task items; each row shows a thumbnail, a play button for videos, an
 * upload or waiting status icon, the file name, album name and creation time. An optional header
 * slot shifts every data row down by one: getItemCount adds it, and getRealPosition subtracts it
 * when binding. The owner sets the click and long-click callbacks, and each row wires them at bind
 * time with the data index it was bound to. So removeData and removeNotes also make later rows
 * rebind and pick up their new indices.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.TaskItem;
import com.zalvolio.gongpaipai.service.TaskService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.PicViewHolder> {
    private Activity activity;
    private List<TaskItem> fileList;
    private GPPApplication app;
    private View mHeaderView;
    private Boolean longclick = false;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLangClickListener;
    private OnItemLocationListener onItemLocationListener;
    private boolean galleryHeader = false;

    /**
     * When galleryHeader is true the item count grows by one, and the insert notice at position 0
     * keeps the RecyclerView's view of the rows in step with that count.
     */
    public void setHeaderView(boolean galleryHeader) {
        this.galleryHeader = galleryHeader;
        notifyItemInserted(0);
    }

    public TaskAdapter(Activity activity, List<TaskItem> fileList){
        this.activity = activity;
        app = (GPPApplication)activity.getApplication();
        this.fileList = fileList;
    }
    public void refresh(List<TaskItem> fileList){
        this.fileList = fileList;
        this.notifyDataSetChanged();
    }

    /**
     * Inserts list into the shared list at position and notifies only that range; position must
     * lie between 0 and the current size, or addAll throws IndexOutOfBoundsException.
     */
    public void addData(int position, List<TaskItem> list) {
        fileList.addAll(position, list);
        notifyItemRangeInserted(position, list.size());
    }
    /**
     * After removal, rows from position to the end are marked changed so they rebind and their
     * listeners pick up the shifted indices; for example, removing index 2 from 6 items leaves 5
     * and rebinds 3 rows starting at 2.
     */
    public void removeData(int position) {
        fileList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, fileList.size() - position);
    }
    @Override
    public TaskAdapter.PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TaskAdapter.PicViewHolder holder = new TaskAdapter.PicViewHolder(LayoutInflater.from(activity).inflate(R.layout.task_adapter_item_layout, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final TaskAdapter.PicViewHolder holder, final int position) {
        final int pos = getRealPosition(holder);
        holder.setData(fileList.get(pos), pos);
        if (onItemClickListener != null) {
            // Only the status icon reacts to a plain click, and it reports the data index captured
            // at bind time.
            holder.itemView.findViewById(R.id.ic_status).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(pos);
                }
            });
        }
        if (onItemLangClickListener != null) {
            // Returning true consumes the long press, so no ordinary click follows it.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLangClickListener.OnItemLongClick(pos);
                    longclick = !longclick;
                    return true;
                }
            });
        }
    }

    /**
     * Maps the holder's layout position, not the bind argument, to a data index: with the header
     * on, layout position 3 gives index 2; with it off, the position is used unchanged.
     */
    public int getRealPosition(RecyclerView.ViewHolder holder) {
        final int position = holder.getLayoutPosition();
        return galleryHeader ? position - 1 : position;
    }

    @Override
    public int getItemCount() {
        return galleryHeader ? fileList.size() + 1 : fileList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager gridManager = ((StaggeredGridLayoutManager) manager);
        }
    }

    /**
     * Returns true for any position that is a valid index into the data list, from 0 up to size
     * minus one.
     */
    public boolean isHeader(int position) {
        return position >= 0 && position < fileList.size();
    }

    /**
     * 时间戳转换成字符窜
     */
    public static String timeStamp2Date(long milSecond, String pattern) {
        // A null or empty pattern falls back to date plus seconds, while setData passes a pattern
        // that stops at minutes. A new SimpleDateFormat on each call formats in the device's
        // default time zone and locale and shares no state between calls.
        if(pattern == null || pattern.isEmpty()) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(milSecond));
    }
    public class PicViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public TextView timeTextView;

        private ImageView iconView;
        private ImageView iteamImage;
        private TextView taskFoldName;
        private ImageButton palybtn;
        public PicViewHolder(View itemView) {
            super(itemView);
            // A view identical to mHeaderView gets no child lookups, so all of this holder's view
            // fields stay null.
            if (itemView == mHeaderView) {
                return;
            }
            iteamImage = (ImageView) itemView.findViewById(R.id.task_item_img);
            taskFoldName = (TextView)itemView.findViewById(R.id.task_fold_name);
            palybtn = (ImageButton)itemView.findViewById(R.id.video_play_imgBtn);
            nameTextView = (TextView) itemView.findViewById(R.id.task_item_name);
            timeTextView = (TextView) itemView.findViewById(R.id.task_item_time_txt);
            iconView = (ImageView)itemView.findViewById(R.id.ic_status);
        }

        /**
         * Does nothing when fileItem is null, which leaves the row's views as they were last
         * bound. Both file types load a thumbnail the same way; only the play button's visibility
         * depends on a type of "video".
         */
        void setData(final TaskItem fileItem, final int position) {
            if (fileItem != null) {
                if (fileItem.getFileType().equals("video")){
                    app.thumbnailLoaderLocal(168, fileItem.getFilePath(), iteamImage);
                    palybtn.setVisibility(View.VISIBLE);
                } else {
                    app.thumbnailLoaderLocal(168, fileItem.getFilePath(), iteamImage);
                    palybtn.setVisibility(View.GONE);
                }
                // The upload icon shows while the item's id is in TaskService's shared
                // taskFileList; any other id shows the waiting icon.
                if (TaskService.taskFileList.contains(fileItem.getId())){
                    iconView.setImageResource(R.mipmap.ic_upload);
                }
                else {
                    iconView.setImageResource(R.mipmap.ic_waiting);
                }
                nameTextView.setText("文件名称：" + fileItem.getLocalFileName());
                taskFoldName.setText("相册名称：" + fileItem.getCloudFoldName());
                String tmpTime = timeStamp2Date(fileItem.getCreateTime(), "yyyy-MM-dd HH:mm");
                if (TextUtils.isEmpty(tmpTime)){
                    tmpTime = "--";
                }
                timeTextView.setText("创建时间：" + tmpTime);
            }
        }
    }

    /**
     * Removes one item, resets the long-click toggle and redraws the whole list, which also
     * rebinds every click listener to the new indices.
     */
    public void removeNotes(int position) {
        fileList.remove(position);
        longclick = false;
        this.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLangClickListener) {
        this.onItemLangClickListener = onItemLangClickListener;
    }

    public void setOnItemLocationListener(OnItemLocationListener onItemLocationListener) {
        this.onItemLocationListener = onItemLocationListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int layoutPosition);
    }

    public interface OnItemLongClickListener {
        void OnItemLongClick(int layoutPosition);
    }
    public interface OnItemLocationListener {
        void onItemLocation(int layoutPosition);
    }
}
