/*
 * Binds project-group photos and videos to RecyclerView rows, each showing one media thumbnail
 * plus the sender's avatar, VIP badge, nickname and time. Each row layout holds five media slots,
 * and PicViewHolder.setData shows only the slot picked by position modulo 5. It loads a video
 * thumbnail with its duration for .mp4 URLs and a resized image otherwise. The adapter keeps a
 * live reference to the caller's list: refresh replaces it wholesale, while addData and removeData
 * edit it in place and send range change notices. Row taps report the holder's current adapter
 * position to the listener.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.group.ProjectGroupPic;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

/**
 * @description : 项目组图片
 */
public class ProjectGroupPicAdapter extends RecyclerView.Adapter<ProjectGroupPicAdapter.PicViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds four parallel slot arrays (container, image, duration text, play icon) indexed 0 to 4,
     * plus the sender views.
     */
    public class PicViewHolder extends RecyclerView.ViewHolder { // 照片ViewHolder

        private RelativeLayout[] layoutArray;

        private ImageView[] imageViewArray;

        private TextView[] videoTimeTextViewArray;

        private ImageView[] playArray;

        public CircleImageView iconImageView;

        public ImageView vipImageView;

        public TextView nameTextView;

        public TextView timeTextView;

        public PicViewHolder(View view) {
            super(view);
            layoutArray = new RelativeLayout[5];
            imageViewArray = new ImageView[5];
            videoTimeTextViewArray = new TextView[5];
            playArray = new ImageView[5];
            layoutArray[0] = (RelativeLayout) view.findViewById(R.id.layout1);
            layoutArray[1] = (RelativeLayout) view.findViewById(R.id.layout2);
            layoutArray[2] = (RelativeLayout) view.findViewById(R.id.layout3);
            layoutArray[3] = (RelativeLayout) view.findViewById(R.id.layout4);
            layoutArray[4] = (RelativeLayout) view.findViewById(R.id.layout5);
            videoTimeTextViewArray[0] = (TextView) view.findViewById(R.id.other_duration_txt1);
            videoTimeTextViewArray[1] = (TextView) view.findViewById(R.id.other_duration_txt2);
            videoTimeTextViewArray[2] = (TextView) view.findViewById(R.id.other_duration_txt3);
            videoTimeTextViewArray[3] = (TextView) view.findViewById(R.id.other_duration_txt4);
            videoTimeTextViewArray[4] = (TextView) view.findViewById(R.id.other_duration_txt5);
            playArray[0] = (ImageView) view.findViewById(R.id.video_other_play_img1);
            playArray[1] = (ImageView) view.findViewById(R.id.video_other_play_img2);
            playArray[2] = (ImageView) view.findViewById(R.id.video_other_play_img3);
            playArray[3] = (ImageView) view.findViewById(R.id.video_other_play_img4);
            playArray[4] = (ImageView) view.findViewById(R.id.video_other_play_img5);
            imageViewArray[0] = (ImageView) view.findViewById(R.id.project_group_pic_item_img1);
            imageViewArray[1] = (ImageView) view.findViewById(R.id.project_group_pic_item_img2);
            imageViewArray[2] = (ImageView) view.findViewById(R.id.project_group_pic_item_img3);
            imageViewArray[3] = (ImageView) view.findViewById(R.id.project_group_pic_item_img4);
            imageViewArray[4] = (ImageView) view.findViewById(R.id.project_group_pic_item_img5);
            iconImageView = (CircleImageView) view.findViewById(R.id.project_group_pic_item_icon_img);
            vipImageView = (ImageView) view.findViewById(R.id.project_group_pic_item_vip_img);
            nameTextView = (TextView) view.findViewById(R.id.project_group_pic_item_nickname_txt);
            timeTextView = (TextView) view.findViewById(R.id.project_group_pic_item_time_txt);
        }

        /**
         * A null item leaves the row as it was; otherwise every image and container slot is hidden
         * first, because the holder may have shown a different slot for an earlier position.
         */
        void setData(ProjectGroupPic projectGroupPic, int position) {
            if (projectGroupPic != null) {
                for (ImageView imageView : imageViewArray) {
                    imageView.setVisibility(View.GONE);
                }
                for (RelativeLayout relativeLayout : layoutArray) {
                    relativeLayout.setVisibility(View.GONE);
                }
                // Items cycle through five layout slots
                imageViewArray[position % 5].setVisibility(View.VISIBLE);
                // For example, position 7 uses slot 7 % 5 = 2, so layout3 and its image are the
                // only media views visible in that row.
                layoutArray[position % 5].setVisibility(View.VISIBLE);
                // A URL ending in .mp4 is treated as video: that slot's play icon and duration
                // text are shown, and the duration view is handed to the video thumbnail loader to
                // fill. Anything else hides both, so a reused holder loses a previous video's
                // overlay, and loads the image with a w_200 resize query.
                if (projectGroupPic.getImageUrl().endsWith(".mp4")) {
                    playArray[position % 5].setVisibility(View.VISIBLE);
                    videoTimeTextViewArray[position % 5].setVisibility(View.VISIBLE);
                    app.thumbnailLoaderVideoImage(projectGroupPic.getImageUrl(),imageViewArray[position % 5],videoTimeTextViewArray[position % 5]);
                }else{
                    playArray[position % 5].setVisibility(View.GONE);
                    videoTimeTextViewArray[position % 5].setVisibility(View.GONE);
                    app.thumbnailLoaderNetImage(projectGroupPic.getImageUrl() + "?x-image-process=image/resize,m_lfit,w_200", imageViewArray[position % 5]);
                }
                // Avatar and VIP badge come from getSenderInfo; a missing nickname or time is
                // shown as --.
                app.userIconLoader(projectGroupPic.getSenderInfo().getHeadImg(), iconImageView);
                vipImageView.setVisibility(projectGroupPic.getSenderInfo().isVip() ? View.VISIBLE : View.GONE);
                String nickName = projectGroupPic.getSenderInfo().getNickname();
                if (TextUtils.isEmpty(nickName)) {
                    nickName = "--";
                }
                nameTextView.setText(nickName);
                String createdDtm = projectGroupPic.getCreateDtm();
                if (TextUtils.isEmpty(createdDtm)) {
                    createdDtm = "--";
                }
                timeTextView.setText(createdDtm);
            }
        }
    }

    /**
     * Read at bind time, so rows bound before it is set get no click handler until they are bound
     * again.
     */
    private OnItemClickListener onItemClickListener;
    private Activity activity;
    private GPPApplication app;
    /**
     * Held by reference, not copied; addData and removeData change the caller's list directly, so
     * it must be mutable.
     */
    private List<ProjectGroupPic> projectGroupPicList;

    public ProjectGroupPicAdapter(Activity activity, List<ProjectGroupPic> projectGroupPicList) {
        this.activity = activity;
        this.app = (GPPApplication) activity.getApplication();
        this.projectGroupPicList = projectGroupPicList;
        this.notifyDataSetChanged();
    }

    /**
     * Swaps the whole list and rebinds everything, unlike addData and removeData, which report
     * only the affected range.
     */
    public void refresh(List<ProjectGroupPic> projectGroupPicList) {
        this.projectGroupPicList = projectGroupPicList;
        this.notifyDataSetChanged();
    }

    /**
     * Inserts data at position and shifts later items down; e.g. inserting 3 items at 2 makes the
     * old item 2 become item 5, and RecyclerView is told only about the 3 new rows.
     */
    public void addData(int position,List<ProjectGroupPic> data) {
        projectGroupPicList.addAll(position,data);
        notifyItemRangeInserted(position, data.size());
    }

    /**
     * Removes one item and reports only that removal; later items move up by one.
     */
    public void removeData(int position){
        projectGroupPicList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent but with attachToRoot false, so the row gets the parent's
        // layout params while RecyclerView does the attaching.
        return new PicViewHolder(LayoutInflater.from(activity).inflate(R.layout.project_group_pic_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final PicViewHolder holder, final int position) {
        // position selects both the item and, through setData, which of the five slots is shown.
        holder.setData(projectGroupPicList.get(position), position);
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time rather than using the bind-time one, so
                    // inserts and removals since binding are counted; NO_POSITION is skipped.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(adapterPosition);
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return projectGroupPicList != null ? projectGroupPicList.size() : 0;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
