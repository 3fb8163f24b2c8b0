/*
 * Lets the user choose which watermark items appear, in what order, with what content and in which
 * style, and shows a live preview rebuilt from watermarkEditList. Taps on list rows go through
 * doEditWatermark, which opens a dialog or picker that fits the item's id. Each confirm or cancel
 * edits the item at the shared selectIndex, refreshes the adapter and, through saveContentData,
 * rebuilds the preview, sets RESULT_OK and persists the list. Location and live-weather callbacks
 * pass their results to refreshWatermarkLocationData and refreshWeatherData and fill any open
 * dialog field, while a sensor broadcast keeps the latest angle. Four popup menus change the
 * background, title mode, transparency and font; each one persists its value and rebuilds the
 * preview.
 */
package com.zalvolio.gongpaipai.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.DefConfig;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.HistoryContentAdapter;
import com.zalvolio.gongpaipai.adapter.WatermarkEditAdapter;
import com.zalvolio.gongpaipai.listener.HistoryContentEditListener;
import com.zalvolio.gongpaipai.model.HistoryContentType;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;
import com.zalvolio.gongpaipai.util.DpSpPxUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.AlignedTextView;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;
import com.zalvolio.gongpaipai.widget.BottomDialog;
import com.zalvolio.gongpaipai.widget.VerticalSeekBar;
import com.zalvolio.gongpaipai.widget.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the click, location, weather and history-delete callbacks itself, so every dialog
 * button, map SDK result and history adapter action comes back into this one instance and works on
 * its shared fields.
 */
public class WatermarkEditActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener, WeatherSearch.OnWeatherSearchListener, HistoryContentEditListener {

    /**
     * Values for mode, read from the "watermark_edit_mode" extra with MODE_SHOOT as the default.
     * In MODE_EDIT the angle row can't be edited, and the time row opens date and time pickers
     * instead of a list of formats.
     */
    public static final int MODE_SHOOT = 0;
    public static final int MODE_EDIT = 1;

    private int mode;
    /**
     * Host for the preview; initPreview empties it and adds watermarkView back on each rebuild.
     */
    private RelativeLayout previewLayout;

    /**
     * Drag-sortable list of items; its row order is the order of watermarkEditList, which is also
     * the order of rows in the preview.
     */
    private DragSortListView listView;

    private WatermarkEditAdapter watermarkEditAdapter;
    /**
     * Working copy of all watermark items. Every edit changes it in place and then hands it to the
     * adapter, to the preview builder and to saveWatermarkData.
     */
    private List<WatermarkEdit> watermarkEditList;

    // 水印 View
    private LinearLayout projectNameLayout;
    /**
     * Content text of the project-name row from the last preview build, or null when that row is
     * unchecked; addWatermarkTitleViewStyle restyles it as a colored header.
     */
    private TextView projectNameContentTextView;
    /**
     * Vertical container for all preview rows. It is created once in initWatermarkView and
     * refilled by every initPreview, so initWatermarkView must run first.
     */
    private LinearLayout watermarkView;

    //风格切换
    private LinearLayout styleColorLayout;
    /**
     * Labels showing the current style choice. The color label is tinted with the chosen
     * background color; the others show the title mode name, the transparency percent and the font
     * name.
     */
    private TextView styleColorTextView;
    private LinearLayout styleTitleLayout;
    private TextView styleTitleTextView;
    private LinearLayout styleAlphaLayout;
    private TextView styleAlphaTextView;
    private LinearLayout styleFontLayout;
    private TextView styleFontTextView;
    /**
     * Popups are created once in initStyle and reused; onClick and each popup's own handler use
     * these fields without a null check.
     */
    private ColorMenuPopupWindow colorMenuPopupWindow;
    private TitleAlignMenuPopupWindow titleAlignMenuPopupWindow;
    private AlphaMenuPopupWindow alphaMenuPopupWindow;
    private FontMenuPopupWindow fontMenuPopupWindow;

    /**
     * Rows added in the last initPreview, in display order; setAllWatermarkLayoutPadding uses each
     * row's position to choose its paddings.
     */
    private List<LinearLayout> watermarkLayoutList;
    /**
     * Index into watermarkEditList of the item being edited. Dialog buttons, history callbacks and
     * format choices all act on this index, so it must be set before any of those dialogs opens,
     * as doEditWatermark does.
     */
    private int selectIndex;
    /**
     * Time text picked in MODE_EDIT through the date and time pickers. Once set, setResultOk puts
     * it into the result intent on every later save.
     */
    private String selectTimeStr;

    /**
     * Date chosen in the date picker, kept until the time picker confirms; the month is
     * zero-based, as DatePicker returns it and Calendar.set expects it.
     */
    private int selectYear, selectMonth, selectDayOfMonth;

    /**
     * Last live weather result, set only by a successful query.
     */
    private LocalWeatherLive localWeatherLive;

    // 位置
    private AMapLocation aMapLocation;
    /**
     * Coordinates listed in the lat/lon format dialog. They are held in fields so that the choice
     * callback formats the same values the list showed.
     */
    private double lat, lon;

    // 方向
    private float angle = 0.0f;

    /**
     * Display names indexed by watermarkTitleAlignIndex and watermarkFontIndex; initStyle loads
     * them before building the popups whose handlers read them.
     */
    private String[] titleArray;
    private String[] fontArray;

    /**
     * Dialog views are looked up again each time a dialog is shown, so these fields point at the
     * views of the most recently opened dialog of each kind.
     */
    private EditText titleEditText;
    private EditText contentEditText;
    private TextView historyEditEmptyTextView;
    private ListView historyEditListView;
    private HistoryContentAdapter editHistoryContentAdapter;

    private EditText addressEditText;
    private TextView historyAddressEmptyTextView;
    private ListView historyAddressListView;
    private HistoryContentAdapter addressHistoryContentAdapter;

    private EditText weatherEditText;
    private TextView historyWeatherEmptyTextView;
    private ListView historyWeatherListView;
    private HistoryContentAdapter weatherHistoryContentAdapter;

    /**
     * Each dialog is rebuilt on every open, and an old one that is still showing is dismissed
     * first.
     */
    private BottomDialog contentEditDialog;
    private BottomDialog addressDialog;
    private BottomDialog weatherDialog;

    /**
     * True after initPreview when at least one item is checked; false makes the preview show an
     * empty hint instead.
     */
    private boolean isShowWatermark;

    /**
     * Keeps only the latest X angle from the sensor broadcast, falling back to 0 when the extra is
     * missing. The value is read only when the angle row is tapped; the receiver is registered
     * between onResume and onPause.
     */
    private BroadcastReceiver sensorBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.zalvolio.gongpaipai.service.SensorService.ACTION_SENSOR".equals(intent.getAction())) {
                angle = intent.getFloatExtra("com.zalvolio.gongpaipai.service.SensorService.EXTRA_ANGLE_X", 0.0f);
            }
        }
    };

    /**
     * Reads the mode and the item list before any view setup, because the init steps below all
     * read watermarkEditList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_watermark_edit);

        mode = getIntent().getIntExtra("watermark_edit_mode", MODE_SHOOT);
        watermarkEditList = getWatermarkData();

        findViewById(R.id.watermark_edit_back_imgBtn).setOnClickListener(this);
        findViewById(R.id.watermark_edit_reset_txt).setOnClickListener(this);
        previewLayout = findViewById(R.id.watermark_edit_preview_rl);
        listView = findViewById(R.id.watermark_edit_listView);

        styleColorLayout = findViewById(R.id.watermark_edit_color_ll);
        styleColorLayout.setOnClickListener(this);
        styleColorTextView = findViewById(R.id.watermark_edit_color_txt);
        styleTitleLayout = findViewById(R.id.watermark_edit_title_ll);
        styleTitleLayout.setOnClickListener(this);
        styleTitleTextView = findViewById(R.id.watermark_edit_title_txt);
        styleAlphaLayout = findViewById(R.id.watermark_edit_alpha_ll);
        styleAlphaLayout.setOnClickListener(this);
        styleAlphaTextView = findViewById(R.id.watermark_edit_alpha_txt);
        styleFontLayout = findViewById(R.id.watermark_edit_font_ll);
        styleFontLayout.setOnClickListener(this);
        styleFontTextView = findViewById(R.id.watermark_edit_font_txt);

        // Order matters here. initWatermarkView must run before initPreview, which clears
        // watermarkView. initContent needs the list loaded above. initStyle loads titleArray and
        // fontArray before it builds the popups that use them.
        initWatermarkSPValue();
        initWatermarkView();
        initPreview();
        initContent();
        initStyle();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so angle updates arrive only while the screen is
        // in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvolio.gongpaipai.service.SensorService.ACTION_SENSOR");
        registerReceiver(sensorBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // that case is ignored so onPause can't crash.
        try {
            unregisterReceiver(sensorBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {

        }
    }

    /**
     * 编辑内容
     * @param index index
     */
    public void doEditWatermark(int index) {
        // Dispatches on the tapped item's id. Items edited in a dialog are checked right away at
        // the end of this method; the dialog's cancel path later unchecks them through
        // cancelRefresh if they still have no content, and the confirm paths set the final state.
        selectIndex = index;
        WatermarkEdit watermarkEdit = watermarkEditList.get(selectIndex);
        // In MODE_EDIT the angle row is left untouched, with no content update and no change to
        // its check.
        if (mode == MODE_EDIT && watermarkEdit.getId() == WatermarkEditId.ANGLE) {
            return;
        }
        if (watermarkEdit.isEditable()) {
            if (watermarkEdit.getId() == WatermarkEditId.TIME) {
                if (mode == MODE_EDIT) {
                    showDatePicker();
                } else {
                    // Shoot mode only chooses a format; the shown time is formatted from the
                    // current clock, with the item's current format preselected.
                    showTimeFormatDialog(watermarkEdit.getContentFormatIndex());
                }
            } else if (watermarkEdit.getId() == WatermarkEditId.ADDRESS) {
                showAddressDialog();
            } else if (watermarkEdit.getId() == WatermarkEditId.WEATHER) {
                showWeatherDialog();
            } else if (watermarkEdit.getId() == WatermarkEditId.LAT_LON) {
                // Starts a location request if no fix has arrived yet, but the format dialog opens
                // at once with stored or fixed coordinates and does not wait for the fix.
                if (aMapLocation == null) {
                    startLocation(this);
                }
                showLatLonFormatDialog(watermarkEdit.getContentFormatIndex());
            } else {
                showContentEditDialog();
            }
        } else {
            if (watermarkEdit.getId() == WatermarkEditId.ANGLE) {
                // A non-editable angle row takes the current sensor angle as its content,
                // formatted by the app's angle handler.
                watermarkEditList.get(selectIndex).setContent(app.getAngleHandler().getAngleStr(angle));

                watermarkEditAdapter.refresh(watermarkEditList);
            }
        }
        // Runs on every path that didn't return early, non-editable rows included, and saves
        // through saveContentData.
        setWatermarkEditCheck(true, selectIndex);
    }

    /**
     * Sets the check flag, refreshes the list and saves, which also rebuilds the preview.
     */
    public void setWatermarkEditCheck(boolean isCheck, int selectIndex) {
        watermarkEditList.get(selectIndex).setCheck(isCheck);
        watermarkEditAdapter.refresh(watermarkEditList);
        saveContentData();
    }

    private void saveContentData() {
        // Common commit step: rebuild the preview from the list, set RESULT_OK so the caller knows
        // something changed, persist the list, then pass the list's on/off states to the event
        // handler.
        initPreview();
        setResultOk();
        saveWatermarkData(watermarkEditList);

        app.getuMengEventHandler().watermarkEditSwitch(watermarkEditList);
    }

    @Override
    public void onClick(View view) {
        // Handles both the screen's buttons and the buttons of the bottom dialogs, which register
        // this activity as their listener when they are shown.
        switch (view.getId()) {
            // 关闭
            case R.id.watermark_edit_back_imgBtn:
                finish();
                break;
            // 颜色选择
            case R.id.watermark_edit_color_ll:
                // The negative y offset moves each popup above its anchor: the anchor's height
                // plus a fixed dp amount for each menu.
                colorMenuPopupWindow.showAsDropDown(styleColorLayout, 0, -styleColorLayout.getHeight() - DpSpPxUtil.dp2px(149));
                break;
            case R.id.watermark_edit_title_ll:
                titleAlignMenuPopupWindow.showAsDropDown(styleTitleLayout, 0, -styleTitleLayout.getHeight() - DpSpPxUtil.dp2px(74));
                break;
            case R.id.watermark_edit_alpha_ll:
                alphaMenuPopupWindow.showAsDropDown(styleAlphaLayout, 0, -styleAlphaLayout.getHeight() - DpSpPxUtil.dp2px(160));
                break;
            case R.id.watermark_edit_font_ll:
                fontMenuPopupWindow.showAsDropDown(styleFontLayout, 0, -styleFontLayout.getHeight() - DpSpPxUtil.dp2px(186));
                break;
            // Cancel closes the dialog, then cancelRefresh undoes the early check from
            // doEditWatermark if the item is still empty.
            case R.id.content_edit_dialog_cancel_txt:
                //dismiss dialog
                if (contentEditDialog != null && contentEditDialog.isShowing()) {
                    contentEditDialog.dismiss();
                }
                //reset selected status
                cancelRefresh();
                break;
            case R.id.content_edit_dialog_confirm_txt:
                //dismiss dialog
                if (contentEditDialog != null && contentEditDialog.isShowing()) {
                    contentEditDialog.dismiss();
                }
                //refresh selected status
                String editTitle = titleEditText.getText().toString().trim();
                String editContent = contentEditText.getText().toString().trim();
                watermarkEditList.get(selectIndex).setTitle(editTitle);
                if (TextUtils.isEmpty(editContent)) {
                    watermarkEditList.get(selectIndex).setCheck(false);
                } else {
                    watermarkEditList.get(selectIndex).setCheck(true);
                    watermarkEditList.get(selectIndex).addContentItem(editContent);
                    watermarkEditList.get(selectIndex).setContent(editContent);
                }
                watermarkEditAdapter.refresh(watermarkEditList);
                saveContentData();
                //project name save
                if (watermarkEditList.get(selectIndex).getId() == WatermarkEditId.PROJECT_NAME) {
                    app.saveProjectName(editContent);
                }
                break;
            case R.id.address_edit_dialog_cancel_txt:
                //dismiss dialog
                if (addressDialog != null && addressDialog.isShowing()) {
                    addressDialog.dismiss();
                }
                //reset selected status
                cancelRefresh();
                break;
            case R.id.address_edit_dialog_auto_get_txt:
                //location
                startLocation(this);
                break;
            case R.id.address_edit_dialog_confirm_txt:
                //dismiss dialog
                if (addressDialog != null && addressDialog.isShowing()) {
                    addressDialog.dismiss();
                }
                //refresh selected status
                String addressContent = addressEditText.getText().toString().trim();
                // Same commit rule as the content dialog: empty text unchecks the row, and
                // non-empty text checks it, adds it to history and makes it the content.
                if (TextUtils.isEmpty(addressContent)) {
                    watermarkEditList.get(selectIndex).setCheck(false);
                } else {
                    watermarkEditList.get(selectIndex).setCheck(true);
                    watermarkEditList.get(selectIndex).addContentItem(addressContent);
                    watermarkEditList.get(selectIndex).setContent(addressContent);
                }
                watermarkEditAdapter.refresh(watermarkEditList);
                saveContentData();
                break;
            case R.id.weather_edit_dialog_cancel_txt:
                //dismiss dialog
                if (weatherDialog != null && weatherDialog.isShowing()) {
                    weatherDialog.dismiss();
                }
                //reset selected status
                cancelRefresh();
                break;
            case R.id.weather_edit_dialog_auto_get_txt:
                // The city comes from the last location fix if there is one, otherwise from the
                // "city" preference, otherwise from a fixed default name; the result arrives in
                // onWeatherLiveSearched.
                String city = app.getPreferenceHandler().getString("city", "上海市");
                startWeatherSearchQuery(aMapLocation != null ? aMapLocation.getCity() : city, this);
                break;
            case R.id.weather_edit_dialog_confirm_txt:
                //dismiss dialog
                if (weatherDialog != null && weatherDialog.isShowing()) {
                    weatherDialog.dismiss();
                }
                // The weather confirm follows the same empty/non-empty rule as the other dialogs.
                String weatherStr = weatherEditText.getText().toString().trim();
                if (TextUtils.isEmpty(weatherStr)) {
                    watermarkEditList.get(selectIndex).setCheck(false);
                } else {
                    watermarkEditList.get(selectIndex).setCheck(true);
                    watermarkEditList.get(selectIndex).addContentItem(weatherStr);
                    watermarkEditList.get(selectIndex).setContent(weatherStr);
                }
                watermarkEditAdapter.refresh(watermarkEditList);
                saveContentData();
                break;
            // 水印内容重置
            case R.id.watermark_edit_reset_txt:
                // Reset asks for confirmation first; the negative button has no listener, so only
                // the positive button changes anything.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.reset);
                alertDialog.setMessage(R.string.reset_watermark_hint);
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Snapshot taken before the stored list is removed: each item that has
                        // content or history, keyed by its id.
                        Map<WatermarkEditId, WatermarkEdit> reserveMap = reservedWatermarkEditDate();

                        // The stored "watermark_data" entry is removed before getWatermarkData
                        // reloads the list. The snapshot then restores check, content, history and
                        // format index for each reserved id, but not titles.
                        app.getPreferenceHandler().removeItem("watermark_data");
                        watermarkEditList = WatermarkEditActivity.this.returnWatermarkEditData(getWatermarkData(), reserveMap);

                        if (watermarkEditAdapter != null) {
                            watermarkEditAdapter.refresh(watermarkEditList);
                        }

                        // 重置后处理
                        saveContentData();
                        // 重置后重新定位
                        startLocation(WatermarkEditActivity.this);
                    }
                });
                alertDialog.create().show();
                break;
            default:
                break;
        }
    }

    // 高德位置定位回调
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only an error code of 0 counts as success. A null result or any other code keeps the
        // previous fix and shows a failure toast.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                this.aMapLocation = aMapLocation;

                LogUtil.i("GPP", "--------------------获取位置信息成功-------------------");

                // The fix is merged into the item list, shown in the list and saved, but the
                // preview isn't rebuilt here; it changes on the next initPreview.
                watermarkEditList = refreshWatermarkLocationData(watermarkEditList, aMapLocation, true);
                if (watermarkEditAdapter != null) {
                    watermarkEditAdapter.refresh(watermarkEditList);
                }

                if (addressDialog != null && addressDialog.isShowing() && addressEditText != null) {
                    // The address is the city, a dot separator, then the POI name, so city "A" and
                    // POI "B" give "A•B". The cursor goes to the end.
                    String content = aMapLocation.getCity() + "•" + aMapLocation.getPoiName();
                    addressEditText.setText(content);
                    addressEditText.setSelection(content.length());
                }

                saveWatermarkData(watermarkEditList);
            } else {
                //定位错误
                LogUtil.e("GPP", "获取位置信息失败 getErrorCode = " + aMapLocation.getErrorCode());
                showToast(R.string.location_failed);
            }
        } else {
            LogUtil.e("GPP", "获取位置信息失败 aMapLocation == null");
            showToast(R.string.location_failed);
        }
    }

    /**
     * Forecast results are ignored; only live weather is used.
     */
    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int i) {

    }

    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int code) {
        // 1000 表示查询成功
        if (code == 1000) {
            if (weatherLiveResult != null && weatherLiveResult.getLiveResult() != null) {
                LogUtil.i("GPP", "--------------------获取天气信息成功-------------------");

                // Kept so the same result can fill both the item list and the open dialog.
                localWeatherLive = weatherLiveResult.getLiveResult();

                watermarkEditList = refreshWeatherData(watermarkEditList, localWeatherLive);
                if (watermarkEditAdapter != null) {
                    watermarkEditAdapter.refresh(watermarkEditList);
                }

                //refresh edit text
                if (weatherDialog != null && weatherDialog.isShowing() && weatherDialog != null) {
                    // Text is the weather, a space, the temperature with a degree sign and a
                    // space, the wind direction plus the wind word, a space, then the wind power
                    // plus the level word.
                    String weather = localWeatherLive.getWeather() + " " + localWeatherLive.getTemperature() + "° " + localWeatherLive.getWindDirection() + getString(R.string.wind) + " " + localWeatherLive.getWindPower() + getString(R.string.level);
                    weatherEditText.setText(weather);
                    weatherEditText.setSelection(weather.length());
                }

                saveWatermarkData(watermarkEditList);
            } else {
                LogUtil.e("GPP", "获取天气信息失败 localWeatherLiveResult = null");
                showToast(R.string.weather_failed);
            }
        } else {
            LogUtil.e("GPP", "获取天气信息失败 code = " + code);
            showToast(R.string.weather_failed);
        }
    }

    /**
     * Called by a history adapter's delete action. It removes the entry at index from the selected
     * item's history in place, refreshes the adapter of the matching dialog type, and shows the
     * empty hint instead of the list once nothing is left.
     */
    @Override
    public void delHistoryContent(HistoryContentType historyContentTypeEnum, int index) {
        // Returns without change when selectIndex no longer fits the list.
        if (selectIndex >= watermarkEditList.size()) {
            return;
        }
        watermarkEditList.get(selectIndex).getContentList().remove(index);
        if (historyContentTypeEnum == HistoryContentType.ADDRESS) {
            if (addressHistoryContentAdapter != null) {
                List<String> contentList = watermarkEditList.get(selectIndex).getContentList();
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
        } else if (historyContentTypeEnum == HistoryContentType.WEATHER) {
            if (weatherHistoryContentAdapter != null) {
                List<String> contentList = watermarkEditList.get(selectIndex).getContentList();
                weatherHistoryContentAdapter.refresh(contentList);

                if (historyWeatherEmptyTextView != null && historyWeatherListView != null) {
                    if (contentList == null || contentList.size() == 0) {
                        historyWeatherEmptyTextView.setVisibility(View.VISIBLE);
                        historyWeatherListView.setVisibility(View.GONE);
                    } else {
                        historyWeatherEmptyTextView.setVisibility(View.GONE);
                        historyWeatherListView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (editHistoryContentAdapter != null) {
                List<String> contentList = watermarkEditList.get(selectIndex).getContentList();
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
        }
    }

    /**
     * 初始化 Watermark View
     */
    private void initWatermarkView() {
        // Rows stack vertically from the left; initPreview sets the background on each build.
        watermarkView = new LinearLayout(this);
        watermarkView.setOrientation(LinearLayout.VERTICAL);
        watermarkView.setGravity(Gravity.LEFT);
    }

    /**
     * 初始化 Preview
     */
    private void initPreview() {
        // Clears the project-name views from the last build, so the header styling below applies
        // only when that row is checked in this build.
        projectNameLayout = null;
        projectNameContentTextView = null;
        watermarkView.removeAllViews();
        previewLayout.removeAllViews();

        // Every size below is scaled by the zoom factor that watermarkZoomIndex selects.
        float zoomFloat = DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex];
        int previewWidth = Float.valueOf(getResources().getDimensionPixelSize(R.dimen.watermark_width) * zoomFloat).intValue();

        // title 控件根据中文字长度来设置其宽度
        int titleMaxLength = getWatermarkTitleMaxLength(watermarkBgIndex, watermarkEditList);
        // In title mode 0 the title column has a fixed width so the colons line up: one scaled
        // character width times the longest title length. A 20 px character at zoom 1.5 gives 30
        // px, and four characters give 120 px. Any other mode wraps the title instead.
        int titleWidth = Float.valueOf(getResources().getDimensionPixelSize(R.dimen.watermark_word_width) * zoomFloat).intValue() * titleMaxLength;
        if (watermarkTitleAlignIndex != 0) {
            titleWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(previewWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Reset before the loop; it ends true only if some item is checked.
        isShowWatermark = false;
        if (watermarkEditList != null && watermarkEditList.size() > 0) {
            watermarkLayoutList = new ArrayList<>();

            float textSize;
            textSize = getResources().getDimensionPixelSize(R.dimen.watermark_text_size) * zoomFloat;

            AlignedTextView titleTextView;
            TextView contentTextView;
            // Builds one row per checked item, in list order; unchecked items add no row.
            for (WatermarkEdit edit : watermarkEditList) {
                if (edit.isCheck()) {
                    isShowWatermark = true;
                    if (edit.getId() == WatermarkEditId.PROJECT_NAME) {
                        projectNameLayout = newWatermarkLayout();

                        // 无背景或白色背景时显示标题
                        if (watermarkBgIndex == 0 || watermarkBgIndex == 1) {
                            // Title mode 1 shows an icon chosen by item id; any other mode shows
                            // the title text followed by a colon.
                            if (watermarkTitleAlignIndex == 1) {
                                projectNameLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSize, zoomFloat, edit.getId()));
                            } else {
                                titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSize, watermarkTitleAlignIndex);
                                // Titles and contents pass through StringUtil.toDBC before
                                // display.
                                titleTextView.setText(StringUtil.toDBC(edit.getTitle()));
                                projectNameLayout.addView(titleTextView, new LinearLayout.LayoutParams(titleWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

                                projectNameLayout.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSize));
                            }
                        }

                        projectNameContentTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                        projectNameContentTextView.setText(StringUtil.toDBC(edit.getContent()));
                        projectNameLayout.addView(projectNameContentTextView);

                        watermarkView.addView(projectNameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(projectNameLayout);
                    } else {
                        LinearLayout layout = newWatermarkLayout();

                        // Same icon-or-title rule as the project-name row, but here it applies
                        // with every background.
                        if (watermarkTitleAlignIndex == 1) {
                            layout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSize, zoomFloat, edit.getId()));
                        } else {
                            titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSize, watermarkTitleAlignIndex);
                            titleTextView.setText(StringUtil.toDBC(edit.getTitle()));
                            layout.addView(titleTextView, new LinearLayout.LayoutParams(titleWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

                            layout.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSize));
                        }

                        contentTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                        contentTextView.setText(StringUtil.toDBC(edit.getContent()));
                        layout.addView(contentTextView);

                        watermarkView.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(layout);
                    }
                }
            }
        }

        // Background 1 is white with plain padding. 2 and 3 are white and, when the project-name
        // row exists, give it a blue or orange header. Any other index is transparent.
        if (isShowWatermark) {
            if (watermarkBgIndex == 1) {
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                setAllWatermarkLayoutPadding(false);
            } else if (watermarkBgIndex == 2) {
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                if (projectNameLayout == null) {
                    setAllWatermarkLayoutPadding(false);
                } else {
                    setAllWatermarkLayoutPadding(true);
                    addWatermarkTitleViewStyle(R.drawable.watermark_title_bg_blue);
                }
            } else if (watermarkBgIndex == 3) {
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                if (projectNameLayout == null) {
                    setAllWatermarkLayoutPadding(false);
                } else {
                    setAllWatermarkLayoutPadding(true);
                    addWatermarkTitleViewStyle(R.drawable.watermark_title_bg_orange);
                }
            } else {
                watermarkView.setBackgroundColor(Color.TRANSPARENT);
                setAllWatermarkLayoutPadding(false);
            }
            // watermarkAlphaValue is a transparency percent worked out with integer math. For 40:
            // 40*255/100 = 102, so alpha is 255-102 = 153. 0 keeps the background opaque and 100
            // makes it fully transparent.
            watermarkView.getBackground().setAlpha(255 - Double.valueOf(watermarkAlphaValue * 255 / 100).intValue());
        } else {
            // With nothing checked, the preview shows a white hint text on a transparent
            // background instead.
            watermarkView.setBackgroundColor(Color.TRANSPARENT);
            TextView emptyTextView = new TextView(this);
            emptyTextView.setText(R.string.watermark_empty_hint);
            emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.value_text_size));
            emptyTextView.setTextColor(Color.WHITE);
            watermarkView.addView(emptyTextView);
        }
        previewLayout.addView(watermarkView, previewLayoutParams);
    }

    /**
     * A single row gets equal padding on all sides. With several rows only the last one gets
     * bottom padding. Without a project name the first row gets the full top padding and the rest
     * the smaller one; with a project name every row gets the smaller top, since
     * addWatermarkTitleViewStyle replaces the header's padding afterwards.
     */
    private void setAllWatermarkLayoutPadding(boolean isHasProjectName) {
        int padding = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding);
        int topPadding = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding_top);
        if (watermarkLayoutList != null && watermarkLayoutList.size() > 0) {
            if (watermarkLayoutList.size() == 1) {
                watermarkLayoutList.get(0).setPadding(padding, padding, padding, padding);
            } else {
                for (int a = 0; a < watermarkLayoutList.size(); a++) {
                    LinearLayout layout = watermarkLayoutList.get(a);
                    if (isHasProjectName) {
                        if (a == 1 && a != watermarkLayoutList.size() - 1) {
                            layout.setPadding(padding, topPadding, padding, 0);
                        } else {
                            if (a == watermarkLayoutList.size() - 1) {
                                layout.setPadding(padding, topPadding, padding, padding);
                            } else {
                                layout.setPadding(padding, topPadding, padding, 0);
                            }
                        }
                    } else {
                        // Three rows without a project name: row 0 is (p, p, p, 0), row 1 is (p,
                        // top, p, 0) and row 2 is (p, top, p, p), where p is the side padding and
                        // top is the smaller top padding.
                        if (a == 0) {
                            layout.setPadding(padding, padding, padding, 0);
                        } else {
                            if (a == watermarkLayoutList.size() - 1) {
                                layout.setPadding(padding, topPadding, padding, padding);
                            } else {
                                layout.setPadding(padding, topPadding, padding, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run after setAllWatermarkLayoutPadding so that its own padding, full on three sides and
     * half at the bottom, is the one that stays on the header row.
     */
    private void addWatermarkTitleViewStyle(int bgResId) {
        projectNameLayout.setBackgroundResource(bgResId);
        // In this class it is called only with backgrounds 2 and 3, so the header is centered.
        if (watermarkBgIndex == 2 || watermarkBgIndex == 3) {
            projectNameLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            projectNameLayout.setGravity(Gravity.LEFT);
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding);
        projectNameLayout.setPadding(padding, padding, padding, padding / 2);
        // Uses the same transparency formula as the whole watermark background.
        projectNameLayout.getBackground().setAlpha(255 - Double.valueOf(watermarkAlphaValue * 255 / 100).intValue());
        if (projectNameContentTextView != null) {
            projectNameContentTextView.setTextColor(Color.WHITE);
            // Enlarges the content by 3% and fakes bold. initPreview creates a new text view on
            // each rebuild, so the scaling doesn't add up across rebuilds.
            projectNameContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, projectNameContentTextView.getTextSize() * 1.03f);
            projectNameContentTextView.getPaint().setFakeBoldText(true);
        }
    }

    private void initContent() {
        watermarkEditAdapter = new WatermarkEditAdapter(this, mode, watermarkEditList);
        listView.setAdapter(watermarkEditAdapter);
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Row 0 is pinned: drags that start or end at index 0 are ignored. A move from 3
                // to 1 removes the item at 3 and inserts it at 1, shifting the old rows 1 and 2
                // down by one.
                if (from != to) {
                    if (from == 0 || to == 0) {
                        return;
                    }
                    WatermarkEdit item = watermarkEditList.get(from);
                    watermarkEditList.remove(from);
                    watermarkEditList.add(to, item);

                    if (watermarkEditAdapter != null) {
                        watermarkEditAdapter.refresh(watermarkEditList);
                    }

                    saveContentData();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                doEditWatermark(index);
            }
        });

        // The hint about reordering rows is shown on each creation of the screen.
        showToast(R.string.watermark_order_hint);
    }

    /**
     * Called after every change so the caller gets RESULT_OK; once a custom time has been picked,
     * it is sent along as "watermark_edit_time".
     */
    private void setResultOk() {
        if (TextUtils.isEmpty(selectTimeStr)) {
            this.setResult(RESULT_OK);
        } else {
            Intent intent = new Intent();
            intent.putExtra("watermark_edit_time", selectTimeStr);
            this.setResult(RESULT_OK, intent);
        }
    }

    /**
     * Tints the color label for indexes 0 to 3; any other index leaves its default color.
     */
    private void initStyle() {
        if (watermarkBgIndex == 0) {
            styleColorTextView.setTextColor(Color.BLACK);
        } else if (watermarkBgIndex == 1) {
            styleColorTextView.setTextColor(ActivityCompat.getColor(this, R.color.watermark_bg_white));
        } else if (watermarkBgIndex == 2) {
            styleColorTextView.setTextColor(ActivityCompat.getColor(this, R.color.watermark_bg_blue));
        } else if (watermarkBgIndex == 3) {
            styleColorTextView.setTextColor(ActivityCompat.getColor(this, R.color.watermark_bg_orange));
        }

        // Loaded here, before the popups below are built, because the title and font popups and
        // their handlers index these arrays.
        titleArray = getResources().getStringArray(R.array.title_array);
        styleTitleTextView.setText(titleArray[watermarkTitleAlignIndex]);

        styleAlphaTextView.setText(watermarkAlphaValue + "%");

        fontArray = getResources().getStringArray(R.array.font_array);
        styleFontTextView.setText(fontArray[watermarkFontIndex]);

        colorMenuPopupWindow = new ColorMenuPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleAlignMenuPopupWindow = new TitleAlignMenuPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alphaMenuPopupWindow = new AlphaMenuPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fontMenuPopupWindow = new FontMenuPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Its four choices map to background indexes 0 to 3. A pick dismisses the popup, tints the
     * label, persists "watermark_bg_index" and rebuilds the preview.
     */
    private class ColorMenuPopupWindow extends BasePopupWindow implements View.OnClickListener {

        private TextView color1TextView, color2TextView, color3TextView, color4TextView;

        public ColorMenuPopupWindow(Context context, int width, int height) {
            super(LayoutInflater.from(context).inflate(R.layout.watermark_style_color_layout, null), width, height);
        }

        @Override
        public void initViews() {
            color1TextView = (TextView) findViewById(R.id.watermark_style_color_1_txt);
            color2TextView = (TextView) findViewById(R.id.watermark_style_color_2_txt);
            color3TextView = (TextView) findViewById(R.id.watermark_style_color_3_txt);
            color4TextView = (TextView) findViewById(R.id.watermark_style_color_4_txt);
        }

        @Override
        public void initEvents() {
            color1TextView.setOnClickListener(this);
            color2TextView.setOnClickListener(this);
            color3TextView.setOnClickListener(this);
            color4TextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Dismisses through the outer field, which holds this same popup.
            colorMenuPopupWindow.dismiss();

            switch (view.getId()) {
                case R.id.watermark_style_color_1_txt:
                    watermarkBgIndex = 0;
                    styleColorTextView.setTextColor(Color.BLACK);
                    break;
                case R.id.watermark_style_color_2_txt:
                    watermarkBgIndex = 1;
                    styleColorTextView.setTextColor(ActivityCompat.getColor(WatermarkEditActivity.this, R.color.watermark_bg_white));
                    break;
                case R.id.watermark_style_color_3_txt:
                    watermarkBgIndex = 2;
                    styleColorTextView.setTextColor(ActivityCompat.getColor(WatermarkEditActivity.this, R.color.watermark_bg_blue));
                    break;
                case R.id.watermark_style_color_4_txt:
                    watermarkBgIndex = 3;
                    styleColorTextView.setTextColor(ActivityCompat.getColor(WatermarkEditActivity.this, R.color.watermark_bg_orange));
                    break;
                default:
                    break;
            }

            // The default case still saves and rebuilds, using the unchanged index.
            app.getPreferenceHandler().putValue("watermark_bg_index", watermarkBgIndex);
            initPreview();

            app.getuMengEventHandler().watermarkStyle(app);

            // Style changes report RESULT_OK even though the item list isn't saved here.
            setResultOk();
        }

    }

    /**
     * Its two choices are index 0, text titles, and 1, icons, which match initPreview's branches.
     */
    private class TitleAlignMenuPopupWindow extends BasePopupWindow implements View.OnClickListener {

        private TextView title1TextView, title2TextView;

        public TitleAlignMenuPopupWindow(Context context, int width, int height) {
            super(LayoutInflater.from(context).inflate(R.layout.watermark_style_title_layout, null), width, height);
        }

        @Override
        public void initViews() {
            title1TextView = (TextView) findViewById(R.id.watermark_style_title_1_txt);
            title2TextView = (TextView) findViewById(R.id.watermark_style_title_2_txt);
        }

        @Override
        public void initEvents() {
            title1TextView.setOnClickListener(this);
            title2TextView.setOnClickListener(this);

            // Labels come from titleArray, which initStyle loads before this popup is built.
            title1TextView.setText(titleArray[0]);
            title2TextView.setText(titleArray[1]);
        }

        @Override
        public void onClick(View view) {
            titleAlignMenuPopupWindow.dismiss();

            switch (view.getId()) {
                case R.id.watermark_style_title_1_txt:
                    watermarkTitleAlignIndex = 0;
                    break;
                case R.id.watermark_style_title_2_txt:
                    watermarkTitleAlignIndex = 1;
                    break;
                default:
                    break;
            }

            styleTitleTextView.setText(titleArray[watermarkTitleAlignIndex]);
            app.getPreferenceHandler().putValue("watermark_title_align_index", watermarkTitleAlignIndex);
            initPreview();

            app.getuMengEventHandler().watermarkStyle(app);

            setResultOk();
        }

    }

    /**
     * Shows a vertical seek bar for the transparency percent. Dragging only updates the label; the
     * value is stored, persisted and applied to the preview when the touch ends.
     */
    private class AlphaMenuPopupWindow extends BasePopupWindow {

        private VerticalSeekBar seekBar;

        public AlphaMenuPopupWindow(Context context, int width, int height) {
            super(LayoutInflater.from(context).inflate(R.layout.watermark_style_alpha_layout, null), width, height);
        }

        @Override
        public void initViews() {
            seekBar = (VerticalSeekBar) findViewById(R.id.watermark_style_alpha_seekBar);
        }

        @Override
        public void initEvents() {
            seekBar.setProgress(watermarkAlphaValue);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    styleAlphaTextView.setText(progress + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    watermarkAlphaValue = seekBar.getProgress();

                    app.getPreferenceHandler().putValue("watermark_alpha_value", watermarkAlphaValue);
                    initPreview();

                    app.getuMengEventHandler().watermarkStyle(app);

                    setResultOk();
                }
            });
        }

        /**
         * Re-syncs the bar with the current value each time the popup opens, so it matches the
         * value even after a drag that didn't change it.
         */
        @Override
        public void showAsDropDown(View anchor, int xoff, int yoff) {
            super.showAsDropDown(anchor, xoff, yoff);

            seekBar.setProgress(watermarkAlphaValue);
        }

    }

    /**
     * Its five choices map to font indexes 0 to 4, and each label is drawn in its own typeface
     * when getFontTypeface returns one.
     */
    private class FontMenuPopupWindow extends BasePopupWindow implements View.OnClickListener {

        private TextView font1TextView, font2TextView, font3TextView, font4TextView, font5TextView;

        public FontMenuPopupWindow(Context context, int width, int height) {
            super(LayoutInflater.from(context).inflate(R.layout.watermark_style_font_layout, null), width, height);
        }

        @Override
        public void initViews() {
            font1TextView = (TextView) findViewById(R.id.watermark_style_font_1_txt);
            font2TextView = (TextView) findViewById(R.id.watermark_style_font_2_txt);
            font3TextView = (TextView) findViewById(R.id.watermark_style_font_3_txt);
            font4TextView = (TextView) findViewById(R.id.watermark_style_font_4_txt);
            font5TextView = (TextView) findViewById(R.id.watermark_style_font_5_txt);
        }

        @Override
        public void initEvents() {
            font1TextView.setOnClickListener(this);
            font2TextView.setOnClickListener(this);
            font3TextView.setOnClickListener(this);
            font4TextView.setOnClickListener(this);
            font5TextView.setOnClickListener(this);

            font1TextView.setText(fontArray[0]);
            // A null typeface leaves the label in the default font.
            Typeface typeface1 = getFontTypeface(0);
            if (typeface1 != null) {
                font1TextView.setTypeface(typeface1);
            }
            font2TextView.setText(fontArray[1]);
            Typeface typeface2 = getFontTypeface(1);
            if (typeface2 != null) {
                font2TextView.setTypeface(typeface2);
            }
            font3TextView.setText(fontArray[2]);
            Typeface typeface3 = getFontTypeface(2);
            if (typeface3 != null) {
                font3TextView.setTypeface(typeface3);
            }
            font4TextView.setText(fontArray[3]);
            Typeface typeface4 = getFontTypeface(3);
            if (typeface4 != null) {
                font4TextView.setTypeface(typeface4);
            }
            font5TextView.setText(fontArray[4]);
            Typeface typeface5 = getFontTypeface(4);
            if (typeface5 != null) {
                font5TextView.setTypeface(typeface5);
            }
        }

        @Override
        public void onClick(View view) {
            fontMenuPopupWindow.dismiss();

            switch (view.getId()) {
                case R.id.watermark_style_font_1_txt:
                    watermarkFontIndex = 0;
                    break;
                case R.id.watermark_style_font_2_txt:
                    watermarkFontIndex = 1;
                    break;
                case R.id.watermark_style_font_3_txt:
                    watermarkFontIndex = 2;
                    break;
                case R.id.watermark_style_font_4_txt:
                    watermarkFontIndex = 3;
                    break;
                case R.id.watermark_style_font_5_txt:
                    watermarkFontIndex = 4;
                    break;
                default:
                    break;
            }

            styleFontTextView.setText(fontArray[watermarkFontIndex]);
            app.getPreferenceHandler().putValue("watermark_font_index", watermarkFontIndex);
            initPreview();

            app.getuMengEventHandler().watermarkStyle(app);

            setResultOk();
        }

    }

    /**
     * Undoes the check set by doEditWatermark only when the item still has no content. An item
     * that already had content stays checked. An undone check is saved.
     */
    private void cancelRefresh() {
        // Only empty content is undone; the list is refreshed either way to redraw the row.
        String content = watermarkEditList.get(selectIndex).getContent();
        if (TextUtils.isEmpty(content)) {
            watermarkEditList.get(selectIndex).setCheck(false);
            saveContentData();
        }
        watermarkEditAdapter.refresh(watermarkEditList);
    }

    /**
     * Returns null for a null or empty list. Otherwise it maps each id to the item itself, not a
     * copy, if the item has content or stored history; when ids repeat, the later item wins.
     */
    private Map<WatermarkEditId, WatermarkEdit> reservedWatermarkEditDate() {
        if (watermarkEditList != null && watermarkEditList.size() > 0) {
            Map<WatermarkEditId, WatermarkEdit> map = new HashMap<>();
            for(WatermarkEdit watermarkEdit : watermarkEditList) {
                String content = watermarkEdit.getContent();
                String contentList = watermarkEdit.getContentListStr();

                if (!TextUtils.isEmpty(content) || !TextUtils.isEmpty(contentList)) {
                    map.put(watermarkEdit.getId(), watermarkEdit);
                }
            }
            return map;
        } else {
            return null;
        }
    }

    /**
     * For each fresh item whose id is in the snapshot, copies check, content, history string and
     * format index; titles and items missing from the snapshot keep their fresh values. Changes
     * and returns the given list.
     */
    private List<WatermarkEdit> returnWatermarkEditData(List<WatermarkEdit> list, Map<WatermarkEditId, WatermarkEdit> oldMap) {
        if (oldMap != null && oldMap.size() > 0) {
            for (int a = 0; a < list.size(); a++) {
                WatermarkEdit oldWatermarkEdit = oldMap.get(list.get(a).getId());
                if (oldWatermarkEdit != null) {
                    list.get(a).setCheck(oldWatermarkEdit.isCheck());
                    list.get(a).setContent(oldWatermarkEdit.getContent());
                    list.get(a).setContentList(oldWatermarkEdit.getContentListStr());
                    list.get(a).setContentFormatIndex(oldWatermarkEdit.getContentFormatIndex());
                }
            }
        }
        return list;
    }

    /**
     * Cancel and confirm go to this activity's onClick, which reads the edit texts stored by this
     * method.
     */
    private void showContentEditDialog() {
        if (contentEditDialog != null && contentEditDialog.isShowing()) {
            contentEditDialog.dismiss();
        }
        WatermarkEdit watermarkEdit = watermarkEditList.get(selectIndex);
        if (watermarkEdit != null) {
            contentEditDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
            View contentView = getLayoutInflater().inflate(R.layout.dialog_content_edit_layout, null);
            contentEditDialog.setContentView(contentView);
            // The dialog can't be closed by back or by an outside touch, so it ends only through
            // cancel or confirm, which run cancelRefresh or the commit.
            contentEditDialog.setCancelable(false);
            contentEditDialog.setCanceledOnTouchOutside(false);
            contentEditDialog.show();

            contentView.findViewById(R.id.content_edit_dialog_cancel_txt).setOnClickListener(this);
            contentView.findViewById(R.id.content_edit_dialog_confirm_txt).setOnClickListener(this);
            titleEditText = contentView.findViewById(R.id.content_edit_dialog_title_edt);
            contentEditText = contentView.findViewById(R.id.content_edit_dialog_content_edt);
            historyEditEmptyTextView = contentView.findViewById(R.id.content_edit_dialog_history_empty_txt);
            historyEditListView = contentView.findViewById(R.id.content_edit_dialog_history_listView);

            // Touching the title field makes it focusable in touch mode; returning false lets the
            // normal touch handling go on.
            titleEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    titleEditText.setFocusableInTouchMode(true);
                    return false;
                }
            });

            String title = watermarkEdit.getTitle();
            if (!TextUtils.isEmpty(title)) {
                // The shown title is cut to the watermark_title_max_length integer resource, so a
                // limit of 4 turns a six-character title into its first four characters.
                int maxLength = getResources().getInteger(R.integer.watermark_title_max_length);
                if (title.length() > maxLength) {
                    title = title.substring(0, maxLength);
                }
                titleEditText.setText(title);
                titleEditText.setSelection(title.length());
            }

            String content = watermarkEdit.getContent();
            if (!TextUtils.isEmpty(content)) {
                contentEditText.setText(content);
                contentEditText.setSelection(content.length());
            }

            // The history adapter gets the item's own list, so removals made by delHistoryContent
            // also show in it.
            List<String> contentList = watermarkEdit.getContentList();
            if (contentList != null && contentList.size() != 0) {
                historyEditEmptyTextView.setVisibility(View.GONE);
                historyEditListView.setVisibility(View.VISIBLE);

                editHistoryContentAdapter = new HistoryContentAdapter(this, HistoryContentType.EDIT, contentList);
                historyEditListView.setAdapter(editHistoryContentAdapter);
                historyEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        WatermarkEdit watermarkEdit = watermarkEditList.get(selectIndex);
                        if (watermarkEdit != null) {
                            List<String> contentList = watermarkEdit.getContentList();
                            // The index is checked against the current list, which deletions may
                            // have shortened.
                            if (contentList != null && index < contentList.size()) {
                                String content = contentList.get(index);
                                if (!TextUtils.isEmpty(content)) {
                                    contentEditText.setText(content);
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

    /**
     * Same structure as the content dialog, plus an auto-get button that starts a location
     * request.
     */
    private void showAddressDialog() {
        if (addressDialog != null && addressDialog.isShowing()) {
            addressDialog.dismiss();
        }
        WatermarkEdit watermarkEdit = watermarkEditList.get(selectIndex);
        if (watermarkEdit != null) {
            addressDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
            View contentView = getLayoutInflater().inflate(R.layout.dialog_address_edit_layout, null);
            addressDialog.setContentView(contentView);
            addressDialog.setCancelable(false);
            addressDialog.setCanceledOnTouchOutside(false);
            addressDialog.show();

            contentView.findViewById(R.id.address_edit_dialog_auto_get_txt).setOnClickListener(this);
            contentView.findViewById(R.id.address_edit_dialog_cancel_txt).setOnClickListener(this);
            contentView.findViewById(R.id.address_edit_dialog_confirm_txt).setOnClickListener(this);
            addressEditText = contentView.findViewById(R.id.address_edit_dialog_content_edt);
            historyAddressEmptyTextView = contentView.findViewById(R.id.address_edit_dialog_history_empty_txt);
            historyAddressListView = contentView.findViewById(R.id.address_edit_dialog_history_listView);

            String content = watermarkEdit.getContent();
            if (!TextUtils.isEmpty(content)) {
                addressEditText.setText(content);
                addressEditText.setSelection(content.length());
            }

            final List<String> contentList = watermarkEdit.getContentList();
            if (contentList != null && contentList.size() != 0) {
                historyAddressEmptyTextView.setVisibility(View.GONE);
                historyAddressListView.setVisibility(View.VISIBLE);

                addressHistoryContentAdapter = new HistoryContentAdapter(this, HistoryContentType.ADDRESS, contentList);
                historyAddressListView.setAdapter(addressHistoryContentAdapter);
                historyAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        // Tapping a history entry copies it into the field; it isn't committed
                        // until confirm.
                        String address = watermarkEditList.get(selectIndex).getContentList().get(index);
                        if (!TextUtils.isEmpty(address)) {
                            addressEditText.setText(address);
                            addressEditText.setSelection(address.length());
                        }
                    }
                });
            } else {
                historyAddressEmptyTextView.setVisibility(View.VISIBLE);
                historyAddressListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same structure as the address dialog, except that auto-get starts a live-weather query.
     */
    private void showWeatherDialog() {
        if (weatherDialog != null && weatherDialog.isShowing()) {
            weatherDialog.dismiss();
        }
        WatermarkEdit watermarkEdit = watermarkEditList.get(selectIndex);
        if (watermarkEdit != null) {
            weatherDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
            View contentView = getLayoutInflater().inflate(R.layout.dialog_weather_edit_layout, null);
            weatherDialog.setContentView(contentView);
            weatherDialog.setCancelable(false);
            weatherDialog.setCanceledOnTouchOutside(false);
            weatherDialog.show();

            contentView.findViewById(R.id.weather_edit_dialog_auto_get_txt).setOnClickListener(this);
            contentView.findViewById(R.id.weather_edit_dialog_cancel_txt).setOnClickListener(this);
            contentView.findViewById(R.id.weather_edit_dialog_confirm_txt).setOnClickListener(this);
            weatherEditText = contentView.findViewById(R.id.weather_edit_dialog_content_edt);
            historyWeatherEmptyTextView = contentView.findViewById(R.id.weather_edit_dialog_history_empty_txt);
            historyWeatherListView = contentView.findViewById(R.id.weather_edit_dialog_history_listView);

            String content = watermarkEdit.getContent();
            if (!TextUtils.isEmpty(content)) {
                weatherEditText.setText(content);
                weatherEditText.setSelection(content.length());
            }

            List<String> contentList = watermarkEdit.getContentList();
            if (contentList != null && contentList.size() != 0) {
                historyWeatherEmptyTextView.setVisibility(View.GONE);
                historyWeatherListView.setVisibility(View.VISIBLE);

                weatherHistoryContentAdapter = new HistoryContentAdapter(this, HistoryContentType.WEATHER, contentList);
                historyWeatherListView.setAdapter(weatherHistoryContentAdapter);
                historyWeatherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        String weather = watermarkEditList.get(selectIndex).getContentList().get(index);
                        if (!TextUtils.isEmpty(weather)) {
                            weatherEditText.setText(weather);
                            weatherEditText.setSelection(weather.length());
                        }
                    }
                });
            } else {
                historyWeatherEmptyTextView.setVisibility(View.VISIBLE);
                historyWeatherListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lists every time format applied to the current moment, with the item's format preselected.
     * Choosing one checks the row, stores the index, formats the current time with it and saves.
     */
    private void showTimeFormatDialog(int checkedIndex) {
        String[] formatArray = app.getTimeHandler().getAllFormat(System.currentTimeMillis());
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        singleChoiceDialog.setSingleChoiceItems(formatArray, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                watermarkEditList.get(selectIndex).setContentFormatIndex(i);

                String contentStr = app.getTimeHandler().getFormat(i, System.currentTimeMillis());
                watermarkEditList.get(selectIndex).setCheck(true);
                watermarkEditList.get(selectIndex).setContent(contentStr);

                watermarkEditAdapter.refresh(watermarkEditList);

                saveContentData();
            }
        });
        singleChoiceDialog.create().show();
    }

    /**
     * Format index of the first item with the given id, or 0 when none matches or the list is
     * empty.
     */
    private int getContentFormatIndex(WatermarkEditId id) {
        if (watermarkEditList != null && watermarkEditList.size() > 0) {
            for (WatermarkEdit watermarkEdit : watermarkEditList) {
                if (watermarkEdit.getId() == id) {
                    return watermarkEdit.getContentFormatIndex();
                }
            }
        }
        return 0;
    }

    /**
     * First step of choosing a custom time in MODE_EDIT. The picker starts at today; confirm
     * stores the chosen date and opens the time picker, and cancel ends the flow without any
     * change.
     */
    private void showDatePicker() {
        AlertDialog.Builder datePicker = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.dialog_date_layout, null);
        final DatePicker datePicker1 = view.findViewById(R.id.dialog_date_picker);
        datePicker1.setCalendarViewShown(false); // 隐藏 CalendarView

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        datePicker1.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        datePicker.setView(view);
        datePicker.setTitle(R.string.date);
        datePicker.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                selectYear = datePicker1.getYear();
                selectMonth = datePicker1.getMonth();
                selectDayOfMonth = datePicker1.getDayOfMonth();
                showTimePicker();
            }
        });

        datePicker.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        datePicker.create().show();
    }

    /**
     * Second step: starts at the current hour and minute in 24-hour form and combines the chosen
     * time with the date stored by showDatePicker.
     */
    private void showTimePicker() {
        AlertDialog.Builder TimePicker = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.dialog_time_layout, null);
        final TimePicker timePicker = view.findViewById(R.id.dialog_time_picker);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        TimePicker.setView(view);
        TimePicker.setTitle(R.string.time);
        TimePicker.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                Calendar calendar = Calendar.getInstance();
                // Seconds and milliseconds keep the values from the moment Calendar.getInstance
                // ran, because set only replaces year through minute.
                calendar.set(selectYear, selectMonth, selectDayOfMonth, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                // Formatted with the TIME item's current format index; the text goes both into the
                // result intent and into the TIME item.
                selectTimeStr = app.getTimeHandler().getFormat(getContentFormatIndex(WatermarkEditId.TIME), calendar.getTimeInMillis());
                setResultOk();

                if (watermarkEditList != null && watermarkEditList.size() > 0) {
                    for (int a = 0; a < watermarkEditList.size(); a++) {
                        if (watermarkEditList.get(a).getId() == WatermarkEditId.TIME) {
                            watermarkEditList.get(a).setContent(selectTimeStr);

                            if (watermarkEditAdapter != null) {
                                watermarkEditAdapter.refresh(watermarkEditList);
                            }
                            break;
                        }
                    }
                }
                // The preview is rebuilt, but this path doesn't persist the list; selectTimeStr
                // reaches the caller through the result.
                initPreview();
            }
        });

        TimePicker.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        TimePicker.create().show();
    }

    private void showLatLonFormatDialog(int checkedIndex) {
        // Coordinates come from the stored "latitude" and "longitude" strings, or fixed defaults
        // if those are missing, and are replaced by the current fix when there is one.
        lat = Double.parseDouble(app.getPreferenceHandler().getString("latitude", String.valueOf(31.388508)));
        lon = Double.parseDouble(app.getPreferenceHandler().getString("longitude", String.valueOf(121.236684)));

        if (aMapLocation != null) {
            lat = aMapLocation.getLatitude();
            lon = aMapLocation.getLongitude();
        }

        // Each entry shows the same coordinates in one format, so the chosen position i matches
        // the index passed to getFormat below.
        String[] formatArray = app.getLanLonHandler().getAllFormat(lat, lon);
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        singleChoiceDialog.setSingleChoiceItems(formatArray, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Choosing a format checks the row, stores the index and content formatted from
                // lat and lon, and saves.
                watermarkEditList.get(selectIndex).setContentFormatIndex(i);

                String contentStr = app.getLanLonHandler().getFormat(i, lat, lon);
                watermarkEditList.get(selectIndex).setCheck(true);
                watermarkEditList.get(selectIndex).setContent(contentStr);

                watermarkEditAdapter.refresh(watermarkEditList);

                saveContentData();
            }
        });
        singleChoiceDialog.create().show();
    }

}
