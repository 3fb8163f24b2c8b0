/*
 * Shows the app's watermarked local image files in a four-column grid, opens a tapped image in a
 * pager screen, and deletes a multi-selected set. Views are bound only in lazyLoad, and
 * initRecyclerView then reads the file list from app, installs a new adapter and calls initMenu.
 * initMenu shows or hides the delete and cancel buttons from the adapter's mode and selection. The
 * adapter reports back through clickItem and selectChange. Deleting runs on a background
 * AsyncTask, then marks the host activity's result OK and reloads the grid, which also happens
 * when the pager returns RESULT_OK.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.ImagePagerLocalActivity;
import com.zalvolio.gongpaipai.adapter.RcvFragmentGridTitleAdapter;
import com.zalvolio.gongpaipai.listener.GalleryListener;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.util.FileUtil;

import java.io.File;
import java.util.List;

public class LocalGalleryFragment extends LazyLoadFragment implements View.OnClickListener, GalleryListener {

    /**
     * Matched in onActivityResult to recognise the return from the image pager.
     */
    private static final int REQUEST_CODE_VIEW_PAGER = 1001;

    /**
     * Values for viewMode; showViewModeDialog stores the picked item index directly, so item 0 of
     * R.array.view_mode_array must mean time and item 1 project name.
     */
    public static final int VIEW_MODE_TIME = 0x0000;
    public static final int VIEW_MODE_PROJECT_NAME = 0x0001;

    private RelativeLayout optLayout;
    private TextView deleteTextView;
    private TextView cancelTextView;
    private TextView emptyTextView;

    private RecyclerView recyclerView;
    private List<FileItem> fileItems;
    private RcvFragmentGridTitleAdapter rcvGridTitleAdapter;

    /**
     * Passed to every adapter this fragment builds, so a mode chosen earlier carries over to later
     * reloads.
     */
    private int viewMode = VIEW_MODE_TIME;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_gallery_local;
    }

    @Override
    protected void lazyLoad() {
        // Views are looked up here rather than at creation, so every view field stays null until
        // the fragment is first lazily loaded.
        deleteTextView = (TextView) findViewById(R.id.gallery_delete_txt);
        deleteTextView.setOnClickListener(this);

        cancelTextView = (TextView) findViewById(R.id.gallery_cancel_txt);
        cancelTextView.setOnClickListener(this);

        optLayout = (RelativeLayout) findViewById(R.id.gallery_opt_layout);

        emptyTextView = (TextView) findViewById(R.id.gallery_empty_txt);

        recyclerView = (RecyclerView) findViewById(R.id.gallery_recycleListView);

        // Four cells per grid row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);

        recyclerView.setLayoutManager(layoutManager);

        initRecyclerView();

    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void Refresh() {
        super.Refresh();
        // emptyTextView is non-null only once lazyLoad has bound the views, and initRecyclerView
        // dereferences them, so an earlier Refresh does nothing.
        if (emptyTextView != null) {
            initRecyclerView();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gallery_delete_txt:
                // Deletion runs off the main thread; the UI is updated in onPostExecute.
                new DelFileAsyncTask().execute();
                break;
            case R.id.gallery_cancel_txt:
                if (rcvGridTitleAdapter != null) {
                    // Mode 2 is the only mode in which initMenu shows cancel and delete, so cancel
                    // drops the adapter back to mode 1.
                    if (rcvGridTitleAdapter.getMode() == 2) {
                        rcvGridTitleAdapter.setMode(1);
                    }
                }
                break;
        }
    }

    @Override
    public void clickItem(String imgUrl) {
        // The tapped path goes under "file_name", and the request code lets onActivityResult pick
        // out this screen's result.
        Intent intent = new Intent(getContext(), ImagePagerLocalActivity.class);
        intent.putExtra("file_name", imgUrl);
        startActivityForResult(intent, REQUEST_CODE_VIEW_PAGER);
    }

    @Override
    public void selectChange() {
        initMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VIEW_PAGER) {
            // RESULT_OK from the pager is taken to mean files changed, so the host is told the
            // same and the grid is reloaded.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK);
                initRecyclerView();
            }
        }
    }

    /**
     * Returns true once every selected path has been processed; returns false when there is no
     * adapter or the selection is empty, and then onPostExecute shows nothing.
     */
    private class DelFileAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (rcvGridTitleAdapter != null) {
                List<String> selectFiles = rcvGridTitleAdapter.getSelectFilePathList();
                if (selectFiles != null && selectFiles.size() > 0) {
                    for (String selectFilePath : selectFiles) {
                        FileUtil.deleteFile(new File(selectFilePath));

                        // Asks the media scanner to rescan the deleted path so the system media
                        // store stops listing the removed file.
                        app.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(selectFilePath))));
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                showToast(R.string.delete_successful);
                // The screen may have been left or recreated while the files were deleted.
                if (isAdded()) {
                    getActivity().setResult(Activity.RESULT_OK);
                    initRecyclerView();
                }
            }
        }
    }

    /**
     * Both buttons start hidden, and an empty or null list keeps them hidden. In mode 2, cancel is
     * shown, and delete is shown only with at least one selected path: zero selected gives cancel
     * only, three selected gives both.
     */
    private void initMenu() {
        deleteTextView.setVisibility(View.GONE);
        cancelTextView.setVisibility(View.GONE);

        if (fileItems == null || fileItems.size() <= 0) {
            return;
        }

        if (rcvGridTitleAdapter != null) {
            int mode = rcvGridTitleAdapter.getMode();
            if (mode == 2) {
                cancelTextView.setVisibility(View.VISIBLE);
                if (rcvGridTitleAdapter.getSelectFilePathList() != null && rcvGridTitleAdapter.getSelectFilePathList().size() > 0) {
                    deleteTextView.setVisibility(View.VISIBLE);
                }
            } else {
                deleteTextView.setVisibility(View.GONE);
                cancelTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads from app on each call. A non-empty list shows the grid with an adapter built for the
     * current viewMode; an empty or null list shows the empty text. It needs the views bound by
     * lazyLoad.
     */
    public void initRecyclerView() {
        fileItems = app.getAllWatermarkFiles();
        if (fileItems != null && fileItems.size() > 0) {
            emptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (rcvGridTitleAdapter == null) {
                rcvGridTitleAdapter = new RcvFragmentGridTitleAdapter(this, fileItems, viewMode);
                recyclerView.setAdapter(rcvGridTitleAdapter);
            } else {
                // A new adapter replaces the old one, so any selection held by the previous
                // adapter is dropped with it.
                rcvGridTitleAdapter = new RcvFragmentGridTitleAdapter(this, fileItems, viewMode);
                recyclerView.setAdapter(rcvGridTitleAdapter);
                rcvGridTitleAdapter.refresh(fileItems, viewMode);
            }

        } else {
            emptyTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        initMenu();

    }

    /**
     * Picking the current mode does nothing. With no adapter yet, the new mode takes effect at the
     * next initRecyclerView.
     */
    private void showViewModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.view_mode_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (viewMode != which) {
                    viewMode = which;
                    if (rcvGridTitleAdapter != null) {
                        rcvGridTitleAdapter.refresh(fileItems, viewMode);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same mode switch as the dialog, for callers outside this fragment; the existing fileItems
     * list is reused rather than reloaded.
     */
    public void optMenuClick(int viewMode) {
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            if (rcvGridTitleAdapter != null) {
                rcvGridTitleAdapter.refresh(fileItems, viewMode);
            }
        }
    }

}
