/*
 * Lists the locally saved watermark photos in a four-column grid and lets the user change the
 * grouping, open a photo, or select and delete several. initRecyclerView reloads the list from the
 * application, creates the adapter once and refreshes it afterwards. It then calls initMenu to
 * show the header actions that fit the adapter's mode. clickItem and selectChange are this
 * activity's GalleryListener methods. After a deletion here or a positive result from the photo
 * pager, the screen reloads and sets RESULT_OK so its own caller learns that files changed.
 */
package com.zalvolio.gongpaipai.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.RcvGridTitleAdapter;
import com.zalvolio.gongpaipai.listener.GalleryListener;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.util.FileUtil;

import java.io.File;
import java.util.List;

public class GalleryActivity extends BaseActivity implements View.OnClickListener, GalleryListener {

    /**
     * Request code for the photo pager; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_CODE_VIEW_PAGER=1001;

    /**
     * Grouping modes; their values must match the item order of R.array.view_mode_array, because
     * the dialog stores the tapped index directly as the mode.
     */
    public static final int VIEW_MODE_TIME=0;
    public static final int VIEW_MODE_PROJECT_NAME=1;

    private int  viewMode = VIEW_MODE_TIME;

    private TextView viewModeTextView;
    private TextView deleteTextView;
    private TextView cancelTextView;

    private TextView emptyTextView;

    private RecyclerView recyclerView;
    private List<FileItem> fileItems;
    private RcvGridTitleAdapter rcvGridTitleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_gallery);

        findViewById(R.id.gallery_back_imgBtn).setOnClickListener(this);

        viewModeTextView = (TextView) findViewById(R.id.gallery_view_mode_txt);
        viewModeTextView.setOnClickListener(this);
        deleteTextView = (TextView) findViewById(R.id.gallery_delete_txt);
        deleteTextView.setOnClickListener(this);

        cancelTextView = (TextView) findViewById(R.id.gallery_cancel_txt);
        cancelTextView.setOnClickListener(this);

        emptyTextView = (TextView) findViewById(R.id.gallery_empty_txt);

        recyclerView = (RecyclerView) findViewById(R.id.gallery_recycleListView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        initRecyclerView();

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gallery_back_imgBtn:
                finish();
                break;
            case R.id.gallery_view_mode_txt:
                showViewModeDialog();
                break;
            case R.id.gallery_delete_txt:
                // Deletion runs off the UI thread; with nothing selected the task returns false
                // and nothing on screen changes.
                new DelFileAsyncTask().execute();
                break;
            case R.id.gallery_cancel_txt:
                // mode 2 = selection mode, mode 1 = normal mode
                if (rcvGridTitleAdapter != null && rcvGridTitleAdapter.getMode() == 2) {
                    rcvGridTitleAdapter.setMode(1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_VIEW_PAGER:
                if (resultCode == RESULT_OK) {
                    // A positive result from the pager is passed on to this screen's caller and
                    // triggers a reload of the list.
                    this.setResult(RESULT_OK);
                    initRecyclerView();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only in normal mode does it close the screen.
        if (rcvGridTitleAdapter != null && rcvGridTitleAdapter.getMode() == 2) {
            rcvGridTitleAdapter.setMode(1);
        } else {
            super.onBackPressed();
        }
    }



    /**
     * Opens the tapped photo in the local pager for a result, so a positive result from there
     * reloads this grid.
     */
    public void clickItem(String filePath) {
        Intent intent=new Intent(this, ImagePagerLocalActivity.class);
        intent.putExtra("file_name",filePath);
        startActivityForResult(intent,REQUEST_CODE_VIEW_PAGER);
    }

    /**
     * Rebuilds the header actions, so the delete action follows the current selection.
     */
    public void selectChange() {
        initMenu();
    }


    /**
     * All three actions start hidden and stay hidden when the list is empty or no adapter exists.
     * Selection mode shows cancel, plus delete when at least one path is selected. Normal mode
     * shows only the view-mode switch.
     */
    private void initMenu() {
        viewModeTextView.setVisibility(View.GONE);
        deleteTextView.setVisibility(View.GONE);
        cancelTextView.setVisibility(View.GONE);
        if (fileItems != null && fileItems.size() > 0) {
            if (rcvGridTitleAdapter != null) {
                if (rcvGridTitleAdapter.getMode() == 2) {
                    viewModeTextView.setVisibility(View.GONE);
                    cancelTextView.setVisibility(View.VISIBLE);
                    if(rcvGridTitleAdapter.getSelectFilePathList()!=null&&rcvGridTitleAdapter.getSelectFilePathList().size()>0){
                        deleteTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewModeTextView.setVisibility(View.VISIBLE);
                    deleteTextView.setVisibility(View.GONE);
                    cancelTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initRecyclerView() {

        // Read again on every call, so the list reflects deletions made here or in the pager.
        fileItems = app.getAllWatermarkFiles();

        if (fileItems != null && fileItems.size() > 0) {
            emptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter is created once with the current mode and refreshed in place afterwards;
            // with an empty list it keeps its old data but the grid is hidden.
            if (rcvGridTitleAdapter == null) {
                rcvGridTitleAdapter = new RcvGridTitleAdapter(GalleryActivity.this,fileItems,viewMode);
                recyclerView.setAdapter(rcvGridTitleAdapter);
            } else {
                rcvGridTitleAdapter.refresh(fileItems,viewMode);
            }
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        initMenu();
    }

    private void showViewModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.view_mode_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Picking the active mode does nothing; otherwise the tapped index becomes the
                // mode, e.g. the second item sets VIEW_MODE_PROJECT_NAME (1) and regroups the
                // current list without reloading it.
                if(viewMode== which){
                    return;
                }
                viewMode = which;
                if (rcvGridTitleAdapter != null) {
                    rcvGridTitleAdapter.refresh(fileItems,viewMode);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class DelFileAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            if (rcvGridTitleAdapter != null) {
                List<String> filePaths = rcvGridTitleAdapter.getSelectFilePathList();
                if(filePaths==null||filePaths.size()<=0){
                    return false;
                }
                for (String filePath : filePaths) {
                    // The return value does not depend on deleteFile: true is returned once the
                    // loop has visited every selected path.
                    FileUtil.deleteFile(new File(filePath));
                    //通知媒体库扫描最新文件
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On success only: toast, mark the result as changed and reload, and the reload also
            // rebuilds the header actions.
            if (aBoolean) {
                showToast(R.string.delete_successful);
                GalleryActivity.this.setResult(RESULT_OK);
                initRecyclerView();
            }
        }
    }
}
