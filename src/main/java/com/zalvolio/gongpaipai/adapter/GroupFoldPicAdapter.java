/*
 * Binds a list of GalleryItem entries into RecyclerView rows, each row showing one media thumbnail
 * plus the sender's avatar, VIP badge, nickname and creation time. Each row layout holds five
 * thumbnail slots, and the item's position modulo five picks the one slot that is shown.
 * Thumbnails and avatars are loaded through the GPPApplication taken from the activity. Click and
 * long-click listeners are stored on the adapter and attached during binding, and they report the
 * row's live adapter position rather than the position it was bound at.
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
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

public class GroupFoldPicAdapter extends RecyclerView.Adapter<GroupFoldPicAdapter.PicViewHolder> {
    /**
     * Used for inflation in onCreateViewHolder and to reach the application instance.
     */
    private Activity activity;
    /**
     * Shared loader for thumbnails, video previews and user icons, used by every bound row.
     */
    private GPPApplication app;
    /**
     * Held by reference, not copied: addData and removeData change this same list, so the caller's
     * list changes with them.
     */
    private List<GalleryItem> projectGroupPicList;
    private OnItemClickListener onItemClickListener;
    private OnLongClickListener onLongClickListener;

    public GroupFoldPicAdapter(Activity activity, List<GalleryItem> projectGroupPicList) {
        this.activity = activity;
        // The cast requires the activity's application to be a GPPApplication; otherwise
        // construction fails with ClassCastException.
        this.app = (GPPApplication) this.activity.getApplication();
        this.projectGroupPicList = projectGroupPicList;
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new list and redraws every row; later addData and removeData act on this new
     * list.
     */
    public void refresh(List<GalleryItem> projectGroupPicList) {
        this.projectGroupPicList = projectGroupPicList;
        notifyDataSetChanged();
    }

    /**
     * Inserts at the index and announces only that range, so existing rows keep their views; the
     * list must be mutable and position must lie between 0 and size inclusive. Example: adding 3
     * items at position 2 notifies rows 2 to 4 as inserted and shifts the old rows from 2 onward
     * down by 3.
     */
    public void addData(int position, List<GalleryItem> list) {
        projectGroupPicList.addAll(position, list);
        notifyItemRangeInserted(position, list.size());
    }

    /**
     * Removes one entry and announces only that removal; rows after it are not rebound, which is
     * why the click handlers read getAdapterPosition instead of the bound position.
     */
    public void removeData(int position) {
        projectGroupPicList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PicViewHolder(LayoutInflater.from(activity).inflate(R.layout.project_group_pic_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final PicViewHolder holder, final int position) {
        // The bound position also picks the visible slot inside setData, so a row keeps its slot
        // until it is rebound.
        holder.setData(projectGroupPicList.get(position), position);

        // Listeners attach only if they were set before binding; a listener set later reaches a
        // row only when that row is rebound.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the row's current adapter position.
                    int currentPosition = holder.getAdapterPosition();
                    // NO_POSITION is returned while the row is being removed or the adapter is
                    // mid-update, so the click is dropped instead of reporting a stale index.
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onItemClickListener.onItemClick(currentPosition);
                }
            });
        }
        if (onLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    // The listener interface only receives the View, so the live position travels
                    // in the view's tag for the listener to read. The listener's return value
                    // decides whether the long press is consumed.
                    v.setTag(currentPosition);
                    return onLongClickListener.onLongClick(v);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list, possible through the constructor or refresh, counts as zero rows.
        return projectGroupPicList != null ? projectGroupPicList.size() : 0;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * Caches every child view of a row once, so binding needs no view lookups.
     */
    public class PicViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView iconImageView;
        public ImageView vipImageView;
        public TextView nameTextView;
        public TextView timeTextView;

        /**
         * The four arrays are parallel: slot i's image, container, play icon and duration text all
         * sit at index i.
         */
        private ImageView[] imageViewArray = new ImageView[5];
        private RelativeLayout[] layoutArray = new RelativeLayout[5];
        private TextView[] videoTimeTextViewArray = new TextView[5];
        private ImageView[] playArray =new ImageView[5];

        public PicViewHolder(View itemView) {
            super(itemView);

            layoutArray[0] = (RelativeLayout) itemView.findViewById(R.id.layout1);
            layoutArray[1] = (RelativeLayout) itemView.findViewById(R.id.layout2);
            layoutArray[2] = (RelativeLayout) itemView.findViewById(R.id.layout3);
            layoutArray[3] = (RelativeLayout) itemView.findViewById(R.id.layout4);
            layoutArray[4] = (RelativeLayout) itemView.findViewById(R.id.layout5);

            videoTimeTextViewArray[0] =(TextView)itemView.findViewById(R.id.other_duration_txt1);
            videoTimeTextViewArray[1] =(TextView)itemView.findViewById(R.id.other_duration_txt2);
            videoTimeTextViewArray[2] =(TextView)itemView.findViewById(R.id.other_duration_txt3);
            videoTimeTextViewArray[3] =(TextView)itemView.findViewById(R.id.other_duration_txt4);
            videoTimeTextViewArray[4] =(TextView)itemView.findViewById(R.id.other_duration_txt5);

            playArray[0] = (ImageView)itemView.findViewById(R.id.video_other_play_img1);
            playArray[1] = (ImageView)itemView.findViewById(R.id.video_other_play_img2);
            playArray[2] = (ImageView)itemView.findViewById(R.id.video_other_play_img3);
            playArray[3] = (ImageView)itemView.findViewById(R.id.video_other_play_img4);
            playArray[4] = (ImageView)itemView.findViewById(R.id.video_other_play_img5);

            imageViewArray[0] = (ImageView) itemView.findViewById(R.id.project_group_pic_item_img1);
            imageViewArray[1] = (ImageView) itemView.findViewById(R.id.project_group_pic_item_img2);
            imageViewArray[2] = (ImageView) itemView.findViewById(R.id.project_group_pic_item_img3);
            imageViewArray[3] = (ImageView) itemView.findViewById(R.id.project_group_pic_item_img4);
            imageViewArray[4] = (ImageView) itemView.findViewById(R.id.project_group_pic_item_img5);
            iconImageView = (CircleImageView) itemView.findViewById(R.id.project_group_pic_item_icon_img);
            vipImageView = (ImageView) itemView.findViewById(R.id.project_group_pic_item_vip_img);
            nameTextView = (TextView) itemView.findViewById(R.id.project_group_pic_item_nickname_txt);
            timeTextView = (TextView) itemView.findViewById(R.id.project_group_pic_item_time_txt);
        }

        /**
         * Hides every slot first because holders are recycled and may still show the slot of a
         * previous item, then shows slot position % 5. Example: position 7 gives 7 % 5 = 2, so
         * only layout3 and its image are visible. A null item leaves the row untouched.
         */
        void setData(final GalleryItem galleryItem, final int position) {
            if (galleryItem != null) {
                for (ImageView imageView : imageViewArray) {
                    imageView.setVisibility(View.GONE);
                }
                for (RelativeLayout layout :layoutArray) {
                    layout.setVisibility(View.GONE);
                }
                for (ImageView play : playArray) {
                    play.setVisibility(View.GONE);
                }
                for (TextView videoTime : videoTimeTextViewArray) {
                    videoTime.setVisibility(View.GONE);
                }

                imageViewArray[position % 5].setVisibility(View.VISIBLE);
                layoutArray[position % 5].setVisibility(View.VISIBLE);

                // URLs ending in ".mp4" are treated as video: the slot's play icon and duration
                // text are shown and the video loader gets the duration view to fill. Any other
                // URL is loaded as a still image with a resize query appended.
                if(galleryItem.getFileUrl().endsWith(".mp4")){
                    playArray[position % 5].setVisibility(View.VISIBLE);
                    videoTimeTextViewArray[position % 5].setVisibility(View.VISIBLE);
                    app.thumbnailLoaderVideoImage(galleryItem.getFileUrl(), imageViewArray[position % 5],videoTimeTextViewArray[position % 5]);
                }else {
                    app.thumbnailLoaderNetImage(galleryItem.getFileUrl() + "?x-image-process=image/resize,m_lfit,w_200", imageViewArray[position % 5]);
                }

                app.userIconLoader(galleryItem.getSenderInfo().getHeadImg(), iconImageView);
                // Set both ways so a recycled row never keeps another sender's badge.
                vipImageView.setVisibility(galleryItem.getSenderInfo().isVip() ? View.VISIBLE : View.GONE);

                String userName = galleryItem.getSenderInfo().getNickname();
                // An empty or null nickname shows "--"; the creation time below follows the same
                // rule.
                userName = TextUtils.isEmpty(userName) ? "--" : userName;
                nameTextView.setText(userName);

                String time = galleryItem.getCreateDtm();
                time = TextUtils.isEmpty(time) ? "--" : time;
                timeTextView.setText(time);
            }
        }
    }

    /**
     * Receives the live adapter position of a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Receives the long-pressed row view, whose tag holds its Integer adapter position; returning
     * true consumes the press.
     */
    public interface OnLongClickListener {
        boolean onLongClick(View v);
    }

    private class ImageMessageLongClickListener implements View.OnLongClickListener {
        private int position;

        public ImageMessageLongClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }
}
