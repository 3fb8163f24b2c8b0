/*
 * Shows an activity's file items in a grid and places a full-width title row at each point where
 * the grouping key (date or project name) differs from the previous item. addTitles fills a
 * position-to-title map that binding, view types and span sizes all consult, and refresh rebuilds
 * it for a new list. In normal mode, tapping a file passes its name to the activity as a
 * GalleryListener. In select mode, taps and checkbox clicks toggle file paths in a selection list,
 * and every change is reported through selectChange.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.handler.TimeHandler;
import com.zalvolio.gongpaipai.handler.VideoHandler;
import com.zalvolio.gongpaipai.listener.GalleryListener;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.model.ShootMode;

import java.util.ArrayList;
import java.util.List;

public class RcvGridTitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private GPPApplication app;
    private GalleryListener galleryListener;

    /**
     * Adapter position to title text; a position with no entry is a content row.
     */
    private SparseArray<String> titles;
    /**
     * MODE_NORMAL or MODE_SELECT, read during each bind and again by the click handlers at the
     * moment of the tap.
     */
    private int mode;
    public final static int MODE_NORMAL = 1;
    public final static int MODE_SELECT = 2;

    private List<FileItem> fileItems;
    /**
     * Selected file paths, matched by path rather than by item, so duplicates of one path toggle
     * together.
     */
    private List<String> selectFilePathList;

    private class ContentViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView thumbnailImageView;
        public TextView durationTextView;
        public View maskView;
        public CheckBox checkBox;

        public ContentViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnailImageView = (ImageView) view.findViewById(R.id.gallery_content_item_thumbnail_img);
            durationTextView = (TextView) view.findViewById(R.id.gallery_content_item_duration_txt);
            maskView = view.findViewById(R.id.gallery_content_item_mask_view);
            checkBox = (CheckBox) view.findViewById(R.id.gallery_content_item_chk);
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {

        public TextView titleTextView;

        public TitleViewHolder(View view) {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.gallery_title_item_txt);
        }
    }

    /**
     * The activity must implement GalleryListener, or the cast fails. app and activity are set
     * before addTitles because it needs both for project names and the unnamed fallback.
     */
    public RcvGridTitleAdapter(Activity activity, List<FileItem> fileItems, int titleType) {
        this.activity = activity;
        app = (GPPApplication) activity.getApplication();
        galleryListener = (GalleryListener) activity;

        this.fileItems = fileItems;
        addTitles(titleType);

        mode = MODE_NORMAL;
        selectFilePathList = new ArrayList<>();
    }

    /**
     * Rebuilds titles for the new list and resets to normal mode. The full redraw comes from
     * setMode.
     */
    public void refresh(List<FileItem> list, int titleType) {
        fileItems = list;
        addTitles(titleType);
        setMode(MODE_NORMAL);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only normal mode clears the selection and notifies the listener. Every mode change redraws
     * all rows because the checkbox and mask depend on the mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == MODE_NORMAL) {
            selectFilePathList.clear();
            galleryListener.selectChange();
        }
        notifyDataSetChanged();
    }

    /**
     * Hands out the adapter's own list, so later selection changes show up in it.
     */
    public List<String> getSelectFilePathList() {
        return selectFilePathList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A title's view type equals its position and a content view type is negative, so
        // isTitle(viewType) chooses the layout.
        if (isTitle(viewType)) {
            View view = LayoutInflater.from(activity).inflate(R.layout.gallery_title_item_layout, parent, false);
            return new TitleViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.gallery_content_item_layout, parent, false);
            return new ContentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (!isTitle(position)) {
            int index = position;

            // Maps the adapter position to a fileItems index by subtracting the titles before it.
            // With titles at 0, 3 and 5, position 6 is past the last key and gives 6 - 3 = 3, and
            // position 2 lies between keys 0 and 3 (i = 0) and gives 2 - 1 = 1.
            for (int i = 0; i < titles.size(); i++) {
                int key = titles.keyAt(i);
                if (position > titles.keyAt(titles.size() - 1)) {
                    index = position - titles.size();
                    break;
                }
                // A content position inside the key range is found before i reaches the last key,
                // so keyAt(i + 1) stays in range.
                if (key < position && position < titles.keyAt(i + 1)) {
                    index = position - (i + 1);
                    break;
                }
            }

            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            final FileItem fileItem = fileItems.get(index);

            app.thumbnailLoaderLocal(168, fileItem.getPath(), contentViewHolder.thumbnailImageView);

            if (fileItem.getShootMode() == ShootMode.VIDEO) {
                contentViewHolder.durationTextView.setVisibility(View.VISIBLE);
                long videoDuration = VideoHandler.getLocalVideoDuration(fileItem.getPath());
                // The division by 1000 truncates, so a duration of 1999 formats from 1.
                String time = TimeHandler.formatTimer(videoDuration / 1000);
                contentViewHolder.durationTextView.setText(time);
            } else {
                contentViewHolder.durationTextView.setVisibility(View.GONE);
            }

            // Checked and masked only when in select mode and the path is selected. The else
            // branch clears both so a rebound row does not keep an old mark.
            if (mode == MODE_SELECT && selectFilePathList.contains(fileItem.getPath())) {
                contentViewHolder.checkBox.setChecked(true);
                contentViewHolder.maskView.setVisibility(View.VISIBLE);
            } else {
                contentViewHolder.checkBox.setChecked(false);
                contentViewHolder.maskView.setVisibility(View.GONE);
            }

            if (mode == MODE_NORMAL) {
                contentViewHolder.checkBox.setVisibility(View.GONE);
            } else {
                contentViewHolder.checkBox.setVisibility(View.VISIBLE);
            }

            // mode is read when the tap happens, so one listener covers opening the item and
            // toggling its selection.
            contentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mode == MODE_NORMAL) {
                        galleryListener.clickItem(fileItem.getName());
                    } else {
                        selectItem(fileItem, position);
                    }
                }
            });

            // In normal mode a long press clears any selection, switches to select mode and
            // selects this item. Returning true consumes the press in both modes, so the click
            // listener does not also run.
            contentViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mode == MODE_NORMAL) {
                        selectFilePathList.clear();
                        setMode(MODE_SELECT);
                        selectItem(fileItem, position);
                    }
                    return true;
                }
            });

            // The checkbox toggles itself on click, and the rebind from notifyItemChanged then
            // sets it from the selection list.
            contentViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectItem(fileItem, position);
                }
            });

        } else {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.titleTextView.setText(titles.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Files plus titles; for example, five files in three groups give 8 rows.
        return fileItems.size() + titles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A content row's view type is Integer.MAX_VALUE + position, which wraps to a negative
        // number (position 2 gives Integer.MIN_VALUE + 1) and so never equals a title key.
        if (isTitle(position)) {
            return position;
        } else {
            return Integer.MAX_VALUE + position;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // This cast needs a GridLayoutManager on the RecyclerView. Titles fill the whole row,
        // while each content item takes one cell.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (isTitle(position))
                    return layoutManager.getSpanCount();
                else
                    return 1;
            }
        });
    }

    private boolean isTitle(int position) {
        // A missing key yields null, which TextUtils.isEmpty counts as empty. Real titles are
        // never empty because of the unnamed fallback.
        return !TextUtils.isEmpty(titles.get(position));
    }

    private void addTitles(int titleType) {
        if (titles == null)
            titles = new SparseArray<>();
        else
            titles.clear();

        // With no items, no titles exist.
        if (fileItems == null || fileItems.size() <= 0)
            return;

        // titleType 1 groups by project name, otherwise by date
        String text = TimeHandler.getDate(fileItems.get(0).getTime());
        if (titleType == 1)
            text = app.getProjectName(fileItems.get(0).getProjectIndex());
        if (TextUtils.isEmpty(text))
            text = activity.getString(R.string.unnamed);
        titles.put(0, text);
        // Titles are added only where neighbouring keys differ, so items are expected to arrive
        // ordered by that key. At i = 0 the key matches the first title and nothing is added.
        for (int i = 0, j = 0; i < fileItems.size(); i++) {
            String str = TimeHandler.getDate(fileItems.get(i).getTime());
            if (titleType == 1)
                str = app.getProjectName(fileItems.get(i).getProjectIndex());
            if (TextUtils.isEmpty(str))
                str = activity.getString(R.string.unnamed);
            if (!text.equals(str)) {
                text = str;
                j++;
                // Each earlier title shifts later rows down by one, hence i + j. For keys A, A, B,
                // C, C this puts titles at 0, 3 and 5.
                titles.put(i + j, text);
            }
        }
    }

    /**
     * Adds the path if absent or removes it if present, rebinds only this row, then notifies the
     * listener.
     */
    private void selectItem(FileItem fileItem, int position) {
        String path = fileItem.getPath();
        if (selectFilePathList.contains(path))
            selectFilePathList.remove(path);
        else
            selectFilePathList.add(path);

        notifyItemChanged(position);
        galleryListener.selectChange();
    }

}
