/*
 * Shared Activity base that provides window and status-bar setup, toasts, a reused loading dialog,
 * and the data and views behind photo watermarks and banners. Watermark and banner item lists are
 * stored as JSON strings in the application's preference handler. They are rebuilt from built-in
 * defaults whenever parsing yields null. Callers load a list, patch it with location or weather
 * results, and save it back. Location runs through one AMap client per activity, created lazily by
 * startLocation and released in onDestroy, while live weather is fetched asynchronously by city
 * name. The view factories build watermark rows whose text colour, icon variant and font follow a
 * location index and a font index.
 */
package com.zalvolio.gongpaipai;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.BannerEdit;
import com.zalvolio.gongpaipai.model.BannerEditId;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;
import com.zalvolio.gongpaipai.util.DpSpPxUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.NetUtil;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.AlignedTextView;
import com.zalvolio.gongpaipai.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * Log tag for subclasses as well; here it labels the watermark and banner JSON logged on every
     * load and save.
     */
    protected final static String TAG = "GPP";

    /**
     * Assigned in onCreate; every preference, JSON, time and coordinate helper below is reached
     * through it, so those helpers need onCreate to have run first.
     */
    protected GPPApplication app;
    /**
     * Created on the first showLoadingDialog call and reused for the rest of the activity's life;
     * onDestroy dismisses it if still showing.
     */
    private LoadingDialog loadingDialog;

    //水印设置相关
    protected int watermarkBgIndex, watermarkLocationIndex, watermarkAlphaValue, watermarkFontIndex, watermarkZoomIndex, watermarkTitleAlignIndex;

    //定位相关
    public AMapLocationClientOption locationOption;
    /**
     * Both location fields stay null until initLocation runs and become null again in
     * destroyLocation; startLocation rebuilds them when either is null.
     */
    public AMapLocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the application object is already available to anything
        // that runs during the superclass's creation.
        app = (GPPApplication) getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, and the location client is then
        // stopped and released so it stops delivering fixes to a destroyed activity.
        dismissLoadingDialog();
        super.onDestroy();
        destroyLocation();
    }

    /**
     * True when the screen has more than 25 dp of height left below a 16:9 area as wide as the
     * screen. Example: 1080x1920 leaves 1920 - 1920 = 0, so false; 1080x2340 leaves 420 pixels, so
     * true whenever 25 dp converts to fewer than 420 pixels.
     */
    protected boolean isShowStatusBar() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Multiplication happens before the integer division, so 1080 * 16 = 17280, then / 9 =
        // 1920, with no precision lost to an early truncation.
        int bottomHeight = screenHeight - (screenWidth * 16 / 9);
        int bottomBarHeight = DpSpPxUtil.dp2px(25);
        if (bottomHeight - bottomBarHeight > 0) {
            return true;
        } else {
            return false;
        }
    }

    protected void hideStatusBar() {
        // requestWindowFeature only takes effect before the content view is set, so subclasses
        // must call this before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void setStatusBarTranslucent() {
        // Does nothing below API 21, where setStatusBarColor does not exist.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The translucent flag is cleared and the bar-background flag added because the colour
            // set next is only honoured in that state.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // Layout-fullscreen lets content draw under the now transparent status bar, and
            // layout-stable keeps insets steady while bars show or hide.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    protected void setAndroidNativeLightStatusBar(boolean light) {
        // Only from API 23, where the light-status-bar flag exists. setSystemUiVisibility replaces
        // every flag at once, so the light branch leaves out layout-stable while the dark branch
        // keeps it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            if (light) {
                decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    protected void hideActionBar() {
        // Does nothing when the theme supplies no support action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    protected void closeInput() {
        InputMethodManager manager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
        // Both checks are needed: with no focused view there is no window token to pass, and the
        // service may be absent.
        if (manager != null && getCurrentFocus() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    protected void showToastLong(int id) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }

    /**
     * Lazily creates the dialog once; the isShowing check makes repeated calls while a request is
     * in flight harmless.
     */
    protected void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void dismissLoadingDialog() {
        // Safe to call when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Codes -1 and -2 map to fixed connection-error and server-exception strings; any other code
     * shows the error's own message; a null error shows nothing.
     */
    protected void showHttpFailureView(HttpError error) {
        if (error != null) {
            if (error.getCode() == -1) {
                showToast(R.string.connect_error_hint);
            } else if (error.getCode() == -2) {
                showToast(R.string.server_exception);
            } else {
                showToast(error.getMessage());
            }
        }
    }

    protected void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip is plain text with no label, and it replaces whatever was on the primary
        // clipboard.
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
        showToast(R.string.copy_successful);
    }

    //初始化水印基本数据
    protected void initWatermarkSPValue() {
        // Loads the six watermark settings from preferences; until this runs the fields hold
        // Java's default 0, so the alpha would read 0 instead of its stored default.
        watermarkBgIndex = app.getPreferenceHandler().getInt("watermark_bg_index", 0);
        watermarkLocationIndex = app.getPreferenceHandler().getInt("watermark_location_index", 0);
        // Alpha is the only setting whose fallback is not 0; it defaults to 50 when nothing has
        // been saved.
        watermarkAlphaValue = app.getPreferenceHandler().getInt("watermark_alpha_value", 50);
        watermarkFontIndex = app.getPreferenceHandler().getInt("watermark_font_index", 0);
        watermarkZoomIndex = app.getPreferenceHandler().getInt("watermark_zoom_index", 0);
        watermarkTitleAlignIndex = app.getPreferenceHandler().getInt("watermark_title_align_index", 0);
    }

    /**
     * Reads the JSON saved by saveWatermarkData, falling back to a fixed default list, then
     * refreshes per-load fields before returning. The list returned is the one callers edit and
     * pass back to saveWatermarkData.
     */
    protected List<WatermarkEdit> getWatermarkData() {
        String json = app.getPreferenceHandler().getString("watermark_data", "");
        LogUtil.i(TAG, "WatermarkData Get:" + json);
        List<WatermarkEdit> list = app.getJsonHandler().parseWatermarkData(json);
        // A null parse result means there is no usable saved list; the 15 default items below are
        // then built in display order.
        if (list == null) {
            list = new ArrayList<>();
            list.add(new WatermarkEdit(WatermarkEditId.PROJECT_NAME, true, true, getString(R.string.project_name), getString(R.string.click_edit)));
            list.add(new WatermarkEdit(WatermarkEditId.PROJECT_PART, true, true, getString(R.string.project_part), getString(R.string.click_edit)));
            // The default time uses format index 0 and the current clock; the loop below
            // overwrites it anyway.
            list.add(new WatermarkEdit(WatermarkEditId.TIME, true, true, getString(R.string.time), app.getTimeHandler().getFormat(0, System.currentTimeMillis())));
            list.add(new WatermarkEdit(WatermarkEditId.ADDRESS, true, true, getString(R.string.address), ""));
            list.add(new WatermarkEdit(WatermarkEditId.WEATHER, true, false, getString(R.string.weather), ""));
            list.add(new WatermarkEdit(WatermarkEditId.LAT_LON, true, true, getString(R.string.lat_lon), ""));
            list.add(new WatermarkEdit(WatermarkEditId.ANGLE, false, false, getString(R.string.angle), ""));
            list.add(new WatermarkEdit(WatermarkEditId.WORK_CONTENT, true, true, getString(R.string.work_content), getString(R.string.click_edit)));
            list.add(new WatermarkEdit(WatermarkEditId.REMARK, true, false, getString(R.string.remark), ""));
            list.add(new WatermarkEdit(WatermarkEditId.WORK_UNIT, true, true, getString(R.string.work_unit), getString(R.string.click_edit)));
            list.add(new WatermarkEdit(WatermarkEditId.PROCUREMENT_UNIT, true, false, getString(R.string.procurement_unit), ""));
            list.add(new WatermarkEdit(WatermarkEditId.SURVEY_DESIGN, true, false, getString(R.string.survey_design), ""));
            list.add(new WatermarkEdit(WatermarkEditId.SUPERVISION_UNIT, true, false, getString(R.string.supervision_unit), ""));
            list.add(new WatermarkEdit(WatermarkEditId.DETECTION_UNIT, true, false, getString(R.string.detection_unit), ""));
            list.add(new WatermarkEdit(WatermarkEditId.BUILT_UNIT, true, false, getString(R.string.build_unit), ""));
        }

        // Runs for loaded and default lists alike, so a saved TIME value is never shown stale: it
        // is re-rendered with the item's own saved format index and the current time.
        for (int i = 0; i < list.size(); i++) {
            WatermarkEdit watermarkEdit = list.get(i);
            if (watermarkEdit.getId() == WatermarkEditId.TIME) {
                //更新时间
                String content = app.getTimeHandler()
                        .getFormat(watermarkEdit.getContentFormatIndex(), System.currentTimeMillis());
                list.get(i).setContent(content);
            }
            // WEATHER is forced editable on every load, whatever was stored.
            if (watermarkEdit.getId() == WatermarkEditId.WEATHER) {
                //更新天气是否可编辑
                list.get(i).setEditable(true);
            }
        }
        return list;
    }

    protected void saveWatermarkData(List<WatermarkEdit> list) {
        // Same preference key as getWatermarkData reads, so a save followed by a load round-trips
        // through the JSON handler.
        String json = app.getJsonHandler().buildWatermarkData(list);
        LogUtil.i(TAG, "WatermarkData Set:" + json);
        app.getPreferenceHandler().putValue("watermark_data", json);
    }

    /**
     * Banner counterpart of getWatermarkData with three defaults; unlike the watermark list, a
     * saved time is returned as stored and not refreshed here.
     */
    protected List<BannerEdit> getBannerData() {
        String json = app.getPreferenceHandler().getString("banner_data", "");
        LogUtil.i(TAG, "BannerData Get:" + json);
        List<BannerEdit> list = app.getJsonHandler().parseBannerData(json);
        // A null parse result triggers the three built-in items: title, time with format 0, and
        // address.
        if (list == null) {
            list = new ArrayList<>();
            list.add(new BannerEdit(BannerEditId.TITLE, true, false, getString(R.string.banner_title), ""));
            list.add(new BannerEdit(BannerEditId.TIME, true, true, getString(R.string.time), app.getTimeHandler().getFormat(0, System.currentTimeMillis())));
            list.add(new BannerEdit(BannerEditId.ADDRESS, true, true, getString(R.string.address), ""));
        }
        return list;
    }

    protected void saveBannerData(List<BannerEdit> list) {
        String json = app.getJsonHandler().buildBannerData(list);
        LogUtil.i(TAG, "BannerData Set:" + json);
        app.getPreferenceHandler().putValue("banner_data", json);
    }

    /**
     * Location is needed only if a checked ADDRESS or LAT_LON watermark item, or a checked ADDRESS
     * banner item, exists; null or empty lists count as needing nothing.
     */
    protected boolean isNeedLocation(List<WatermarkEdit> watermarkData, List<BannerEdit> bannerData) {
        if (watermarkData != null && watermarkData.size() > 0) {
            for (WatermarkEdit watermarkEdit : watermarkData) {
                if ((watermarkEdit.getId() == WatermarkEditId.ADDRESS || watermarkEdit.getId() == WatermarkEditId.LAT_LON) && watermarkEdit.isCheck()) {
                    return true;
                }
            }
        }
        if (bannerData != null && bannerData.size() > 0) {
            for (BannerEdit bannerEdit : bannerData) {
                if ((bannerEdit.getId() == BannerEditId.ADDRESS) && bannerEdit.isCheck()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 初始化定位
     */
    public void initLocation() {
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            // the SDK refuses before its privacy consent (GPPApplication gives it at start)
            throw new IllegalStateException(e);
        }
        // Continuous updates every 10000 ms (once-location is off), a 10 s network timeout,
        // address lookup on, and Wi-Fi scanning and caching enabled so a fix can arrive without
        // GPS.
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setGpsFirst(false);
        locationOption.setHttpTimeOut(10000);
        locationOption.setInterval(10000);
        locationOption.setNeedAddress(true);
        locationOption.setOnceLocation(false);
        locationOption.setOnceLocationLatest(false);
        // A static setter, so the HTTP protocol choice applies to the SDK as a whole, not only to
        // this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        locationOption.setSensorEnable(false);
        locationOption.setWifiScan(true);
        locationOption.setLocationCacheEnable(true);
        locationOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        locationClient.setLocationOption(locationOption);
    }

    /**
     * Builds the client on first use, warns when GPS is off, installs the listener and starts
     * updates once. Calling it again only swaps the listener on the running client.
     */
    protected void startLocation(AMapLocationListener listener) {
        if (locationClient == null || locationOption == null) {
            initLocation();
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The warning does not stop location; the client is still started and can locate by
        // network or Wi-Fi.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showToastLong(R.string.gps_open_hint);
        }
        // Replaces any earlier listener, so only the most recent caller receives fixes.
        locationClient.setLocationListener(listener);
        if (!locationClient.isStarted()) {
            // 启动定位
            locationClient.startLocation();
        }
    }

    private void destroyLocation() {
        // Nulling both fields lets a later startLocation rebuild the client from scratch.
        if (null != locationClient) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * Writes the fix to preferences, fills ADDRESS and LAT_LON items in place and returns the same
     * list. Returns null when the list is null or empty or the location is null, so callers must
     * check before saving.
     */
    protected List<WatermarkEdit> refreshWatermarkLocationData(List<WatermarkEdit> list, AMapLocation location, boolean isRefresh) {
        if (list != null && list.size() > 0 && location != null) {
            // Latitude, longitude and city are stored as strings before the loop; the city is what
            // later weather lookups can use.
            app.getPreferenceHandler().putValue("latitude", String.valueOf(location.getLatitude()));
            app.getPreferenceHandler().putValue("longitude", String.valueOf(location.getLongitude()));
            app.getPreferenceHandler().putValue("city", location.getCity());
            //获取并存储定位信息
            for (int i = 0; i < list.size(); i++) {
                WatermarkEdit watermarkEdit = list.get(i);
                if (watermarkEdit.getId() == WatermarkEditId.ADDRESS) {
                    // An existing address is kept unless it is empty, is only the bare separator
                    // that two empty parts would produce, or isRefresh is true. Example: city A
                    // and POI B produce A•B.
                    if (TextUtils.isEmpty(list.get(i).getContent()) ||
                            ("•").equalsIgnoreCase(list.get(i).getContent()) ||
                            isRefresh) {
                        list.get(i).setContent(location.getCity() + "•" + location.getPoiName());
                    }
                } else if (watermarkEdit.getId() == WatermarkEditId.LAT_LON) {
                    // Coordinates are always overwritten, formatted by the coordinate handler with
                    // the item's own format index.
                    list.get(i).setContent(app.getLanLonHandler().getFormat(
                            watermarkEdit.getContentFormatIndex(), location.getLatitude(), location.getLongitude()));
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Only a checked WEATHER item triggers a weather query; null or empty lists return false.
     */
    protected boolean isNeedWeather(List<WatermarkEdit> list) {
        if (list != null && list.size() > 0) {
            for (WatermarkEdit watermarkEdit : list) {
                if (watermarkEdit.getId() == WatermarkEditId.WEATHER && watermarkEdit.isCheck()) {
                    return true;
                }
            }
        }
        return false;
    }


    protected void startWeatherSearchQuery(String city, WeatherSearch.OnWeatherSearchListener listener) {
        // Without a network no query is sent and the listener is never called; only a long toast
        // appears.
        if (NetUtil.isNetWorkConnected(this)) {
            WeatherSearchQuery mquery = new WeatherSearchQuery(city, WeatherSearchQuery.WEATHER_TYPE_LIVE);
            try {
                WeatherSearch mweathersearch = new WeatherSearch(this);
                mweathersearch.setOnWeatherSearchListener(listener);
                mweathersearch.setQuery(mquery);
                mweathersearch.searchWeatherAsyn();
            } catch (AMapException e) {
                LogUtil.e(TAG, "WeatherSearch: " + e.getMessage());
            }
        } else {
            showToastLong(R.string.network_error_weather);
        }
    }

    /**
     * Writes one line of live weather into each WEATHER item and returns the same list, or null
     * when the list is null or empty or the result is null.
     */
    protected List<WatermarkEdit> refreshWeatherData(List<WatermarkEdit> list, LocalWeatherLive localWeatherLive) {
        if (list != null && list.size() > 0 && localWeatherLive != null) {
            //获取并存储天气信息
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == WatermarkEditId.WEATHER) {
                    String weather = localWeatherLive.getWeather();
                    String temperature = localWeatherLive.getTemperature();
                    String winDirection = localWeatherLive.getWindDirection();
                    String windPower = localWeatherLive.getWindPower();
                    String windHint = getString(R.string.wind);
                    String levelHint = getString(R.string.level);
                    // Example: weather S, temperature 25, direction E, power 3, with wind hint W
                    // and level hint L, gives "S 25° EW 3L".
                    list.get(i).setContent(weather + " " + temperature + "° " + winDirection + windHint + " " + windPower + levelHint);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Banner counterpart of refreshWatermarkLocationData with the same preference writes and the
     * same null result on missing input.
     */
    protected List<BannerEdit> refreshBannerLocationData(List<BannerEdit> list, AMapLocation location) {
        if (list != null && list.size() > 0 && location != null) {
            app.getPreferenceHandler().putValue("latitude", String.valueOf(location.getLatitude()));
            app.getPreferenceHandler().putValue("longitude", String.valueOf(location.getLongitude()));
            app.getPreferenceHandler().putValue("city", location.getCity());
            //获取并存储定位信息
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == BannerEditId.ADDRESS) {
                    // Unlike the watermark version, the banner address is always overwritten, even
                    // when it already has content.
                    list.get(i).setContent(location.getCity() + "•" + location.getPoiName());
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Finds the longest title among checked items; when nothing is checked it returns 0. Example:
     * checked titles of length 4, 2 and 6, with the 6 belonging to PROJECT_NAME, give 6 for
     * location 0 or 1 and 4 for any other location.
     */
    protected int getWatermarkTitleMaxLength(int locationId, List<WatermarkEdit> list) {
        int maxLength = 0;
        if (list != null && list.size() > 0) {
            for (WatermarkEdit watermarkEdit : list) {
                if (watermarkEdit.isCheck()) {
                    //位置为 0 或 1 时所有标题都参与比较，否则不比较项目名称
                    if (locationId == 0 || locationId == 1) {
                        if (watermarkEdit.getTitle().length() > maxLength) {
                            maxLength = watermarkEdit.getTitle().length();
                        }
                    } else {
                        if (watermarkEdit.getId() != WatermarkEditId.PROJECT_NAME) {
                            if (watermarkEdit.getTitle().length() > maxLength) {
                                maxLength = watermarkEdit.getTitle().length();
                            }
                        }
                    }
                }
            }
        }
        return maxLength;
    }

    protected String getWatermarkText(String title, String content) {
        // With an empty title only the content is kept, without the separator; the joined text is
        // then passed through StringUtil.toDBC.
        StringBuilder sb = new StringBuilder(title);
        if (!TextUtils.isEmpty(title)) {
            sb.append("： ");
        }
        sb.append(content);
        return StringUtil.toDBC(sb.toString());
    }

    protected LinearLayout newWatermarkLayout() {
        // One horizontal row; the title, icon, colon and content views built below are placed side
        // by side in it.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }

    protected AlignedTextView newWatermarkTitleTextView(int locationId, int fontId, float textSize, int alignId) {
        // The boolean passed in is true only for align index 0; any other index gives false.
        AlignedTextView textView = new AlignedTextView(this, alignId == 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Size is in raw pixels, so callers pass an already scaled value; up to two lines of text
        // are allowed, as in the views below.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMaxLines(2);
        setWatermarkTextViewStyle(textView, locationId, fontId);
        return textView;
    }

    protected TextView newWatermarkIconTextView(int locationId, int fontId, float textSize, float scaleRate, WatermarkEditId watermarkEditId) {
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMaxLines(2);
        // Two spaces, passed through StringUtil.toDBC, give the view a text line whose height the
        // left drawable sits beside.
        textView.setText(StringUtil.toDBC("  "));
        setWatermarkTextViewStyle(textView, locationId, fontId);

        Drawable watermarkTitleIcon = null;
        // Location 0 takes the W icon set and all other locations the B set, matching the white or
        // black text chosen in setWatermarkTextViewStyle.
        if (locationId == 0) {
            watermarkTitleIcon = getResources().getDrawable(getWatermarkTitleIconWRes(watermarkEditId));
        } else {
            watermarkTitleIcon = getResources().getDrawable(getWatermarkTitleIconBRes(watermarkEditId));
        }
        // Offsets scale with scaleRate and are truncated to int. Example: scale 1.5 gives left and
        // top 3 and right and bottom offsets 6.
        int leftWidth = Float.valueOf(2 * scaleRate).intValue();
        int topHeight = Float.valueOf(2 * scaleRate).intValue();
        int rightOffset = Float.valueOf(4 * scaleRate).intValue();
        int bottomOffset = Float.valueOf(4 * scaleRate).intValue();
        // Right and bottom are the scaled intrinsic size minus the offset. Example: a 48x48 icon
        // at scale 1.5 gives 72 - 6 = 66, so bounds 3,3,66,66 draw it at 63x63.
        int rightWidth = Float.valueOf(watermarkTitleIcon.getIntrinsicWidth() * scaleRate).intValue() - rightOffset;
        int bottomHeight = Float.valueOf(watermarkTitleIcon.getIntrinsicHeight() * scaleRate).intValue() - bottomOffset;
        watermarkTitleIcon.setBounds(leftWidth, topHeight, rightWidth, bottomHeight);
        // setCompoundDrawables uses the bounds just set, unlike the intrinsic-bounds variant,
        // which is why they are computed explicitly.
        textView.setCompoundDrawables(watermarkTitleIcon, null, null, null);
        return textView;
    }

    protected TextView newWatermarkColonTextView(int locationId, int fontId, float textSize) {
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMaxLines(2);
        // A separate colon view, for layouts that place the separator between title and content
        // views.
        textView.setText(StringUtil.toDBC("： "));
        setWatermarkTextViewStyle(textView, locationId, fontId);
        return textView;
    }

    protected TextView newWatermarkContentTextView(int locationId, int fontId, float textSize) {
        // Content text is left empty for the caller to set.
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMaxLines(2);
        setWatermarkTextViewStyle(textView, locationId, fontId);
        return textView;
    }

    private void setWatermarkTextViewStyle(TextView textView, int locationId, int fontId) {
        // Location 0 uses white text and every other location black.
        if (locationId == 0) {
            textView.setTextColor(Color.WHITE);
        } else {
            textView.setTextColor(Color.BLACK);
        }
        Typeface typeface = getFontTypeface(fontId);
        // When no font can be loaded the view keeps its default typeface.
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    /**
     * Font indices 0 to 4 map to bundled asset fonts; any other index, or a failed load, returns
     * null. A new Typeface is created from the asset on every call.
     */
    protected Typeface getFontTypeface(int fontId) {
        Typeface typeface = null;
        try {
            if (fontId == 0) {
                typeface = Typeface.createFromAsset(getAssets(), "font/heiti.ttf");
            } else if (fontId == 1) {
                typeface = Typeface.createFromAsset(getAssets(), "font/kaishu.ttf");
            } else if (fontId == 2) {
                typeface = Typeface.createFromAsset(getAssets(), "font/songti.ttf");
            } else if (fontId == 3) {
                typeface = Typeface.createFromAsset(getAssets(), "font/fangsong.ttf");
            } else if (fontId == 4) {
                typeface = Typeface.createFromAsset(getAssets(), "font/lishu.ttf");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeface;
    }

    /**
     * Maps each item id to its W-variant title icon; any id not listed falls back to the
     * project-name icon.
     */
    private int getWatermarkTitleIconWRes(WatermarkEditId watermarkEditId) {
        if (watermarkEditId == WatermarkEditId.PROJECT_NAME) {
            return R.mipmap.ic_watermark_title_project_name_w;
        } else if (watermarkEditId == WatermarkEditId.PROJECT_PART) {
            return R.mipmap.ic_watermark_title_project_part_w;
        } else if (watermarkEditId == WatermarkEditId.TIME) {
            return R.mipmap.ic_watermark_title_time_w;
        } else if (watermarkEditId == WatermarkEditId.ADDRESS) {
            return R.mipmap.ic_watermark_title_address_w;
        } else if (watermarkEditId == WatermarkEditId.WEATHER) {
            return R.mipmap.ic_watermark_title_weather_w;
        } else if (watermarkEditId == WatermarkEditId.LAT_LON) {
            return R.mipmap.ic_watermark_title_lat_lon_w;
        } else if (watermarkEditId == WatermarkEditId.ANGLE) {
            return R.mipmap.ic_watermark_title_angle_w;
        } else if (watermarkEditId == WatermarkEditId.WORK_CONTENT) {
            return R.mipmap.ic_watermark_title_work_content_w;
        } else if (watermarkEditId == WatermarkEditId.REMARK) {
            return R.mipmap.ic_watermark_title_remark_w;
        } else if (watermarkEditId == WatermarkEditId.WORK_UNIT) {
            return R.mipmap.ic_watermark_title_work_unit_w;
        } else if (watermarkEditId == WatermarkEditId.PROCUREMENT_UNIT) {
            return R.mipmap.ic_watermark_title_procurement_unit_w;
        } else if (watermarkEditId == WatermarkEditId.SURVEY_DESIGN) {
            return R.mipmap.ic_watermark_title_survey_design_w;
        } else if (watermarkEditId == WatermarkEditId.SUPERVISION_UNIT) {
            return R.mipmap.ic_watermark_title_supervision_unit_w;
        } else if (watermarkEditId == WatermarkEditId.DETECTION_UNIT) {
            return R.mipmap.ic_watermark_title_detection_unit_w;
        } else if (watermarkEditId == WatermarkEditId.BUILT_UNIT) {
            return R.mipmap.ic_watermark_title_build_unit_w;
        }
        return R.mipmap.ic_watermark_title_project_name_w;
    }

    /**
     * Same mapping as getWatermarkTitleIconWRes but for the B-variant icons used at every location
     * other than 0.
     */
    private int getWatermarkTitleIconBRes(WatermarkEditId watermarkEditId) {
        if (watermarkEditId == WatermarkEditId.PROJECT_NAME) {
            return R.mipmap.ic_watermark_title_project_name_b;
        } else if (watermarkEditId == WatermarkEditId.PROJECT_PART) {
            return R.mipmap.ic_watermark_title_project_part_b;
        } else if (watermarkEditId == WatermarkEditId.TIME) {
            return R.mipmap.ic_watermark_title_time_b;
        } else if (watermarkEditId == WatermarkEditId.ADDRESS) {
            return R.mipmap.ic_watermark_title_address_b;
        } else if (watermarkEditId == WatermarkEditId.WEATHER) {
            return R.mipmap.ic_watermark_title_weather_b;
        } else if (watermarkEditId == WatermarkEditId.LAT_LON) {
            return R.mipmap.ic_watermark_title_lat_lon_b;
        } else if (watermarkEditId == WatermarkEditId.ANGLE) {
            return R.mipmap.ic_watermark_title_angle_b;
        } else if (watermarkEditId == WatermarkEditId.WORK_CONTENT) {
            return R.mipmap.ic_watermark_title_work_content_b;
        } else if (watermarkEditId == WatermarkEditId.REMARK) {
            return R.mipmap.ic_watermark_title_remark_b;
        } else if (watermarkEditId == WatermarkEditId.WORK_UNIT) {
            return R.mipmap.ic_watermark_title_work_unit_b;
        } else if (watermarkEditId == WatermarkEditId.PROCUREMENT_UNIT) {
            return R.mipmap.ic_watermark_title_procurement_unit_b;
        } else if (watermarkEditId == WatermarkEditId.SURVEY_DESIGN) {
            return R.mipmap.ic_watermark_title_survey_design_b;
        } else if (watermarkEditId == WatermarkEditId.SUPERVISION_UNIT) {
            return R.mipmap.ic_watermark_title_supervision_unit_b;
        } else if (watermarkEditId == WatermarkEditId.DETECTION_UNIT) {
            return R.mipmap.ic_watermark_title_detection_unit_b;
        } else if (watermarkEditId == WatermarkEditId.BUILT_UNIT) {
            return R.mipmap.ic_watermark_title_build_unit_b;
        }
        // Fallback for any id not listed, mirroring the W-variant method.
        return R.mipmap.ic_watermark_title_project_name_b;
    }
}
