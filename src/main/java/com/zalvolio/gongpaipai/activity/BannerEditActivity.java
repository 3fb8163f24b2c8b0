/*
 * Lets the user edit the rows of a banner (title, time, address and other text rows) and see a
 * live preview of the title and sub-line in the chosen font and zoom. Tapping a row stores its
 * position in selectIndex, and every dialog callback later reads that field to find the row to
 * change. Editable time rows open a format chooser, address rows open an address sheet with
 * location lookup and history, and other editable rows open a title-and-content sheet with
 * history. Each confirm, cancel or toggle of a row ends in saveData, which marks the result OK,
 * persists the list, redraws the preview and passes the list to the event handler. Font and zoom
 * are kept only as indexes in preferences and just re-render the preview.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.DefConfig;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.BannerEditAdapter;
import com.zalvolio.gongpaipai.adapter.HistoryContentAdapter;
import com.zalvolio.gongpaipai.listener.BannerEditListener;
import com.zalvolio.gongpaipai.listener.HistoryContentEditListener;
import com.zalvolio.gongpaipai.model.BannerEdit;
import com.zalvolio.gongpaipai.model.BannerEditId;
import com.zalvolio.gongpaipai.model.HistoryContentType;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.widget.BottomDialog;

import java.util.List;

/**
 * The activity is its own listener for page clicks, location results, history deletions from the
 * history adapters and row actions from the row adapter. Because of this, the buttons of both
 * bottom sheets all route into the one onClick switch.
 */
public class BannerEditActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener, HistoryContentEditListener, BannerEditListener {

    // Banner data

    private List<BannerEdit> bannerEditList;
    // Default select position
    private int selectIndex;

    // Font
    private int fontIndex;
    /**
     * Display names from R.array.font_array. fontIndex indexes both this array and
     * getFontTypeface, so it must stay below this array's length.
     */
    private String[] fontArray;
    /**
     * Index into DefConfig.BANNER_ZOOM_ARRAY and zoomArray, which run in parallel, so one index
     * picks both the multiplier and its label.
     */
    private int zoomIndex;
    private String[] zoomArray;

    // Adapter
    private BannerEditAdapter bannerEditAdapter;
    /**
     * Both history adapters are rebuilt each time their sheet opens, and they stay null if the row
     * had no history at that moment; delHistoryContent checks for null for this reason.
     */
    private HistoryContentAdapter editHistoryContentAdapter;
    private HistoryContentAdapter addressHistoryContentAdapter;

    // UI
    private TextView titleTextView;
    private TextView subTextView;
    private TextView fontTextView;
    private TextView fontSizeTextView;
    /**
     * Sheets are recreated on each open. The EditText and history fields below point into the
     * views of the most recently built sheet, and onClick reads them when that sheet's buttons
     * fire.
     */
    private BottomDialog contentEditDialog;
    private BottomDialog addressDialog;
    private EditText titleEditText;
    private EditText contentEditText;
    private EditText addressEditText;
    private TextView historyEditEmptyTextView;
    private TextView historyAddressEmptyTextView;
    private ListView historyEditListView;
    private ListView historyAddressListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_banner_edit);
        // Loads the saved rows before the adapter is built. Every edit changes entries of this
        // list in place and then passes the list to the adapter's refresh.
        bannerEditList = getBannerData();
        // Both stored indexes default to 0, the first font and the first zoom step.
        fontIndex = app.getPreferenceHandler().getInt("banner_font_index", 0);
        zoomIndex = app.getPreferenceHandler().getInt("banner_zoom_index", 0);
        fontArray = getResources().getStringArray(R.array.font_array);
        // Appends "x" to each multiplier to make the labels shown in the font-size row and its
        // chooser, keeping index i of zoomArray matched to index i of the multipliers.
        zoomArray = new String[DefConfig.BANNER_ZOOM_ARRAY.length];
        for (int i = 0; i < DefConfig.BANNER_ZOOM_ARRAY.length; i++) {
            zoomArray[i] = DefConfig.BANNER_ZOOM_ARRAY[i] + "x";
        }
        findViewById(R.id.banner_edit_back_imgBtn).setOnClickListener(this);
        titleTextView = findViewById(R.id.banner_edit_title_txt);
        subTextView = findViewById(R.id.banner_edit_sub_txt);
        ListView listView = findViewById(R.id.banner_edit_listView);
        findViewById(R.id.banner_edit_font_ll).setOnClickListener(this);
        fontTextView = findViewById(R.id.banner_edit_font_txt);
        findViewById(R.id.banner_edit_font_size_ll).setOnClickListener(this);
        fontSizeTextView = findViewById(R.id.banner_edit_font_size_txt);
        // Must run after the four text views above are assigned, because the preview writes to all
        // of them.
        initPreviewEffect();
        bannerEditAdapter = new BannerEditAdapter(this, bannerEditList);
        listView.setAdapter(bannerEditAdapter);
        // A row tap selects the row and opens its editor through doEditBanner.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doEditBanner(position);
            }

        });
    }

    @Override
    public void onClick(View v) {
        // Handles the page buttons plus the buttons of both bottom sheets, which register this
        // activity as their listener when they are built.
        switch (v.getId()) {
            case R.id.banner_edit_back_imgBtn:
                finish();
                break;
            case R.id.banner_edit_font_ll:
                showFontDialog();
                break;
            case R.id.banner_edit_font_size_ll:
                showFontSizeDialog();
                break;
            case R.id.address_edit_dialog_auto_get_txt:
                // The result arrives in onLocationChanged, which also fills the address field if
                // the sheet is still open.
                startLocation(this);
                break;
            case R.id.address_edit_dialog_cancel_txt:
                if (addressDialog != null && addressDialog.isShowing()) {
                    addressDialog.dismiss();
                }
                // Cancel keeps the row's previous content. cancelRefresh unchecks the row only
                // when it had no content, undoing the check that doEditBanner set when the sheet
                // opened.
                cancelRefresh();
                break;
            case R.id.address_edit_dialog_confirm_txt:
                if (addressDialog != null && addressDialog.isShowing()) {
                    addressDialog.dismiss();
                }
                // An empty address unchecks the row instead of saving empty text, and the previous
                // content stays. A non-empty address, e.g. "A", checks the row, is passed to
                // addContentItem and becomes the row's content.
                String address = addressEditText.getText().toString().trim();
                if (TextUtils.isEmpty(address)) {
                    bannerEditList.get(selectIndex).setCheck(false);
                } else {
                    bannerEditList.get(selectIndex).setCheck(true);
                    bannerEditList.get(selectIndex).addContentItem(address);
                    bannerEditList.get(selectIndex).setContent(address);
                }
                bannerEditAdapter.refresh(bannerEditList);
                saveData();
                break;
            case R.id.content_edit_dialog_cancel_txt:
                if (contentEditDialog != null && contentEditDialog.isShowing()) {
                    contentEditDialog.dismiss();
                }
                cancelRefresh();
                break;
            case R.id.content_edit_dialog_confirm_txt:
                if (contentEditDialog != null && contentEditDialog.isShowing()) {
                    contentEditDialog.dismiss();
                }
                String title = titleEditText.getText().toString().trim();
                String content = contentEditText.getText().toString().trim();
                // The title is stored even when content is empty. Content itself is saved only
                // when non-empty; empty content just unchecks the row.
                bannerEditList.get(selectIndex).setTitle(title);
                if (TextUtils.isEmpty(content)) {
                    bannerEditList.get(selectIndex).setCheck(false);
                } else {
                    bannerEditList.get(selectIndex).setCheck(true);
                    bannerEditList.get(selectIndex).addContentItem(content);
                    bannerEditList.get(selectIndex).setContent(content);
                }
                bannerEditAdapter.refresh(bannerEditList);
                saveData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null result and a non-zero error code both show the same failure toast and leave the
        // rows untouched.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                LogUtil.i("GPP", "--------------------获取位置信息成功-------------------");
                // Location updates every row through refreshBannerLocationData. This path persists
                // with saveBannerData directly, then calls setResult and rebuilds the
                // preview.
                bannerEditList = refreshBannerLocationData(bannerEditList, aMapLocation);
                // The adapter may still be null if a location result arrives before onCreate has
                // built it.
                if (bannerEditAdapter != null) {
                    bannerEditAdapter.refresh(bannerEditList);
                }
                if (addressDialog != null && addressDialog.isShowing() && addressEditText != null) {
                    // The sheet is filled only while it is open, so the text is city and POI name
                    // joined by a bullet, and Confirm then stores it through the normal address
                    // path.
                    String address = aMapLocation.getCity() + "•" + aMapLocation.getPoiName();
                    addressEditText.setText(address);
                    addressEditText.setSelection(address.length());
                }
                setResult(RESULT_OK);
                saveBannerData(bannerEditList);
                initPreviewEffect();
            } else {
                LogUtil.e("GPP", "获取位置信息失败 getErrorCode = " + aMapLocation.getErrorCode());
                showToast(R.string.location_failed);
            }
        } else {
            LogUtil.e("GPP", "获取位置信息失败 aMapLocation == null");
            showToast(R.string.location_failed);
        }
    }

    /**
     * 预览效果
     */
    private void initPreviewEffect() {
        // Collects text only from checked rows. If several rows share an id, the last one in list
        // order wins.
        String title = "";
        String time = "";
        String address = "";
        if (bannerEditList != null && bannerEditList.size() > 0) {
            for (BannerEdit bannerEdit : bannerEditList) {
                if (bannerEdit.isCheck()) {
                    if (bannerEdit.getId() == BannerEditId.TITLE) {
                        title = bannerEdit.getContent();
                    } else if (bannerEdit.getId() == BannerEditId.TIME) {
                        // The time comes from the current clock in the row's stored format, not
                        // from the row's saved content, so the preview always shows the present
                        // moment.
                        time = app.getTimeHandler().getFormat(bannerEdit.getContentFormatIndex(), System.currentTimeMillis());
                    } else if (bannerEdit.getId() == BannerEditId.ADDRESS) {
                        address = bannerEdit.getContent();
                    }
                }
            }
        }
        // With no title, a placeholder string is shown instead.
        if (TextUtils.isEmpty(title)) {
            titleTextView.setText(R.string.banner_empty_hint_1);
        } else {
            titleTextView.setText(title);
        }
        if (TextUtils.isEmpty(time) && TextUtils.isEmpty(address)) {
            subTextView.setVisibility(View.GONE);
        } else {
            subTextView.setVisibility(View.VISIBLE);
            subTextView.setText(address);
            if (!TextUtils.isEmpty(time)) {
                subTextView.setText(address + "\u3000" + time);
            }
        }
        // A null typeface leaves the current typeface on both views unchanged.
        Typeface typeface = getFontTypeface(fontIndex);
        if (typeface != null) {
            titleTextView.setTypeface(typeface);
            subTextView.setTypeface(typeface);
        }
        // Sizes are base dimensions scaled by the chosen multiplier, e.g. a 40px title dimension
        // at zoom 1.5 becomes 60px. The pixel unit keeps the already-converted dimension from
        // being scaled a second time.
        float zoom = DefConfig.BANNER_ZOOM_ARRAY[zoomIndex];
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.banner_title_text_size) * zoom);
        titleTextView.getPaint().setFakeBoldText(true);
        subTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.banner_text_size) * zoom);
        fontTextView.setText(fontArray[fontIndex]);
        fontSizeTextView.setText(zoomArray[zoomIndex]);
    }

    @Override
    public void delHistoryContent(HistoryContentType type, int position) {
        // Returns early if selectIndex no longer points into the row list.
        if(selectIndex >= bannerEditList.size()) {
            return;
        }
        // Removes the entry from the selected row's own history list and refreshes the open
        // sheet's adapter with that list. The empty text replaces the list once it has no entries.
        bannerEditList.get(selectIndex).getContentList().remove(position);
        // Any type other than EDIT is treated as the address sheet.
        if(type == HistoryContentType.EDIT) {
            if (editHistoryContentAdapter != null) {
                List<String> contentList = bannerEditList.get(selectIndex).getContentList();
                editHistoryContentAdapter.refresh(contentList);
                if (historyEditEmptyTextView != null && historyEditListView != null) {
                    if (contentList == null || contentList.size() == 0) {
                        historyEditEmptyTextView.setVisibility(View.VISIBLE);
                        historyEditListView.setVisibility(View.GONE);
                    } else {
                        historyEditEmptyTextView.setVisibility(View.GONE);
                        historyEditListView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (addressHistoryContentAdapter != null) {
                List<String> contentList = bannerEditList.get(selectIndex).getContentList();
                addressHistoryContentAdapter.refresh(contentList);
                if (historyAddressEmptyTextView != null && historyAddressListView != null) {
                    if (contentList == null || contentList.size() == 0) {
                        historyAddressEmptyTextView.setVisibility(View.VISIBLE);
                        historyAddressListView.setVisibility(View.GONE);
                    } else {
                        historyAddressEmptyTextView.setVisibility(View.GONE);
                        historyAddressListView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 开始编辑一条banner文字
     */
    @Override
    public void doEditBanner(int position) {
        // Must be set first, since every dialog callback and cancelRefresh later read selectIndex
        // to find the row.
        selectIndex = position;
        BannerEdit bannerEdit = bannerEditList.get(selectIndex);
        // Rows that are not editable open nothing and are only switched on.
        if(bannerEdit.isEditable()) {
            if (bannerEdit.getId() == BannerEditId.TIME) { // 选择时间格式
                showTimeFormatDialog(bannerEdit.getContentFormatIndex());
            } else if (bannerEdit.getId() == BannerEditId.ADDRESS) { // 地址
                showAddressDialog();
            } else {
                // 显示内容编辑框
                showContentEditDialog();
            }
        }
        // The row is checked and saved before the user confirms anything. A later cancel unchecks
        // it only if it still has no content.
        setBannerEditCheck(true, selectIndex);
    }

    @Override
    public void setBannerEditCheck(boolean check, int position) {
        // Called both from doEditBanner and by the row adapter through BannerEditListener. It
        // toggles one row and persists the change at once.
        bannerEditList.get(position).setCheck(check);
        bannerEditAdapter.refresh(bannerEditList);
        saveData();
    }

    private void saveData() {
        // Every change to the rows ends here. In order, it marks the result OK, writes the list,
        // redraws the preview and hands the list to the event handler.
        setResult(RESULT_OK);
        saveBannerData(bannerEditList);
        initPreviewEffect();
        app.getuMengEventHandler().bannerEditSwitch(bannerEditList);
    }

    // 显示内容编辑框
    private void showContentEditDialog() {
        // A sheet that is still showing is dismissed before a new one replaces the field.
        if (contentEditDialog != null && contentEditDialog.isShowing()) {
            contentEditDialog.dismiss();
        }
        BannerEdit bannerEdit = bannerEditList.get(selectIndex);
        if (bannerEdit != null) {
            contentEditDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
            View contentView = getLayoutInflater().inflate(R.layout.dialog_content_edit_layout, null);
            contentEditDialog.setContentView(contentView);
            // Back and outside taps are disabled, so the sheet closes only through Cancel or
            // Confirm, and those keep the row's check state in step.
            contentEditDialog.setCancelable(false);
            contentEditDialog.setCanceledOnTouchOutside(false);
            contentEditDialog.show();
            contentView.findViewById(R.id.content_edit_dialog_cancel_txt).setOnClickListener(this);
            contentView.findViewById(R.id.content_edit_dialog_confirm_txt).setOnClickListener(this);
            titleEditText = contentView.findViewById(R.id.content_edit_dialog_title_edt);
            contentEditText = contentView.findViewById(R.id.content_edit_dialog_content_edt);
            historyEditEmptyTextView = contentView.findViewById(R.id.content_edit_dialog_history_empty_txt);
            historyEditListView = contentView.findViewById(R.id.content_edit_dialog_history_listView);
            // On touch, the title field is made focusable in touch mode. Returning false lets
            // normal touch handling go on.
            titleEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    titleEditText.setFocusableInTouchMode(true);
                    return false;
                }
            });
            String title = bannerEdit.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleEditText.setText(title);
                // 让标题的光标在文字后面
                titleEditText.setSelection(title.length());
            }
            String content = bannerEdit.getContent();
            if (!TextUtils.isEmpty(content)) {
                contentEditText.setText(content);
                // 让光标在文字后面
                contentEditText.setSelection(content.length());
            }
            // 历史记录
            List<String> contentList = bannerEdit.getContentList();
            // The history list and its listener are set up only when the row already has entries;
            // otherwise the empty text shows.
            if (contentList != null && contentList.size() != 0) {
                historyEditEmptyTextView.setVisibility(View.GONE);
                historyEditListView.setVisibility(View.VISIBLE);
                // The adapter gets the row's own history list, so deletions made through
                // delHistoryContent act on the same list the row keeps.
                editHistoryContentAdapter = new HistoryContentAdapter(this, HistoryContentType.EDIT, contentList);
                historyEditListView.setAdapter(editHistoryContentAdapter);
                historyEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row is looked up again when tapped, and the position is checked
                        // against the current size, because entries may have been deleted since
                        // the sheet opened.
                        BannerEdit bannerEdit = bannerEditList.get(selectIndex);
                        if (bannerEdit != null) {
                            List<String> contentList = bannerEdit.getContentList();
                            if (contentList != null && position < contentList.size()) {
                                String content = contentList.get(position);
                                if(!TextUtils.isEmpty(content)) {
                                    contentEditText.setText(content);
                                    // 让光标在文字后面
                                    contentEditText.setSelection(content.length());
                                }
                            }
                        }
                    }

                });
            } else {
                historyEditEmptyTextView.setVisibility(View.VISIBLE);
                historyEditListView.setVisibility(View.GONE);
            }
        }
    }

    // 选择时间格式
    private void showTimeFormatDialog(final int selectIndex) {
        // The parameter here named selectIndex is the row's current format index, used as the
        // preselected choice. The listener reaches the row index through
        // BannerEditActivity.this.selectIndex. Each option is the current time rendered in one
        // format.
        final String[] timeFormatArray = app.getTimeHandler().getAllFormat(System.currentTimeMillis());
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        // 第二个参数是默认选项
        singleChoiceDialog.setSingleChoiceItems(timeFormatArray, selectIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stores the chosen format index and sets the row's content to the current time in
                // that format, so the saved text reflects the moment of choosing.
                bannerEditList.get(BannerEditActivity.this.selectIndex).setContentFormatIndex(which);
                String timeString = app.getTimeHandler().getFormat(which, System.currentTimeMillis());
                bannerEditList.get(BannerEditActivity.this.selectIndex).setCheck(true);
                bannerEditList.get(BannerEditActivity.this.selectIndex).setContent(timeString);
                bannerEditAdapter.refresh(bannerEditList);
                saveData();
            }

        });
        singleChoiceDialog.create().show();
    }

    private void showAddressDialog() {
        if (addressDialog != null && addressDialog.isShowing()) {
            addressDialog.dismiss();
        }
        BannerEdit bannerEdit = bannerEditList.get(selectIndex);
        if (bannerEdit != null) {
            addressDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
            View contentView = getLayoutInflater().inflate(R.layout.dialog_address_edit_layout, null);
            addressDialog.setContentView(contentView);
            addressDialog.setCancelable(false);
            addressDialog.setCanceledOnTouchOutside(false);
            addressDialog.show();
            contentView.findViewById(R.id.address_edit_dialog_auto_get_txt).setOnClickListener(this);
            contentView.findViewById(R.id.address_edit_dialog_cancel_txt).setOnClickListener(this);
            contentView.findViewById(R.id.address_edit_dialog_confirm_txt).setOnClickListener(this);
            // This is the field that both Confirm and onLocationChanged read, so it is reassigned
            // on every open.
            addressEditText = contentView.findViewById(R.id.address_edit_dialog_content_edt);
            historyAddressEmptyTextView = contentView.findViewById(R.id.address_edit_dialog_history_empty_txt);
            historyAddressListView = contentView.findViewById(R.id.address_edit_dialog_history_listView);
            String content = bannerEdit.getContent();
            if (!TextUtils.isEmpty(content)) {
                addressEditText.setText(content);
                // 让光标在文字后面
                addressEditText.setSelection(content.length());
            }
            // 历史记录
            List<String> contentList = bannerEdit.getContentList();
            if (contentList != null && contentList.size() != 0) {
                historyAddressEmptyTextView.setVisibility(View.GONE);
                historyAddressListView.setVisibility(View.VISIBLE);
                // As with the content sheet, the adapter is given the row's own history list for
                // deletions to act on.
                addressHistoryContentAdapter = new HistoryContentAdapter(this, HistoryContentType.ADDRESS, contentList);
                historyAddressListView.setAdapter(addressHistoryContentAdapter);
                historyAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        BannerEdit bannerEdit = bannerEditList.get(selectIndex);
                        // Tapping a history entry only fills the field. Nothing is saved until
                        // Confirm.
                        String content = bannerEdit.getContentList().get(position);
                        if(!TextUtils.isEmpty(content)) {
                            addressEditText.setText(content);
                            // 让光标在文字后面
                            addressEditText.setSelection(content.length());
                        }
                    }

                });
            } else {
                historyAddressEmptyTextView.setVisibility(View.VISIBLE);
                historyAddressListView.setVisibility(View.GONE);
            }
        }
    }

    // 取消刷新
    private void cancelRefresh() {
        // 如果之前的内容是空，则取消此次选择
        if (TextUtils.isEmpty(bannerEditList.get(selectIndex).getContent())) {
            bannerEditList.get(selectIndex).setCheck(false);
        }
        // Persists again so that an unchecked state replaces the checked state doEditBanner wrote
        // when the sheet opened.
        bannerEditAdapter.refresh(bannerEditList);
        saveData();
    }

    // 选择字体
    private void showFontDialog() {
        // Font choice skips saveData because no row changes. Only the preview is redrawn, and the
        // index is stored under the key onCreate reads.
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        // 第二个参数是默认选项
        singleChoiceDialog.setSingleChoiceItems(fontArray, fontIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                fontIndex = which;
                // Redraws the preview with the new font before the index is persisted.
                initPreviewEffect();
                app.getPreferenceHandler().putValue("banner_font_index", fontIndex);
                app.getuMengEventHandler().bannerStyle(app);
                setResult(RESULT_OK);
            }

        });
        singleChoiceDialog.create().show();
    }

    // 选择缩放
    private void showFontSizeDialog() {
        // Zoom choice also skips saveData. The preview is rescaled at once, and the index is
        // stored under banner_zoom_index for onCreate.
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        // 第二个参数是默认选项
        singleChoiceDialog.setSingleChoiceItems(zoomArray, zoomIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                zoomIndex = which;
                initPreviewEffect();
                app.getPreferenceHandler().putValue("banner_zoom_index", zoomIndex);
                app.getuMengEventHandler().bannerStyle(app);
                // Reports a changed result to the caller even though no row changed, since the
                // banner style did.
                setResult(RESULT_OK);
            }

        });
        singleChoiceDialog.create().show();
    }
}
