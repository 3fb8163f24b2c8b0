/*
 * Shows the device's images from MediaStore in a grid, newest first, for picking in single or
 * multiple mode as set by the "system_pic_mode" intent extra. scanImages starts a cursor loader;
 * when it finishes, the file paths go into picList and initView shows either the empty text or the
 * grid. The adapter is created once and refreshed on later loads. In single mode a tap returns
 * that path as "system_pic_path". In multiple mode taps toggle selection in the adapter,
 * selectChange updates the send button for a count, and send returns the selected paths as
 * "system_pic_path_list".
 */
package com.zalvolio.gongpaipai.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.SystemPicAdapter;
import com.zalvolio.gongpaipai.listener.SystemPicListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：系统图库Activity
 * </p>
 */

public class SystemPicActivity extends BaseActivity implements View.OnClickListener, SystemPicListener {
    /**
     * Values accepted in the "system_pic_mode" extra; any other value is treated like multiple
     * mode by the tap handler.
     */
    public final static int MODE_SINGLE = 0;
    public final static int MODE_MULTIPLE = 1;

    private List<String> picList;
    private SystemPicAdapter systemPicAdapter;
    private TextView emptyTextView;
    private GridView gridView;
    private int mode = MODE_SINGLE;
    private TextView sendTextView;
    /**
     * Columns queried; only DATA is read, and DATE_MODIFIED sets the sort order.
     */
    private static final String[] IMAGES_COLUMS = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_MODIFIED
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_system_pic);
        findViewById(R.id.system_pic_back_imgBtn).setOnClickListener(this);
        sendTextView = (TextView) findViewById(R.id.system_pic_send_txt);
        sendTextView.setOnClickListener(this);
        emptyTextView = (TextView) findViewById(R.id.system_pic_empty_txt);
        gridView = (GridView) findViewById(R.id.system_pic_gridView);
        mode = getIntent().getIntExtra("system_pic_mode", MODE_SINGLE);
        // The send button exists only for multiple selection; in single mode a tap returns at
        // once.
        sendTextView.setVisibility(mode == MODE_MULTIPLE ? View.VISIBLE : View.GONE);
        scanImages();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.system_pic_back_imgBtn:

                finish();
                break;
            case R.id.system_pic_send_txt:

                // Does nothing when no adapter exists or nothing is selected; the selection is
                // copied into a String[] because the result is stored with putStringArray.
                if (systemPicAdapter != null && systemPicAdapter.getSelectImgPathList().size() > 0) {
                    String[] imgArray = new String[systemPicAdapter.getSelectImgPathList().size()];

                    for (int i = 0; i < imgArray.length; i++) {
                        imgArray[i] = systemPicAdapter.getSelectImgPathList().get(i);
                    }

                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("system_pic_path_list", imgArray);
                    data.putExtras(bundle);

                    setResult(RESULT_OK, data);
                    finish();
                }

                break;
        }
    }

    @Override
    public void selectChange(int count) {
        // A count of 0 disables the button with the subtext colour; otherwise the label is the
        // send text followed by the count, e.g. 3 gives "…3/9", in orange.
        if (count == 0) {
            sendTextView.setEnabled(false);
            sendTextView.setText(R.string.send);
            sendTextView.setTextColor(ActivityCompat.getColor(this, R.color.subtext));

        } else {
            sendTextView.setEnabled(true);
            sendTextView.setText(getString(R.string.send) + count + "/" + 9);
            sendTextView.setTextColor(ActivityCompat.getColor(this, R.color.watermark_bg_orange));
        }
    }

    private void scanImages() {
        // Loader id 0 with no arguments; initLoader reuses an existing loader with that id.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // With no selection it queries every image on external storage, sorted by
                // DATE_MODIFIED in descending order.
                return new CursorLoader(SystemPicActivity.this,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGES_COLUMS,
                        null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // moveToPosition(-1) puts the cursor before the first row so the moveToNext loop
                // reads every row even if it was read before; a null, closed or empty cursor
                // leaves picList unchanged.
                if (data != null && !data.isClosed() && data.getCount() > 0) {
                    picList = new ArrayList<String>();
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        picList.add(data.getString(data
                                .getColumnIndex(MediaStore.Images.Media.DATA)));
                    }
                    System.gc();
                }

                // Runs after every load, so the empty state is shown whenever picList is still
                // null or empty.
                initView();

            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    private void initView() {
        if (picList == null || picList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // The adapter and click listener are set up only once; later loads pass the new list
            // to refresh.
            if (systemPicAdapter == null) {
                systemPicAdapter = new SystemPicAdapter(this, picList, mode);
                gridView.setAdapter(systemPicAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Single mode returns the tapped path and closes; otherwise the tap
                        // toggles that item's selection.
                        if (mode == MODE_SINGLE) {
                            Intent data = new Intent();
                            data.putExtra("system_pic_path", picList.get(position));
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            systemPicAdapter.selectItem(position);
                        }
                    }
                });
            } else {
                systemPicAdapter.refresh(picList);
            }
        }
    }
}
