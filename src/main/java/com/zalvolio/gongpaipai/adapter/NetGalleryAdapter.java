/*
 * Drives a RecyclerView of gallery items, each row showing one thumbnail (image or video) with the
 * sender's avatar, VIP badge, nickname and time, plus an overflow menu and a selection checkbox.
 * Two modes share the selectFileList state: MODE_NORMAL shows the menu button, MODE_SELECT shows
 * checkboxes and masks selected items, and going back to MODE_NORMAL empties the selection. A long
 * press on a row only reports its position through onItemLongClick; the public
 * onLongClick(position) switches to select mode and preselects that item if the listener allows.
 * Checkbox taps, menu entries and onLongClick call OnItemLongClickListener without a null check,
 * so it must be set first; item-click and location listeners are optional.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class NetGalleryAdapter extends RecyclerView.Adapter<NetGalleryAdapter.PicViewHolder> {
	private Activity activity;
	private GPPApplication app;
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;
	private OnItemLocationListener onItemLocationListener;
	private Boolean longclick = false;
	private List<GalleryItem> fileList;
	/**
	 * Selected items, matched through GalleryItem.equals via contains and remove.
	 * getSelectFileList returns this same list, so callers see later changes.
	 */
	private List<GalleryItem> selectFileList;

	public final static int MODE_NORMAL = 1;
	public final static int MODE_SELECT = 2;
	/**
	 * Starts in MODE_NORMAL; in setData any value other than MODE_NORMAL shows checkboxes, but
	 * only MODE_SELECT marks items as checked.
	 */
	private int mode = MODE_NORMAL;

	public NetGalleryAdapter(Activity activity, List<GalleryItem> fileList) {
		this.activity = activity;
		this.app = (GPPApplication)activity.getApplication();
		this.fileList = fileList;
		selectFileList = new ArrayList<GalleryItem>();
		notifyDataSetChanged();
	}

	/**
	 * 刷新
	 * @param fileList
	 */
	public void refresh(List<GalleryItem> fileList) {
		this.fileList = fileList;
		notifyDataSetChanged();
	}

	/**
	 * Inserts the items into the held list at position and notifies only that range: position 2
	 * with 3 items notifies rows 2, 3 and 4.
	 */
	public void addData(int position, List<GalleryItem> list) {
		fileList.addAll(position, list);
		notifyItemRangeInserted(position, list.size());
	}

	public void removeData(int position) {
		// Rows below shift up one and are rebound, since their listeners capture their positions.
		fileList.remove(position);
		notifyItemRemoved(position);
		// Example: with 10 items, removing position 3 leaves 9, so rows 3 to 8 (a count of 6) are
		// rebound.
		notifyItemRangeChanged(position, fileList.size() - position);
	}

	public int getMode(){
		return mode;
	}

	/**
	 * Returns the live selection list, not a snapshot.
	 */
	public List<GalleryItem> getSelectFileList(){
		return selectFileList;
	}

	/**
	 * 设置模式，回到普通模式时清空已选
	 * @param mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (mode == MODE_NORMAL){
			selectFileList.clear();
		}
		// A full rebind so every row switches between checkbox and menu button.
		notifyDataSetChanged();
	}

	/**
	 * Toggles the item in or out of the selection and rebinds only that row so its checkbox and
	 * mask follow; no listener is told.
	 */
	private void selectItem(GalleryItem item, int position){
		if(selectFileList.contains(item)) {
			selectFileList.remove(item);
		}else{
			selectFileList.add(item);
		}
		notifyItemChanged(position);
	}

	@Override
	public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates with the parent but attachToRoot false, so the RecyclerView's layout params
		// apply and the RecyclerView attaches the view itself.
		PicViewHolder picViewHolder = new PicViewHolder(LayoutInflater.from(activity).inflate(R.layout.web_gallery_adapter_item_layout,
				parent, false));
		return picViewHolder;
	}

	public class PicViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Five image slots in the row layout; setData shows only slot position % 5, so position 7
		 * uses slot 2 and position 10 uses slot 0.
		 */
		private ImageView[] imageViewArray = new ImageView[5];

		public CircleImageView iconImageView;
		public ImageView vipImageView;
		public TextView nameTextView;
		public TextView timeTextView;
		public TextView videoTimeTextView;
		public ImageView locationBtn;
		private ImageButton palybtn;
		public ImageView moreImageView;
		public CheckBox checkBox;
		public View maskView;

		/**
		 * Rebuilt on every bind so menu actions report the position this holder now shows.
		 */
		public MenuPopupWindow menuPopupWindow;

		public PicViewHolder(View view) {
			super(view);

			imageViewArray[0] = (ImageView) view.findViewById(R.id.gallery_item_img1);
			imageViewArray[1] = (ImageView) view.findViewById(R.id.gallery_item_img2);
			imageViewArray[2] = (ImageView) view.findViewById(R.id.gallery_item_img3);
			imageViewArray[3] = (ImageView) view.findViewById(R.id.gallery_item_img4);
			imageViewArray[4] = (ImageView) view.findViewById(R.id.gallery_item_img5);

			locationBtn = (ImageView) view.findViewById(R.id.location_btn);
			palybtn = (ImageButton) view.findViewById(R.id.image_detail_net_play_imgBtn);
			videoTimeTextView = (TextView) view.findViewById(R.id.gallery_item_video_time_txt);
			iconImageView = (CircleImageView) view.findViewById(R.id.gallery_item_icon_img);
			vipImageView = (ImageView)view.findViewById(R.id.vip_img);
			nameTextView = (TextView) view.findViewById(R.id.gallery_item_nickname_txt);
			timeTextView = (TextView) view.findViewById(R.id.gallery_item_time_txt);
			moreImageView = (ImageView) view.findViewById(R.id.more_img);
			checkBox = (CheckBox)view.findViewById(R.id.gallery_content_item_chk);
			maskView = view.findViewById(R.id.gallery_content_item_mask_view);
		}

		void setData(final GalleryItem item, final int position) {
			if (item != null) {
				// The checked state and mask are set on every bind because holders are recycled;
				// an item shows as selected only in MODE_SELECT.
				if(mode == MODE_SELECT && selectFileList.contains(item)){
					checkBox.setChecked(true);
					maskView.setVisibility(View.VISIBLE);
				}else{
					checkBox.setChecked(false);
					maskView.setVisibility(View.GONE);
				}
				// 显示或隐藏选框
				if (mode == MODE_NORMAL){
					checkBox.setVisibility(View.GONE);
					moreImageView.setVisibility(View.VISIBLE);
				}else{
					moreImageView.setVisibility(View.GONE);
					checkBox.setVisibility(View.VISIBLE);
				}
				// Hide all five slots before showing one, since a recycled holder may still show
				// the slot of its earlier position.
				for (ImageView imageView : imageViewArray) {
					imageView.setVisibility(View.GONE);
				}
				imageViewArray[position % 5].setVisibility(View.VISIBLE);
				// 菜单
				menuPopupWindow = new MenuPopupWindow(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, position);

				// 缩略图
				if (item.getType() != null && item.getType().equals("video")) {
					videoTimeTextView.setVisibility(View.VISIBLE);
					app.thumbnailLoaderVideoImage(item.getFileUrl(),imageViewArray[position%5], videoTimeTextView);
					palybtn.setVisibility(View.VISIBLE);
				}else {
					// Non-video items, including those with a null type, load the file URL with a
					// resize query string appended; the duration text and play button are hidden.
					app.thumbnailLoaderNetImage((item.getFileUrl() + "?x-image-process=image/resize,m_lfit,w_200"),imageViewArray[position%5]);
					videoTimeTextView.setVisibility(View.GONE);
					palybtn.setVisibility(View.GONE);
				}
				// 用户图标
				app.userIconLoader(item.getSenderInfo().getHeadImg(), iconImageView);
				// 显示用户是否VIP
				vipImageView.setVisibility(item.getSenderInfo().isVip()?View.VISIBLE:View.GONE);
				// 显示用户昵称
				String nickname = item.getSenderInfo().getNickname();
				if(TextUtils.isEmpty(nickname)){
					nickname = "--";
				}
				nameTextView.setText(nickname);
				// 获取创建时间(判断是否为空)
				String createDtm = item.getCreateDtm();
				if(TextUtils.isEmpty(createDtm)){
					createDtm = "--";
				}
				timeTextView.setText(createDtm);
				// 点击按钮，弹出PopupWindow
				moreImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For the last two positions, such as 8 or 9 of 10 items, the menu opens
						// at the button's own window coordinates; other rows drop it below the
						// button. The size is read at tap time, while the position is the one
						// captured at bind time.
						if((position == 0&&position==1) || position == fileList.size()-1 || position ==fileList.size()-2){
							final int[] location = new int[2];
							v.getLocationInWindow(location);
							final int x = location[0];
							final int y = location[1];
							PicViewHolder.this.menuPopupWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, x, y);
						}else {
							PicViewHolder.this.menuPopupWindow.showAsDropDown(v);
						}
					}
				});

				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener decides whether this position may be selected. If it may,
						// selectItem toggles it, so tapping an already selected item deselects it;
						// if not, the box's own automatic check is undone.
						if(onItemLongClickListener.onItemCanSelectClick(position)){
							selectItem(item, position);
							onItemLongClickListener.onItemSelectClick(position);
						}else{
							checkBox.setChecked(false);
						}
					}
				});
			}
		}
	}

	@Override
	public int getItemCount() {
		return fileList.size();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		if (lm instanceof StaggeredGridLayoutManager) {
			StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) lm;
		}
	}

	/**
	 * True for every index inside the list bounds, e.g. 0 to 9 for 10 items, and false for
	 * negatives or the size and above.
	 */
	public boolean isHeader(int position) {
		return (position >= 0 && position < fileList.size());
	}

	/**
	 * Acts only in MODE_NORMAL: it clears the selection, switches to MODE_SELECT with a full
	 * rebind, and then selects the pressed item if the listener allows. The item is read first, so
	 * an invalid position throws even in select mode.
	 */
	public void onLongClick(int position) {
		final GalleryItem item = fileList.get(position);
		if (mode == MODE_NORMAL) {
			selectFileList.clear();
			setMode(MODE_SELECT);
			if(this.onItemLongClickListener.onItemCanSelectClick(position)){
				selectItem(item, position);
			}
		}
	}

	/**
	 * Removes the item, resets the long-click flag and rebinds every row so the captured positions
	 * shift.
	 */
	public void removeNotes(int position) {
		fileList.remove(position);
		longclick = false;
		notifyDataSetChanged();
	}

	/**
	 * One listener serves the selection check, long press, checkbox selection and the three menu
	 * actions.
	 */
	public interface OnItemLongClickListener {
		boolean onItemCanSelectClick(int position);
		void onItemLongClick(int position);
		void onItemSelectClick(int position);
		void onItemMoveClick(int position);
		void onItemDeleteClick(int position);
		void onItemCopyClick(int position);
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}

	public interface OnItemLocationListener{
		void onItemLocation(int position);
	}

	public void setOnItemLocationListener(OnItemLocationListener onItemLocationListener){
		this.onItemLocationListener = onItemLocationListener;
	}

	/**
	 * Click, long-click and location listeners are attached only when their listener is set; a
	 * listener set after a row is bound reaches that row only at its next bind.
	 */
	@Override
	public void onBindViewHolder(PicViewHolder holder, final int position) {
		holder.setData(fileList.get(position), position);
		if (onItemClickListener != null) {
			holder.itemView.findViewById(R.id.image_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.onItemClick(position);
				}
			});
		}
		if (onItemLongClickListener != null) {
			holder.itemView.findViewById(R.id.image_layout).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onItemLongClickListener.onItemLongClick(position);
					// XOR with true flips the flag on each long press.
					longclick = true ^ longclick;
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}
		if (onItemLocationListener != null){
			holder.itemView.findViewById(R.id.location_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemLocationListener.onItemLocation(position);
				}
			});
		}
	}

	/**
	 * Popup menu with copy, move and delete entries for one captured position. Each tap dismisses
	 * the popup first and then passes that position to the matching OnItemLongClickListener
	 * method; any other view id only dismisses it.
	 */
	private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener {
		private TextView copyTextView;
		private TextView moveTextView;
		private TextView deleteTextView;
		int position;

		public MenuPopupWindow(Context context, int width, int height, int position) {
			super(LayoutInflater.from(context).inflate(R.layout.netgallery_menu_layout, null), width, height);
			this.position = position;
		}

		@Override
		public void initViews() {
			copyTextView = (TextView) findViewById(R.id.menu_copy_txt);
			moveTextView = (TextView) findViewById(R.id.menu_move_txt);
			deleteTextView = (TextView) findViewById(R.id.menu_delete_txt);
		}

		@Override
		public void initEvents() {
			copyTextView.setOnClickListener(this);
			moveTextView.setOnClickListener(this);
			deleteTextView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			dismiss();
			switch (v.getId()) {
				case R.id.menu_copy_txt:
					onItemLongClickListener.onItemCopyClick(position);
					break;
				case R.id.menu_move_txt:
					onItemLongClickListener.onItemMoveClick(position);
					break;
				case R.id.menu_delete_txt:
					onItemLongClickListener.onItemDeleteClick(position);
					break;
			}
		}
	}

}
