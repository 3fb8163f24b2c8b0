/*
 * Runs the camera screen: it opens a preview through CameraManager, lays a watermark or banner
 * over it, and turns a capture into saved files whose first path goes back to the caller through
 * setResult before the activity finishes. Setup waits for runtime permissions, then initView
 * builds the views and starts location, weather and the sensor service. refreshCameraView rebuilds
 * the preview whenever mode, ratio, facing or the HD setting changes, and ends by calling
 * refreshWatermarkView or refreshBannerView, which redraw the overlay for the current orientation
 * and corner. Camera, location, weather and sensor callbacks update the shared fields
 * (orientation, angle, watermarkEditList, bannerEditList) and redraw. A photo moves from
 * onCameraTakePicture into SaveImageAsyncTask, which composes and writes the images.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.zalvolio.camera.CameraErrorCode;
import com.zalvolio.camera.CameraListener;
import com.zalvolio.camera.CameraManager;
import com.zalvolio.camera.view.CameraGLSurfaceView;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.DefConfig;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.BannerEditActivity;
import com.zalvolio.gongpaipai.activity.ContactUsActivity;
import com.zalvolio.gongpaipai.activity.EditActivity;
import com.zalvolio.gongpaipai.activity.PhotoFrameEditActivity;
import com.zalvolio.gongpaipai.activity.WatermarkEditActivity;
import com.zalvolio.gongpaipai.activity.user.InviteFriendActivity;
import com.zalvolio.gongpaipai.activity.user.LoginActivity;
import com.zalvolio.gongpaipai.activity.user.RegisterActivity;
import com.zalvolio.gongpaipai.activity.user.ScanActivity;
import com.zalvolio.gongpaipai.adapter.ShootModeAdapter;
import com.zalvolio.gongpaipai.handler.GestureDirectionHandler;
import com.zalvolio.gongpaipai.handler.TimeHandler;
import com.zalvolio.gongpaipai.model.BannerEdit;
import com.zalvolio.gongpaipai.model.BannerEditId;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.model.ShootScale;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;
import com.zalvolio.gongpaipai.service.SensorService;
import com.zalvolio.gongpaipai.util.DpSpPxUtil;
import com.zalvolio.gongpaipai.util.ImageUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.AlignedTextView;
import com.zalvolio.gongpaipai.widget.BottomDialog;
import com.zalvolio.gongpaipai.widget.DetailGallery;
import com.zalvolio.gongpaipai.widget.OverCameraView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 相机
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener, CameraListener, AMapLocationListener, WeatherSearch.OnWeatherSearchListener {

    /**
     * Holds the preview, the tap overlay, the watermark or banner, the zoom/exposure label and the
     * loading view. refreshCameraView clears it and fills it again, so its children are replaced
     * on every mode or setting change.
     */
    private RelativeLayout baseRelativeLayout;
    /**
     * Recreated by each refreshCameraView; onResume and onPause forward to whichever instance is
     * current, and stopRecording clears its watermark bitmap.
     */
    private CameraGLSurfaceView cameraGLSurfaceView;
    private OverCameraView overCameraView;

    /**
     * Created in initView, which runs only once the permissions are granted.
     */
    private CameraManager cameraManager;

    private int screenWidth;
    private int screenHeight;

    /**
     * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener. It drives overlay
     * rotation, swipe directions for exposure, photo rotation in SaveImageAsyncTask and the
     * recording overlay position. The delayed refresh methods set it to 0 for a moment and restore
     * it 20 ms later.
     */
    private int orientation = 0; // 手机旋转角度 0 90 180 270
    private OrientationEventListener orientationEventListener;
    /**
     * Time of the last accepted orientation change, used to ignore further changes for one second.
     */
    private long orientationTime;

    private ShootMode shootMode = ShootMode.PICTURE;
    /**
     * Stored int value of a ShootScale, compared with the SCALE_9_16 and SCALE_3_4 values; any
     * value other than 9:16 is laid out as 3:4.
     */
    private int shootScale;
    /**
     * One of off, auto or on, compared without regard to case; onClick cycles through them, and
     * any other stored value shows as off.
     */
    private String flashMode;
    private int cameraFacing; // 摄像头类型：0-后置 1-前置
    /**
     * Passed to cameraManager.initCamera, so changing it in the more dialog rebuilds the preview.
     */
    private boolean isHDPicture;
    private boolean isAntiShake;
    /**
     * When set, SaveImageAsyncTask also writes the rotated photo without its overlay and returns
     * that path as the second entry.
     */
    private boolean isSaveOriginalImage;

    private LinearLayout topMenuLayout;
    private TextView nicknameTextView;
    private TextView industryJobTextView;
    private LinearLayout recordTimeLayout;
    private TextView recordTimeTextView;
    private ImageButton watermarkBgButton;
    private ImageButton watermarkZoomButton;
    private ImageButton moreButton;

    // 水印
    private List<WatermarkEdit> watermarkEditList;
    /**
     * Rows added to watermarkView in the last refresh, in list order; setAllWatermarkLayoutPadding
     * pads them by position.
     */
    private List<LinearLayout> watermarkLayoutList; // 水印所有布局
    private LinearLayout watermarkView; // 水印内容
    /**
     * Project-name row of the current watermark, or null when that item is unchecked; whether it
     * exists decides if the coloured title style is applied.
     */
    private LinearLayout projectNameLayout;
    /**
     * Set to null at the start of each watermark refresh, together with the weather and angle
     * views, and recreated only if the project-name item is checked.
     */
    private TextView projectNameContentTextView;
    private TextView timeTextView;
    /**
     * Null when the weather row is not shown; onWeatherLiveSearched checks this before it writes
     * live weather text.
     */
    private TextView weatherTextView;
    /**
     * Null unless the angle row is shown; the sensor receiver updates it only when it is non-null
     * and visible.
     */
    private TextView angleTextView;
    /**
     * Content of the project-name item, taken while the watermark is built; used in file paths and
     * in the saved shoot record.
     */
    private String projectName;
    /**
     * Centred label that shows zoom as white N.Nx, or exposure in the main colour, while a gesture
     * runs; it is hidden again on touch up and on every overlay refresh.
     */
    private TextView popValueTextView;
    /**
     * Loading indicator inflated once and added again on each overlay refresh; the handler shows
     * it when camera init starts and hides it when init ends.
     */
    private View loadingView;
    /**
     * True when at least one watermark item is checked; otherwise the overlay shows the empty-hint
     * text.
     */
    private boolean isShowWatermark;

    // Banner
    private List<BannerEdit> bannerEditList;
    /**
     * Banner container built in initBannerView; attached only while the mode is BANNER.
     */
    private LinearLayout bannerView;

    // 拍照-录像
    private DetailGallery shootModeGallery;
    /**
     * Its select index follows the gallery's selection so the adapter can mark the current item.
     */
    private ShootModeAdapter shootModeAdapter;
    private Button takePhotoButton;
    private Button recordingStartButton;
    private Button recordingStopButton;
    /**
     * Press animation played on the shutter button.
     */
    private Animation btnZoomOutAnimation;
    private Animation imgZoomOutAnimation;

    // 更多
    private Dialog moreDialog;
    /**
     * Set each time the more dialog opens; the facing toggle in onClick changes its visibility, so
     * it always points at the latest dialog's view.
     */
    private LinearLayout flashModeLayout;
    private ImageView flashModeImageView;
    private LinearLayout shootScaleLayout;
    private ImageView shootScaleImageView;
    private LinearLayout scanLayout;
    private BottomDialog shareDialog;

    // 未注册/登录Dialog
    private Dialog registerLoginDialog;
    // 会员到期Dialog
    private Dialog vipExpiredDialog;

    // 传感器数据
    private float angle = 0;

    // 录像计时
    private Timer videoTimer;
    /**
     * True from startRecording until resetRecordingView; while it is set, orientation changes,
     * overlay taps and preview gestures are ignored.
     */
    private boolean isRecording = false;
    /**
     * Start time in ms of the current recording, or 0 when idle; the timer message shows 0 seconds
     * when it is 0.
     */
    private long startRecordingTime = 0;

    /**
     * Message codes handled by mainHandler; the timer and the camera callbacks post these so the
     * view changes run in handleMessage.
     */
    private static final int WHAT_TIMER = 0;
    private static final int WHAT_TOAST = 1;
    private static final int WHAT_LOADING_SHOW = 2;
    private static final int WHAT_LOADING_DISMISS = 3;

    /**
     * Request codes: the permission code is matched in onRequestPermissionsResult, and the others
     * select the branch in onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION = 1000;
    private static final int REQUEST_CODE_WATERMARK_EDIT = 1001;
    private static final int REQUEST_CODE_BANNER_EDIT = 1002;
    private static final int REQUEST_CODE_EDIT = 1003;
    private static final int REQUEST_CODE_GALLERY = 1004;
    private static final int REQUEST_CODE_USER_INFO = 1005;

    /**
     * Created with no Looper argument while the activity is constructed, so it is bound to the UI
     * thread; timer ticks and camera callbacks are applied here.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case WHAT_TIMER:
                    // 录像计时
                    long second = 0;
                    if (startRecordingTime > 0) {
                        long endRecordingTime = System.currentTimeMillis();
                        // Whole seconds since the start, e.g. 2750 ms elapsed gives 2;
                        // TimeHandler.formatTimer formats the label.
                        second = (endRecordingTime - startRecordingTime) / 1000;
                    }
                    recordTimeTextView.setText(TimeHandler.formatTimer(second));
                    break;
                case WHAT_TOAST:
                    // arg1 carries a string resource id chosen in onCameraError.
                    int resId = msg.arg1;
                    showToast(resId);
                    break;
                case WHAT_LOADING_SHOW:
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    break;
                case WHAT_LOADING_DISMISS:
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    // Refreshes the watermark clock once camera init has finished.
                    refreshTimeTextView();
                    break;
            }
        }
    };

    /**
     * Start point of a one-finger swipe on the preview. It is reset each time a swipe step changes
     * exposure, so each further 16 dp of travel counts as a new step.
     */
    private float cameraViewTouchStartX = 0;
    private float cameraViewTouchStartY = 0;
    /**
     * Distance between two fingers at the previous pinch step, compared with the new distance to
     * zoom in or out.
     */
    private double eventStartLength;
    private double eventEndLength;

    /**
     * Down position of a touch on the watermark, used on release to tell a tap from a swipe.
     */
    private float watermarkViewTouchStartX = 0;
    private float watermarkViewTouchStartY = 0;

    /**
     * False until the first onResume finishes, so the first resume skips the overlay refresh and
     * location start that initView has already done.
     */
    private boolean isFirstFlog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen size in pixels, read once. Preview height is derived from the width: e.g. 1080
        // wide gives 1440 at 3:4 and 1920 at 9:16.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        if (isShowStatusBar()) {
            setAndroidNativeLightStatusBar(false); // 设置状态栏模式
        } else {
            hideStatusBar(); // 隐藏状态栏
        }

        setContentView(R.layout.activity_camera);

        // 初始化预设数据
        shootScale = app.getPreferenceHandler().getInt("shoot_scale", DefConfig.SHOOT_SCALE);
        flashMode = app.getPreferenceHandler().getString("flash_mode", "off");
        cameraFacing = app.getPreferenceHandler().getInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_BACK);
        isHDPicture = app.getPreferenceHandler().getBoolean("hd_picture", true);
        isAntiShake = app.getPreferenceHandler().getBoolean("anti_shake", false);
        isSaveOriginalImage = app.getPreferenceHandler().getBoolean("save_original_image", true);
        // Watermark style fields are loaded before the item lists; refreshWatermarkView reads
        // both.
        initWatermarkSPValue();
        watermarkEditList = getWatermarkData();
        bannerEditList = getBannerData();

        // 6.0 运行时请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeExternalStorage = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readExternalStorage = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            int fineLocation = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocation = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int readPhoneState = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            int camera = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            int recordAudio = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);

            if (writeExternalStorage != PackageManager.PERMISSION_GRANTED || readExternalStorage != PackageManager.PERMISSION_GRANTED ||
                    fineLocation != PackageManager.PERMISSION_GRANTED || coarseLocation != PackageManager.PERMISSION_GRANTED ||
                    readPhoneState != PackageManager.PERMISSION_GRANTED || camera != PackageManager.PERMISSION_GRANTED || recordAudio != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION);
            } else {
                initView();
            }
        } else {
            initView();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null checks cover a resume before initView has run, e.g. while the permission prompt
        // is showing.
        if (cameraGLSurfaceView != null) {
            cameraGLSurfaceView.onResume();
        }
        if (orientationEventListener != null) {
            orientationEventListener.enable();
        }
        // The receiver is registered on every resume and unregistered on every pause, so angle
        // updates arrive only while the screen is in front.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvolio.gongpaipai.service.SensorService.ACTION_SENSOR");
        registerReceiver(sensorBroadcastReceiver, intentFilter);

        // Later resumes, e.g. on return from an editor, redraw the overlay so the time and saved
        // edits show, and fetch the location again when an item needs it.
        if (isFirstFlog) {
            if (shootMode == ShootMode.BANNER) {
                refreshBannerView(true);
            } else {
                refreshWatermarkView(true);
            }
            if (isNeedLocation(watermarkEditList, bannerEditList)) {
                startLocation(this);
            }
        }
        isFirstFlog = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty result array, as when the prompt is cancelled, counts as denied. A single
            // denial leaves the screen without views and shows a toast.
            boolean isPermissionForbidden = grantResults.length == 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isPermissionForbidden = true;
                    break;
                }
            }
            if (!isPermissionForbidden) {
                initView();
            } else {
                showToast(R.string.request_permissions_error);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_watermark_bg_imgBtn:
                // 水印背景
                Intent intentWatermarkEdit = new Intent(this, WatermarkEditActivity.class);
                // Edit mode 0 is the same extra that a tap on the watermark sends; the result
                // reloads the watermark in onActivityResult.
                intentWatermarkEdit.putExtra("watermark_edit_mode", 0);
                startActivityForResult(intentWatermarkEdit, REQUEST_CODE_WATERMARK_EDIT);
                break;
            case R.id.main_watermark_zoom_imgBtn:
                // 水印缩放
                watermarkZoomIndex++;
                if (watermarkZoomIndex >= DefConfig.WATERMARK_ZOOM_ARRAY.length) {
                    watermarkZoomIndex = 0;
                }
                app.getPreferenceHandler().putValue("watermark_zoom_index", watermarkZoomIndex);
                showToast(DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex] + "x");
                // Uses the delayed refresh because the size changes, and the rotated placement
                // reads the view's measured size.
                delayedRefreshWatermarkView();
                app.getuMengEventHandler().watermarkStyle(app);
                break;
            case R.id.main_more_imgBtn:
                showMoreDialog();
                break;
            case R.id.main_take_photo_btn:
                // The time row is refreshed first so the overlay captured for the photo shows the
                // moment of capture.
                refreshTimeTextView();
                v.startAnimation(btnZoomOutAnimation);
                cameraManager.takePicture();
                // Stays disabled until onCameraTakePicture or onCameraError enables it again, so a
                // second tap cannot start another capture.
                takePhotoButton.setEnabled(false);
                // Any scale other than 9:16 is reported as 3:4.
                if (shootScale == ShootScale.SCALE_9_16.getValue()) {
                    app.getuMengEventHandler().pictureOutputInfo(orientation, shootMode, ShootScale.SCALE_9_16);
                } else {
                    app.getuMengEventHandler().pictureOutputInfo(orientation, shootMode, ShootScale.SCALE_3_4);
                }
                app.saveShootRecordData(projectName, shootMode);
                break;
            case R.id.main_recording_start_btn:
                refreshTimeTextView();
                startRecording();
                break;
            case R.id.main_recording_stop_btn:
                stopRecording();
                // stopRecording only queues the timer message that zeroes the label, so this still
                // reads the final elapsed time.
                app.getuMengEventHandler().videoOutputInfo(orientation, recordTimeTextView.getText().toString());
                app.saveShootRecordData(projectName, shootMode);
                break;
            case R.id.more_dialog_flash_mode_ll:
                // 轻击更改闪光模式
                if ("off".equalsIgnoreCase(flashMode)) {
                    flashMode = "auto";
                } else if ("auto".equalsIgnoreCase(flashMode)) {
                    flashMode = "on";
                } else {
                    flashMode = "off";
                }
                initFlashModeView();
                // The icon is updated, the camera is told and the choice is saved, without a
                // rebuild of the preview.
                cameraManager.setFlashMode(flashMode);
                app.getPreferenceHandler().putValue("flash_mode", flashMode);
                break;
            case R.id.more_dialog_camera_facing_ll:
                // 更改前后相机
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
                app.getPreferenceHandler().putValue("camera_facing", cameraFacing);
                // The flash control is shown only for the back camera outside video mode, the same
                // rule showMoreDialog applies.
                if (shootMode != ShootMode.VIDEO && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    flashModeLayout.setVisibility(View.VISIBLE);
                } else {
                    flashModeLayout.setVisibility(View.INVISIBLE);
                }
                // The preview is rebuilt so CameraManager opens again with the new facing.
                refreshCameraView();
                break;
            case R.id.more_dialog_shoot_scale_ll:
                // 更改拍摄比例
                if (shootScale == ShootScale.SCALE_3_4.getValue()) {
                    shootScale = ShootScale.SCALE_9_16.getValue();
                } else {
                    shootScale = ShootScale.SCALE_3_4.getValue();
                }
                initShootScaleView();
                app.getPreferenceHandler().putValue("shoot_scale", shootScale);
                refreshCameraView();
                break;
            case R.id.scan_lv:
                // 扫一扫
                Intent scanIntent = new Intent(this, ScanActivity.class);
                startActivityForResult(scanIntent, REQUEST_CODE_USER_INFO);
                break;
            case R.id.more_dialog_share_friend_lv:
                // 分享好友
                showShareDialog();
                break;
            case R.id.more_dialog_contact_us_lv:
                // 联系我们
                Intent intentContactUs = new Intent(this, ContactUsActivity.class);
                startActivity(intentContactUs);
                break;
            case R.id.register_login_dialog_btn:
                // 注册
                if (registerLoginDialog != null && registerLoginDialog.isShowing()) {
                    registerLoginDialog.dismiss();
                }
                Intent intentRegister = new Intent(this, RegisterActivity.class);
                startActivity(intentRegister);
                break;
            case R.id.register_login_dialog_login_txt:
                // 登录
                if (registerLoginDialog != null && registerLoginDialog.isShowing()) {
                    registerLoginDialog.dismiss();
                }
                Intent intentLogin = new Intent(this, LoginActivity.class);
                startActivity(intentLogin);
                break;
            case R.id.vip_expired_dialog_btn:
                // 会员到期-马上续费
                if (vipExpiredDialog != null && vipExpiredDialog.isShowing()) {
                    vipExpiredDialog.dismiss();
                }
                Intent intentInviteFriend = new Intent(this, InviteFriendActivity.class);
                startActivity(intentInviteFriend);
                break;
            case R.id.share_dialog_wx_imgBtn:
                // 微信好友
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                // Each share button closes the sheet first, then passes the same download link
                // with a target number (1 or 2) to its share handler and logs an event that names
                // the channel.
                app.getWxHandler().shareUrl("https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai", 1);
                app.getuMengEventHandler().shareApp("WeChat");
                break;
            case R.id.share_dialog_circle_imgBtn:
                // 微信朋友圈
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                app.getWxHandler().shareUrl("https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai", 2);
                app.getuMengEventHandler().shareApp("Wechat Moments");
                break;
            case R.id.share_dialog_qq_imgBtn:
                // QQ好友
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                app.getQqShareHandler().shareUrl(this, null, "https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai", 1);
                app.getuMengEventHandler().shareApp("QQ");
                break;
            case R.id.share_dialog_qzone_imgBtn:
                // QQ空间
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                app.getQqShareHandler().shareUrl(this, null, "https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai", 2);
                app.getuMengEventHandler().shareApp("Qzone");
                break;
            case R.id.share_dialog_sms_imgBtn:
                // 短信
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                // smsto with no number opens a blank message whose body holds the share text and
                // the link.
                Intent intentSms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intentSms.putExtra("sms_body", getString(R.string.sms_text) + "https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai");
                intentSms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentSms);
                app.getuMengEventHandler().shareApp("SMS");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing the GL view and the orientation listener stops preview rendering and rotation
        // updates while the screen is hidden.
        if (cameraGLSurfaceView != null) {
            cameraGLSurfaceView.onPause();
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored here.
        try {
            unregisterReceiver(sensorBroadcastReceiver);
        } catch (IllegalArgumentException e) {
        }
        // A recording in progress is stopped on pause, and the recording controls are reset.
        if (shootMode == ShootMode.VIDEO && isRecording) {
            stopRecording();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Style fields are reloaded after the item list, since the editor can change either of
        // them.
        if (requestCode == REQUEST_CODE_WATERMARK_EDIT) {
            if (resultCode == RESULT_OK) {
                watermarkEditList = getWatermarkData();
                initWatermarkSPValue();
                refreshWatermarkView(true);
            }
        } else if (requestCode == REQUEST_CODE_BANNER_EDIT) {
            if (resultCode == RESULT_OK) {
                bannerEditList = getBannerData();
                refreshBannerView(true);
            }
        } else if (requestCode == REQUEST_CODE_EDIT) {
            // The gallery selection is still on the edit entry, so it is moved back to the current
            // mode whatever the result.
            restoreShootModeGallery();
            if (resultCode == RESULT_OK) {
                watermarkEditList = getWatermarkData();
                refreshWatermarkView(true);
                refreshThumbnailView();

                // Without data the screen stays open. Otherwise the edited file's path is passed
                // back as a one-item system_pic_path_list and the activity closes, the same result
                // shape as after a photo or a video.
                if (data == null) {
                    return;
                }
                String path = data.getStringExtra("path");
                String[] paths = new String[]{path};
                Intent returnIntent = new Intent();
                Bundle extras = new Bundle();
                extras.putStringArray("system_pic_path_list", paths);
                returnIntent.putExtras(extras);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            if (resultCode == RESULT_OK) {
                refreshThumbnailView();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the sensor service started in initView.
        stopService(new Intent(this, SensorService.class));
    }

    @Override
    public void onCameraInitStart() {
        // The init callbacks only post to mainHandler, so the loading view changes happen in
        // handleMessage.
        mainHandler.sendEmptyMessage(WHAT_LOADING_SHOW);
    }

    @Override
    public void onCameraInitEnd() {
        mainHandler.sendEmptyMessage(WHAT_LOADING_DISMISS);
    }

    @Override
    public void onCameraTakePicture(Bitmap bitmap) {
        // Enables the shutter that onClick disabled, then composes and saves the photo in the
        // background.
        takePhotoButton.setEnabled(true);
        new SaveImageAsyncTask().execute(bitmap);
    }

    @Override
    public void onCameraRecordingEnd(String path) {
        // Asks the media scanner to index the new video, then returns its path to the caller and
        // closes.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        refreshThumbnailView();

        String[] paths = new String[]{path};
        Intent returnIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putStringArray("system_pic_path_list", paths);
        returnIntent.putExtras(extras);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onCameraError(CameraErrorCode errorCode) {
        // Every error enables the shutter again. The toast is posted through mainHandler with a
        // message chosen by error code, and a recording failure also resets the recording
        // controls. Codes other than the two named ones show the open-camera message.
        takePhotoButton.setEnabled(true);
        Message msg = new Message();
        msg.what = WHAT_TOAST;
        if (errorCode == CameraErrorCode.TAKE_PICTURE_FAILED) {
            msg.arg1 = R.string.take_picture_failed;
        } else if (errorCode == CameraErrorCode.RECORDING_FAILED) {
            msg.arg1 = R.string.recording_failed;
            resetRecordingView();
        } else {
            msg.arg1 = R.string.open_camera_failed;
        }
        mainHandler.sendMessage(msg);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Error code 0 means success. The location is written into both the watermark and
            // banner items and saved, and then only the overlay of the current mode is redrawn.
            if (aMapLocation.getErrorCode() == 0) {
                LogUtil.i("GPP", "--------------------获取位置信息成功-------------------");

                watermarkEditList = refreshWatermarkLocationData(watermarkEditList, aMapLocation, false);
                saveWatermarkData(watermarkEditList);
                bannerEditList = refreshBannerLocationData(bannerEditList, aMapLocation);
                saveBannerData(bannerEditList);

                if (shootMode == ShootMode.BANNER) {
                    refreshBannerView(true);
                } else {
                    refreshWatermarkView(true);
                }
            } else {
                LogUtil.e("GPP", "获取位置信息失败 getErrorCode = " + aMapLocation.getErrorCode());
            }
        } else {
            LogUtil.e("GPP", "获取位置信息失败 aMapLocation == null");
        }
    }

    @Override
    public void initLocation() {
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            // the SDK refuses before its privacy consent (GPPApplication gives it at start)
            throw new IllegalStateException(e);
        }
        // With setOnceLocation true, each start delivers one fix to onLocationChanged; initView
        // and later resumes start it again when an item needs the location.
        locationOption = new AMapLocationClientOption();
        //高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否gps优先
        locationOption.setGpsFirst(false);
        //设置网络请求超时时间
        locationOption.setHttpTimeOut(10000);
        //设置定位间隔,单位毫秒
        locationOption.setInterval(2000);
        //设置是否返回地址信息
        locationOption.setNeedAddress(true);
        //设置是否只定位一次
        locationOption.setOnceLocation(true);
        //设置是否返回最近精度最高的一次定位结果
        locationOption.setOnceLocationLatest(false);
        //设置访问定位服务的协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        //设置是否使用传感器
        locationOption.setSensorEnable(false);
        //设置是否开启wifi扫描
        locationOption.setWifiScan(true);
        //设置是否使用缓存定位
        locationOption.setLocationCacheEnable(true);
        //设置逆地理信息的语言
        locationOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
    }

    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult localWeatherLiveResult, int rCode) {
        // Code 1000 is treated as success; any other code, or a missing live result, shows the
        // weather-failed toast.
        if (rCode == 1000) {
            if (localWeatherLiveResult != null && localWeatherLiveResult.getLiveResult() != null) {
                LogUtil.i("GPP", "--------------------获取天气信息成功-------------------");

                LocalWeatherLive weatherLive = localWeatherLiveResult.getLiveResult();
                // The list is updated and saved even when the weather row is not on screen.
                watermarkEditList = refreshWeatherData(watermarkEditList, weatherLive);
                if (weatherTextView != null) {
                    String weather = weatherLive.getWeather();
                    String temperature = weatherLive.getTemperature();
                    String windDirection = weatherLive.getWindDirection();
                    // 风
                    String windStr = getString(R.string.wind);
                    String windPower = weatherLive.getWindPower();
                    String levelStr = getString(R.string.level);
                    // The parts are joined as weather, space, temperature with a degree sign,
                    // space, direction plus the wind word, space, then power plus the level word;
                    // e.g. Sunny, 25, NE and 3 give Sunny 25° NE<wind> 3<level>.
                    weatherTextView.setText(StringUtil.toDBC(weather + " " + temperature + "°" + " " + windDirection + windStr + " " + windPower + levelStr));
                }
                saveWatermarkData(watermarkEditList);
            } else {
                LogUtil.e("GPP", "获取天气信息失败 localWeatherLiveResult = null");
                showToast(R.string.weather_failed);
            }
        } else {
            LogUtil.e("GPP", "获取天气信息失败 code = " + rCode);
            showToast(R.string.weather_failed);
        }
    }

    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int i) {

    }

    @Override
    public void onZoomChange(int value) {
        if (popValueTextView != null) {
            popValueTextView.setVisibility(View.VISIBLE);
            popValueTextView.setTextColor(Color.WHITE);
            // The zoom value is in tenths: 25 is shown as 2.5x.
            popValueTextView.setText(String.format("%.1f", (double) value / 10) + "x");
        }
    }

    @Override
    public void onExposureCompensationChange(int value) {
        if (popValueTextView != null) {
            popValueTextView.setVisibility(View.VISIBLE);
            popValueTextView.setTextColor(ActivityCompat.getColor(this, R.color.main));
            // The exposure value is also in tenths but has no x, e.g. -10 is shown as -1.0, in the
            // main colour to set it apart from zoom.
            popValueTextView.setText(String.format("%.1f", (double) value / 10));
        }
    }

    /**
     * 广播接收传感器服务发送的数据
     */
    private BroadcastReceiver sensorBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the sensor action is handled. The X-angle extra defaults to 0 and is kept in
            // angle for the photo-frame text even when the angle row is hidden.
            if ("com.zalvolio.gongpaipai.service.SensorService.ACTION_SENSOR".equals(intent.getAction())) {
                angle = intent.getFloatExtra("com.zalvolio.gongpaipai.service.SensorService.EXTRA_ANGLE_X", 0);
                if (angleTextView != null && angleTextView.getVisibility() == View.VISIBLE) {
                    angleTextView.setText(StringUtil.toDBC(app.getAngleHandler().getAngleStr(angle)));
                }

                // Every sensor broadcast also updates the watermark clock, which keeps it ticking
                // while the service runs.
                refreshTimeTextView();
            }
        }
    };

    /**
     * Builds the screen once permissions allow it: folders, camera manager, views and listeners,
     * then the first preview, location and weather queries, and the sensor service. The order
     * matters, because the overlay containers, pop label and loading view must exist before
     * refreshCameraView adds them.
     */
    private void initView() {
        app.initFolder();

        // The activity is both the context and the CameraListener that receives the init, picture,
        // recording, zoom and error callbacks.
        cameraManager = new CameraManager(this, this);
        btnZoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_zoom);
        imgZoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.img_zoom);

        baseRelativeLayout = findViewById(R.id.camera_main_base_rl);
        topMenuLayout = findViewById(R.id.camera_main_top_menu_ll);
        nicknameTextView = findViewById(R.id.main_nickname_img);
        industryJobTextView = findViewById(R.id.main_industry_job_img);
        recordTimeLayout = findViewById(R.id.main_record_time_ll);
        recordTimeTextView = findViewById(R.id.main_record_time_txt);
        watermarkBgButton = findViewById(R.id.main_watermark_bg_imgBtn);
        watermarkZoomButton = findViewById(R.id.main_watermark_zoom_imgBtn);
        moreButton = findViewById(R.id.main_more_imgBtn);
        initWatermarkView();
        initBannerView();
        // Created once and added again on every overlay refresh so it stays above the watermark.
        popValueTextView = new TextView(this);
        loadingView = getLayoutInflater().inflate(R.layout.loading_layout, null);

        shootModeGallery = findViewById(R.id.main_shoot_mode_gallery);
        takePhotoButton = findViewById(R.id.main_take_photo_btn);
        recordingStartButton = findViewById(R.id.main_recording_start_btn);
        recordingStopButton = findViewById(R.id.main_recording_stop_btn);

        watermarkBgButton.setOnClickListener(this);
        watermarkZoomButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        recordingStartButton.setOnClickListener(this);
        recordingStopButton.setOnClickListener(this);

        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orien) {
                int iOrientation = 0;
                // Snaps the raw angle: 316 to 359 and 0 to 45 give 0, 46 to 135 give 90, 136 to
                // 225 give 180, and 226 to 315 give 270; e.g. 100 gives 90 and 330 gives 0. A
                // negative reading, for an unknown orientation, matches no band and gives 0.
                if ((orien < 0 || orien > 45) && orien <= 315) {
                    if (orien > 45 && orien <= 135) {
                        iOrientation = 90;
                    } else if (orien > 135 && orien <= 225) {
                        iOrientation = 180;
                    } else if (orien > 225 && orien <= 315) {
                        iOrientation = 270;
                    }
                }
                // 可以判断orientation是否改变
                if (iOrientation != orientation) {
                    // A change is taken at most once per second and never while recording, so the
                    // overlay stays where it was when the video started.
                    if (System.currentTimeMillis() - orientationTime > 1000 && !isRecording) {
                        orientationTime = System.currentTimeMillis();
                        orientation = iOrientation;

                        if (shootMode == ShootMode.BANNER) {
                            refreshBannerView(true);
                        } else {
                            refreshWatermarkView(true);
                        }
                        LogUtil.i("GPP", "------------onOrientationChanged-------------" + orientation);
                    }
                }

            }
        };

        initShootModeView();
        refreshCameraView();
        // 获取位置信息
        if (isNeedLocation(watermarkEditList, bannerEditList)) {
            startLocation(this);
        }
        // 天气
        if (isNeedWeather(watermarkEditList)) {
            String city = app.getPreferenceHandler().getString("city", "上海市");
            startWeatherSearchQuery(city, this);
        }

        // The service sends the angle broadcasts picked up by sensorBroadcastReceiver; onDestroy
        // stops it.
        startService(new Intent(this, SensorService.class));
    }

    private void initWatermarkView() {
        // The watermark container is one vertical column. Its children are replaced on each
        // refresh, while the container itself is reused.
        watermarkView = new LinearLayout(this);
        watermarkView.setOrientation(LinearLayout.VERTICAL);
        watermarkView.setGravity(Gravity.LEFT);
    }

    private void initBannerView() {
        bannerView = new LinearLayout(this);
        bannerView.setOrientation(LinearLayout.VERTICAL);
        bannerView.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.banner_text_padding);
        bannerView.setPadding(padding, padding, padding, padding);
    }

    private void initShootModeView() {
        // Gallery positions are 0 video, 1 edit, 2 picture, 3 photo frame and 4 banner, as handled
        // below; position 2 matches the starting PICTURE mode.
        shootModeAdapter = new ShootModeAdapter(this, ShootMode.values());
        shootModeGallery.setAdapter(shootModeAdapter);
        shootModeAdapter.setSelectIndex(2);
        shootModeGallery.setSelection(2);

        shootModeGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                shootModeAdapter.setSelectIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 滚动结束监听
        shootModeGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acts when the finger lifts, after a 200 ms delay so the gallery has settled on
                // an item. Returning false lets the gallery still handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int index = shootModeGallery.getSelectedItemPosition();
                            // A position that is already the current mode does nothing, so the
                            // preview is rebuilt only on a real change.
                            if (index == 0) {
                                // 录像
                                if (shootMode != ShootMode.VIDEO) {
                                    shootMode = ShootMode.VIDEO;
                                    refreshCameraView();
                                }
                            } else if (index == 1) {
                                // 编辑
                                Intent intent = new Intent(CameraActivity.this, EditActivity.class);
                                // Edit is not a shooting mode: it opens the editor, and
                                // onActivityResult moves the selection back.
                                startActivityForResult(intent, REQUEST_CODE_EDIT);
                            } else if (index == 2) {
                                // 拍照
                                if (shootMode != ShootMode.PICTURE) {
                                    shootMode = ShootMode.PICTURE;
                                    refreshCameraView();
                                }
                            } else if (index == 3) {
                                // 相框
                                if (shootMode != ShootMode.PHOTO_FRAME) {
                                    // The hint shows only the first time photo-frame mode is
                                    // chosen, counted in photo_frame_edit_hint. Choosing the entry
                                    // again while the mode is active opens the frame editor
                                    // instead.
                                    int tipCount = app.getPreferenceHandler().getInt("photo_frame_edit_hint", 0);
                                    if (tipCount < 1) {
                                        showToast(R.string.photo_frame_click_hint);
                                        app.getPreferenceHandler().putValue("photo_frame_edit_hint", tipCount + 1);
                                    }
                                    shootMode = ShootMode.PHOTO_FRAME;
                                    refreshCameraView();
                                } else {
                                    Intent intent = new Intent(CameraActivity.this, PhotoFrameEditActivity.class);
                                    startActivity(intent);
                                }
                            } else if (index == 4) {
                                // Banner
                                if (checkLoginAndVip()) {
                                    if (shootMode != ShootMode.BANNER) {
                                        shootMode = ShootMode.BANNER;
                                        refreshCameraView();
                                    }
                                } else {
                                    restoreShootModeGallery();
                                }
                            }
                        }
                    }, 200);
                }
                return false;
            }
        });

    }

    /**
     * Maps the current mode back to its gallery position, the reverse of the table in
     * initShootModeView.
     */
    private void restoreShootModeGallery() {
        if (shootMode == ShootMode.VIDEO) {
            shootModeGallery.setSelection(0);
        } else if (shootMode == ShootMode.BANNER) {
            shootModeGallery.setSelection(4);
        } else if (shootMode == ShootMode.PICTURE) {
            shootModeGallery.setSelection(2);
        } else if (shootMode == ShootMode.PHOTO_FRAME) {
            shootModeGallery.setSelection(3);
        }
    }

    /**
     * 重置相机布局
     */
    private void refreshCameraView() {
        // Every child is removed, including the overlay and labels, and a new GL view and tap
        // overlay are created; the overlay views come back at the end through the watermark or
        // banner refresh.
        baseRelativeLayout.removeAllViews();

        cameraGLSurfaceView = new CameraGLSurfaceView(this);
        overCameraView = new OverCameraView(this);

        // The preview fills the width. Height is width times 4/3, or times 16/9 for 9:16 and
        // always for video; e.g. 1080 wide gives 1440 or 1920, with integer division rounding
        // down.
        int scaleWidth = screenWidth;
        int scaleHeight = scaleWidth * 4 / 3;
        if (shootMode == ShootMode.VIDEO) {
            scaleHeight = scaleWidth * 16 / 9;
            takePhotoButton.setVisibility(View.GONE);
            recordingStartButton.setVisibility(View.VISIBLE);
            recordingStopButton.setVisibility(View.GONE);
        } else {
            if (shootScale == ShootScale.SCALE_9_16.getValue()) {
                scaleHeight = scaleWidth * 16 / 9;
            }
            takePhotoButton.setVisibility(View.VISIBLE);
            recordingStartButton.setVisibility(View.GONE);
            recordingStopButton.setVisibility(View.GONE);
        }

        // The GL view and the tap overlay share one size, so focus taps land on the same points of
        // the preview.
        RelativeLayout.LayoutParams cameraLayoutParams = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight);
        baseRelativeLayout.addView(cameraGLSurfaceView, cameraLayoutParams);
        baseRelativeLayout.addView(overCameraView, cameraLayoutParams);
        cameraGLSurfaceView.setOnTouchListener(cameraViewTouchListener);
        LogUtil.i("GPP", "SurfaceViewSize:" + scaleWidth + " x " + scaleHeight);

        // Tests whether a full 16:9 preview plus 56 dp still leaves room. E.g. with height 2160,
        // preview 1920 and 56 dp as 168 px, 72 px remain, so the container is pushed down by the
        // top-button size and made that much taller.
        boolean hasNavigationBar = (screenHeight - scaleWidth * 16 / 9 - DpSpPxUtil.dp2px(56)) > 0;
        if (hasNavigationBar) {
            int padding = getResources().getDimensionPixelSize(R.dimen.main_top_btn_size);
            baseRelativeLayout.setPadding(0, padding, 0, 0);
            cameraLayoutParams = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight + padding);
            baseRelativeLayout.setLayoutParams(cameraLayoutParams);
        } else {
            baseRelativeLayout.setPadding(0, 0, 0, 0);
            cameraLayoutParams = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight);
            baseRelativeLayout.setLayoutParams(cameraLayoutParams);
        }

        // The camera is opened on the new surface with the current mode, ratio, flash, facing and
        // HD settings.
        cameraManager.initCamera(cameraGLSurfaceView, shootMode, shootScale, flashMode, cameraFacing, isHDPicture);

        // Banner mode hides the watermark buttons. Both branches add back the overlay, pop label
        // and loading view removed above.
        if (shootMode == ShootMode.BANNER) {
            watermarkBgButton.setVisibility(View.INVISIBLE);
            watermarkZoomButton.setVisibility(View.INVISIBLE);
            delayedRefreshBannerView();
        } else {
            watermarkBgButton.setVisibility(View.VISIBLE);
            watermarkZoomButton.setVisibility(View.VISIBLE);
            refreshWatermarkView(true);
        }
    }

    /**
     * 延时刷新水印View
     */
    private void delayedRefreshWatermarkView() {
        // At 90 and 270 the rotated placement reads the view's width and height. So the view is
        // first laid out hidden at 0 degrees with its new content, then redrawn 20 ms later at the
        // real angle using the measured size. At 0 and 180 the placement does not depend on size,
        // so one refresh is enough.
        if (orientation == 0) {
            refreshWatermarkView(true);
        } else if (orientation == 90) {
            orientation = 0;
            refreshWatermarkView(false);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    orientation = 90;
                    refreshWatermarkView(true);
                }
            }, 20);
        } else if (orientation == 180) {
            refreshWatermarkView(true);
        } else if (orientation == 270) {
            orientation = 0;
            refreshWatermarkView(false);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    orientation = 270;
                    refreshWatermarkView(true);
                }
            }, 20);
        }
    }

    /**
     * The same two-pass refresh as delayedRefreshWatermarkView, applied to the banner.
     */
    private void delayedRefreshBannerView() {
        if (orientation == 0) {
            refreshBannerView(true);
        } else if (orientation == 90) {
            orientation = 0;
            refreshBannerView(false);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    orientation = 90;
                    refreshBannerView(true);
                }
            }, 20);
        } else if (orientation == 180) {
            refreshBannerView(true);
        } else if (orientation == 270) {
            orientation = 0;
            refreshBannerView(false);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    orientation = 270;
                    refreshBannerView(true);
                }
            }, 20);
        }
    }

    /**
     * 刷新水印View
     */
    private void refreshWatermarkView(boolean isVisible) {
        // Returns at once in banner mode or before initView. Otherwise it rebuilds the whole
        // watermark: placement for the current orientation and corner, one row per checked item,
        // background and alpha, then the pop label and loading view on top.
        if (shootMode == ShootMode.BANNER) {
            return;
        }
        if (baseRelativeLayout == null) {
            return;
        }

        // Cleared so that callbacks checking these fields see only rows rebuilt below.
        projectNameLayout = null;
        projectNameContentTextView = null;
        weatherTextView = null;
        angleTextView = null;

        // The pop label and loading view are removed too, so they can be added after the watermark
        // and draw above it.
        baseRelativeLayout.removeView(watermarkView);
        baseRelativeLayout.removeView(popValueTextView);
        baseRelativeLayout.removeView(loadingView);
        watermarkView.removeAllViews();

        // 水印View大小
        float watermarkZoomFactor = DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex];
        // Sizes scale with the zoom factor, e.g. a 300 px width at 1.5 becomes 450 px.
        int watermarkWidth = Float.valueOf(getResources().getDimensionPixelSize(R.dimen.watermark_width) * watermarkZoomFactor).intValue();
        int watermarkWordWidth = Float.valueOf(getResources().getDimensionPixelSize(R.dimen.watermark_word_width) * watermarkZoomFactor).intValue();
        // The title column is one word width per character of the longest title, e.g. 40 px and 4
        // characters give 160 px; when the align index is not 0 it wraps its content instead.
        int watermarkTitleWidth = watermarkWordWidth * getWatermarkTitleMaxLength(watermarkBgIndex, watermarkEditList);
        if (watermarkTitleAlignIndex != 0) {
            watermarkTitleWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        RelativeLayout.LayoutParams wmParam = new RelativeLayout.LayoutParams(watermarkWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // At 0 degrees, parent-alignment rules set the corner, and the view is moved in by
        // textMargin on both axes.
        int textMargin = getResources().getDimensionPixelSize(R.dimen.watermark_text_margin);
        if (orientation == 0) {
            // 0度
            watermarkView.setRotation(0);
            if (watermarkLocationIndex == 0) {
                // 左下角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(textMargin);
                watermarkView.setTranslationY(-textMargin);
            } else if (watermarkLocationIndex == 1) {
                // 左上角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(textMargin);
                watermarkView.setTranslationY(textMargin);
            } else if (watermarkLocationIndex == 2) {
                // 右上角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(-textMargin);
                watermarkView.setTranslationY(textMargin);
            } else if (watermarkLocationIndex == 3) {
                // 右下角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(-textMargin);
                watermarkView.setTranslationY(-textMargin);
            }
        } else if (orientation == 90) {
            // 90度
            watermarkView.setRotation(270);
            // At 90 the view is turned 270 degrees about its centre, so its box on screen is
            // height by width. Shifting by width/2 minus height/2 brings that box's edge to the
            // aligned parent edge, less the margin; e.g. width 600, height 200 and margin 30 give
            // 300 − 100 − 30 = 170 px. The named corner is taken in the device's rotated frame, so
            // the parent edges differ from the 0-degree case.
            if (watermarkLocationIndex == 0) {
                // 左下角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 - textMargin);
                watermarkView.setTranslationY(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 - textMargin);
            } else if (watermarkLocationIndex == 1) {
                // 左上角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(-(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 - textMargin));
                watermarkView.setTranslationY(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 - textMargin);
            } else if (watermarkLocationIndex == 2) {
                // 右上角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(-(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 - textMargin));
                watermarkView.setTranslationY(-(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 - textMargin));
            } else if (watermarkLocationIndex == 3) {
                // 右下角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 - textMargin);
                watermarkView.setTranslationY(-(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 - textMargin));
            }
        } else if (orientation == 180) {
            // 180度
            watermarkView.setRotation(180);
            // At 180 the view is upside down, so each named corner sits at the diagonally opposite
            // screen corner and the margin signs flip.
            if (watermarkLocationIndex == 0) {
                // 左下角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(-textMargin);
                watermarkView.setTranslationY(textMargin);
            } else if (watermarkLocationIndex == 1) {
                // 左上角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(-textMargin);
                watermarkView.setTranslationY(-textMargin);
            } else if (watermarkLocationIndex == 2) {
                // 右上角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(textMargin);
                watermarkView.setTranslationY(-textMargin);
            } else if (watermarkLocationIndex == 3) {
                // 右下角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(textMargin);
                watermarkView.setTranslationY(textMargin);
            }
        } else if (orientation == 270) {
            // 270度
            watermarkView.setRotation(90);
            // At 270 the turn is 90 degrees, and the same half-size shift is applied in the
            // opposite sense, with the margin added instead of subtracted.
            if (watermarkLocationIndex == 0) {
                // 左下角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 + textMargin);
                watermarkView.setTranslationY(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 + textMargin);
            } else if (watermarkLocationIndex == 1) {
                // 左上角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(-(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 + textMargin));
                watermarkView.setTranslationY(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 + textMargin);
            } else if (watermarkLocationIndex == 2) {
                // 右上角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(-(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 + textMargin));
                watermarkView.setTranslationY(-(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 + textMargin));
            } else if (watermarkLocationIndex == 3) {
                // 右下角
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                wmParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 + textMargin);
                watermarkView.setTranslationY(-(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 + textMargin));
            }
        }

        // The touch listener is attached again each time, because the container is added again.
        baseRelativeLayout.addView(watermarkView, wmParam);
        watermarkView.setOnTouchListener(watermarkViewTouchListener);

        isShowWatermark = false;
        // Each checked item becomes one row, in list order: a title or an icon, a colon, then the
        // content. With background 2 or 3, the project-name row gets only its content. Unchecked
        // items add nothing.
        if (watermarkEditList != null && watermarkEditList.size() > 0) {
            watermarkLayoutList = new ArrayList<>();
            // Text size shares the zoom factor with the widths.
            float watermarkTextSize = getResources().getDimensionPixelSize(R.dimen.watermark_text_size) * watermarkZoomFactor;
            for (WatermarkEdit weModel : watermarkEditList) {
                if (weModel.isCheck()) {
                    isShowWatermark = true;

                    if (weModel.getId() == WatermarkEditId.PROJECT_NAME) {
                        // 项目名称
                        projectNameLayout = newWatermarkLayout();
                        if (watermarkBgIndex == 0 || watermarkBgIndex == 1) {
                            if (watermarkTitleAlignIndex == 1) {
                                projectNameLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkZoomFactor, weModel.getId()));
                            } else {
                                AlignedTextView pnTitleRightTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkTitleAlignIndex);
                                pnTitleRightTextView.setText(StringUtil.toDBC(weModel.getTitle()));
                                projectNameLayout.addView(pnTitleRightTextView, new LinearLayout.LayoutParams(watermarkTitleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                projectNameLayout.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize));
                            }
                        }
                        // projectName changes only when this item is checked; otherwise it keeps
                        // its last value.
                        projectName = weModel.getContent();
                        projectNameContentTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize);
                        projectNameContentTextView.setText(StringUtil.toDBC(projectName));
                        projectNameLayout.addView(projectNameContentTextView);
                        watermarkView.addView(projectNameLayout, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(projectNameLayout);
                    } else if (weModel.getId() == WatermarkEditId.TIME) {
                        // 时间
                        LinearLayout time = newWatermarkLayout();
                        if (watermarkTitleAlignIndex == 1) {
                            time.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkZoomFactor, weModel.getId()));
                        } else {
                            AlignedTextView timeTitleRightTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkTitleAlignIndex);
                            timeTitleRightTextView.setText(StringUtil.toDBC(weModel.getTitle()));
                            time.addView(timeTitleRightTextView, new LinearLayout.LayoutParams(watermarkTitleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
                            time.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize));
                        }
                        timeTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize);
                        timeTextView.setText(StringUtil.toDBC(weModel.getContent()));
                        time.addView(timeTextView);
                        watermarkView.addView(time, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(time);
                    } else if (weModel.getId() == WatermarkEditId.WEATHER) {
                        // 天气
                        LinearLayout weather = newWatermarkLayout();
                        if (watermarkTitleAlignIndex == 1) {
                            weather.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkZoomFactor, weModel.getId()));
                        } else {
                            AlignedTextView weatherTitleRightTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkTitleAlignIndex);
                            weatherTitleRightTextView.setText(StringUtil.toDBC(weModel.getTitle()));
                            weather.addView(weatherTitleRightTextView, new LinearLayout.LayoutParams(watermarkTitleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
                            weather.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize));
                        }
                        weatherTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize);
                        weatherTextView.setText(StringUtil.toDBC(weModel.getContent()));
                        weather.addView(weatherTextView);
                        watermarkView.addView(weather, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(weather);
                    } else if (weModel.getId() == WatermarkEditId.ANGLE) {
                        // 角度
                        LinearLayout angle = newWatermarkLayout();
                        if (watermarkTitleAlignIndex == 1) {
                            angle.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkZoomFactor, weModel.getId()));
                        } else {
                            AlignedTextView angleTitleRightTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkTitleAlignIndex);
                            angleTitleRightTextView.setText(StringUtil.toDBC(weModel.getTitle()));
                            angle.addView(angleTitleRightTextView, new LinearLayout.LayoutParams(watermarkTitleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
                            angle.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize));
                        }
                        angleTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize);
                        angleTextView.setText(StringUtil.toDBC(weModel.getContent()));
                        angle.addView(angleTextView);
                        watermarkView.addView(angle, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(angle);
                    } else {
                        // 水印区域
                        LinearLayout wl = newWatermarkLayout();
                        if (watermarkTitleAlignIndex == 1) {
                            wl.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkZoomFactor, weModel.getId()));
                        } else {
                            AlignedTextView lTitleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize, watermarkTitleAlignIndex);
                            lTitleTextView.setText(StringUtil.toDBC(weModel.getTitle()));
                            wl.addView(lTitleTextView, new LinearLayout.LayoutParams(watermarkTitleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
                            wl.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize));
                        }
                        TextView wContentTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, watermarkTextSize);
                        wContentTextView.setText(StringUtil.toDBC(weModel.getContent()));
                        wl.addView(wContentTextView);
                        watermarkView.addView(wl, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(wl);
                    }
                }
            }
        }
        // Background 1 is white; 2 and 3 are white with a blue or orange title row when a
        // project-name row exists; any other index is transparent.
        if (isShowWatermark) {
            if (watermarkBgIndex == 1) {
                // 水印背景-白色
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                setAllWatermarkLayoutPadding(false);
            } else if (watermarkBgIndex == 2) {
                // 水印背景-白色，蓝色标题
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                if (projectNameLayout == null) {
                    setAllWatermarkLayoutPadding(false);
                } else {
                    setAllWatermarkLayoutPadding(true);
                    addWatermarkTitleViewStyle(R.drawable.watermark_title_bg_blue);
                }
            } else if (watermarkBgIndex == 3) {
                // 水印背景-白色，橙色标题
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                if (projectNameLayout == null) {
                    setAllWatermarkLayoutPadding(false);
                } else {
                    setAllWatermarkLayoutPadding(true);
                    addWatermarkTitleViewStyle(R.drawable.watermark_title_bg_orange);
                }
            } else {
                // 水印背景-透明
                watermarkView.setBackgroundColor(Color.TRANSPARENT);
                setAllWatermarkLayoutPadding(false);
            }
            // The alpha setting is a percentage of transparency: e.g. 40 gives 255 − 102 = 153.
            watermarkView.getBackground().setAlpha(255 - Double.valueOf((watermarkAlphaValue * 255 / 100)).intValue());
        } else {
            // With nothing checked, a white hint shows on a clear background, which still leaves a
            // target that opens the editor on tap.
            watermarkView.setBackgroundColor(Color.TRANSPARENT);
            TextView watermarkEmptyTextView = new TextView(this);
            watermarkEmptyTextView.setText(R.string.watermark_empty_hint);
            watermarkEmptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.value_text_size));
            watermarkEmptyTextView.setTextColor(Color.WHITE);
            watermarkView.addView(watermarkEmptyTextView);
        }
        // Passing false keeps the layout but hides the view; the first pass of the delayed refresh
        // does this.
        watermarkView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        popValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        popValueTextView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams pvtParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pvtParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The pop label turns the same way as the overlay, so its text reads upright to the user.
        if (orientation == 0) {
            popValueTextView.setRotation(0);
        } else if (orientation == 90) {
            popValueTextView.setRotation(270);
        } else if (orientation == 180) {
            popValueTextView.setRotation(180);
        } else if (orientation == 270) {
            popValueTextView.setRotation(90);
        }
        baseRelativeLayout.addView(popValueTextView, pvtParam);

        RelativeLayout.LayoutParams loadingParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        baseRelativeLayout.addView(loadingView, loadingParam);
    }

    /**
     * Pads the rows as one block: outer padding on the left and right of each row, top padding on
     * the first row, bottom on the last, nothing in between, and padding all round for a single
     * row. With a title row, the top padding (paddingTop) goes to position 1 instead, and
     * addWatermarkTitleViewStyle sets the title row's own padding afterwards. E.g. three rows with
     * a title: position 1 gets paddingTop and position 2 gets the bottom padding.
     */
    private void setAllWatermarkLayoutPadding(boolean isWatermarkTitle) {
        int padding = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding);
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding_top);
        if (watermarkLayoutList != null && watermarkLayoutList.size() > 0) {
            if (watermarkLayoutList.size() == 1) {
                watermarkLayoutList.get(0).setPadding(padding, padding, padding, padding);
            } else {
                for (int i = 0; i < watermarkLayoutList.size(); i++) {
                    LinearLayout l = watermarkLayoutList.get(i);
                    if (isWatermarkTitle) {
                        if (i == 1) {
                            l.setPadding(padding, paddingTop, padding, i == watermarkLayoutList.size() - 1 ? padding : 0);
                        } else if (i == watermarkLayoutList.size() - 1) {
                            l.setPadding(padding, 0, padding, padding);
                        } else {
                            l.setPadding(padding, 0, padding, 0);
                        }
                    } else {
                        if (i == 0) {
                            l.setPadding(padding, padding, padding, 0);
                        } else if (i == watermarkLayoutList.size() - 1) {
                            l.setPadding(padding, 0, padding, padding);
                        } else {
                            l.setPadding(padding, 0, padding, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Styles the project-name row as a coloured title bar: centred content, less bottom padding,
     * the same alpha as the body, and white bold content 3% larger. The caller must already have
     * built projectNameLayout.
     */
    private void addWatermarkTitleViewStyle(int resId) {
        projectNameLayout.setBackgroundResource(resId);
        if (watermarkBgIndex == 2 || watermarkBgIndex == 3) {
            projectNameLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            projectNameLayout.setGravity(Gravity.LEFT);
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding);
        projectNameLayout.setPadding(padding, padding, padding, padding / 2);
        // 透明度
        projectNameLayout.getBackground().setAlpha(255 - Double.valueOf((watermarkAlphaValue * 255 / 100)).intValue());
        if (projectNameContentTextView != null) {
            projectNameContentTextView.setTextColor(Color.WHITE);
            // Scales the current size, e.g. 30 px becomes 30.9 px.
            projectNameContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, projectNameContentTextView.getTextSize() * 1.03f);
            projectNameContentTextView.getPaint().setFakeBoldText(true);
        }
    }

    /**
     * 刷新Banner View
     */
    private void refreshBannerView(boolean isVisible) {
        // Returns outside banner mode or before initView. It rebuilds the banner strip for the
        // current orientation, fills it from the checked items, and adds the pop label and loading
        // view back on top.
        if (shootMode != ShootMode.BANNER) {
            return;
        }
        if (baseRelativeLayout == null) {
            return;
        }
        baseRelativeLayout.removeView(bannerView);
        baseRelativeLayout.removeView(popValueTextView);
        baseRelativeLayout.removeView(loadingView);
        bannerView.removeAllViews();

        // Banner
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.banner_text_margin);
        param.setMargins(margin, margin, margin, margin);

        // Banner外-预览框空白区域高度
        int fullPreviewHeight = screenWidth * 4 / 3;
        if (shootScale == ShootScale.SCALE_9_16.getValue()) {
            fullPreviewHeight = screenWidth * 16 / 9;
        }
        int bannerParentMarginHeight = fullPreviewHeight - screenWidth;

        // Upright, the banner spans the top edge; at 180 it sits at the bottom, upside down. At 90
        // and 270 it is turned and shifted to lie along the left or right edge, using its size
        // from the previous layout.
        if (orientation == 0) {
            // 0度
            bannerView.setRotation(0);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bannerView.setTranslationX(0);
            bannerView.setTranslationY(0);
        } else if (orientation == 90) {
            // 90度
            bannerView.setRotation(270);
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bannerView.setTranslationX(bannerView.getHeight() / 2 - bannerView.getWidth() / 2);
            bannerView.setTranslationY(bannerView.getWidth() / 2 - bannerView.getHeight() / 2 + bannerParentMarginHeight / 2);
        } else if (orientation == 180) {
            // 180度
            bannerView.setRotation(180);
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerView.setTranslationX(0);
            bannerView.setTranslationY(0);
        } else if (orientation == 270) {
            // 270度
            bannerView.setRotation(90);
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bannerView.setTranslationX(-(bannerView.getHeight() / 2 - bannerView.getWidth() / 2));
            bannerView.setTranslationY(bannerView.getWidth() / 2 - bannerView.getHeight() / 2 + bannerParentMarginHeight / 2);
        }
        baseRelativeLayout.addView(bannerView, param);
        // Tapping the banner opens its editor except while recording; the result reloads the
        // banner in onActivityResult.
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    Intent intent = new Intent(CameraActivity.this, BannerEditActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_BANNER_EDIT);
                }
            }
        });

        String bannerTitle = "";
        String bannerTime = "";
        String bannerAddress = "";
        // If an id appears more than once, the last checked one wins; the time is formatted from
        // the clock at refresh time.
        if (bannerEditList != null && bannerEditList.size() > 0) {
            for (BannerEdit beModel : bannerEditList) {
                if (beModel.isCheck()) {
                    if (beModel.getId() == BannerEditId.TITLE) {
                        // 主标题
                        bannerTitle = beModel.getContent();
                    } else if (beModel.getId() == BannerEditId.TIME) {
                        // 时间
                        bannerTime = app.getTimeHandler().getFormat(beModel.getContentFormatIndex(), System.currentTimeMillis());
                    } else if (beModel.getId() == BannerEditId.ADDRESS) {
                        // 地址
                        bannerAddress = beModel.getContent();
                    }
                }
            }
        }
        // Font and zoom indexes are read from preferences on every refresh, so changes made in the
        // banner editor apply on return.
        int bannerFontIndex = app.getPreferenceHandler().getInt("banner_font_index", 0);
        int bannerZoomIndex = app.getPreferenceHandler().getInt("banner_zoom_index", 0);
        Typeface bannerTypeface = getFontTypeface(bannerFontIndex);
        float bannerZoomFactor = DefConfig.BANNER_ZOOM_ARRAY[bannerZoomIndex];
        // 主标题
        TextView mainTitle = new TextView(this);
        mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.banner_title_text_size) * bannerZoomFactor);
        mainTitle.setTextColor(Color.WHITE);
        mainTitle.setMaxLines(2);
        mainTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        mainTitle.getPaint().setFakeBoldText(true);
        if (bannerTypeface != null) {
            mainTitle.setTypeface(bannerTypeface);
        }
        // An empty title shows the banner hint in its place.
        if (TextUtils.isEmpty(bannerTitle)) {
            mainTitle.setText(R.string.banner_empty_hint);
        } else {
            mainTitle.setText(bannerTitle);
        }
        bannerView.addView(mainTitle);
        // The second line shows the address, followed by an ideographic space and the time when a
        // time is set; with only a time, the line starts with that space.
        if (!TextUtils.isEmpty(bannerTime) || !TextUtils.isEmpty(bannerAddress)) {
            // 时间、地址
            TextView otherTitle = new TextView(this);
            otherTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.banner_text_size) * bannerZoomFactor);
            otherTitle.setTextColor(Color.WHITE);
            otherTitle.setMaxLines(2);
            otherTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            if (bannerTypeface != null) {
                otherTitle.setTypeface(bannerTypeface);
            }
            otherTitle.setText(bannerAddress);
            bannerView.addView(otherTitle);
            if (!TextUtils.isEmpty(bannerTime)) {
                otherTitle.setText((bannerAddress + "\u3000" + bannerTime));
            }
        }
        bannerView.setBackgroundColor(ActivityCompat.getColor(this, R.color.banner_bg_red));
        bannerView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        popValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        popValueTextView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams pvtParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pvtParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (orientation == 0) {
            popValueTextView.setRotation(0);
        } else if (orientation == 90) {
            popValueTextView.setRotation(270);
        } else if (orientation == 180) {
            popValueTextView.setRotation(180);
        } else if (orientation == 270) {
            popValueTextView.setRotation(90);
        }
        baseRelativeLayout.addView(popValueTextView, pvtParam);

        RelativeLayout.LayoutParams loadingParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        baseRelativeLayout.addView(loadingView, loadingParam);
    }

    /**
     * 显示更多Dialog
     */
    private void showMoreDialog() {
        // Builds a new dialog on each call. flashModeLayout and the other fields then point to
        // this dialog's views, which the click handler uses.
        moreDialog = new Dialog(this, R.style.BlackDialog);
        View groupView = getLayoutInflater().inflate(R.layout.dialog_more_layout, null);
        moreDialog.setContentView(groupView);
        moreDialog.setCancelable(true);
        moreDialog.setCanceledOnTouchOutside(true);
        moreDialog.show();

        // 闪光模式
        flashModeLayout = groupView.findViewById(R.id.more_dialog_flash_mode_ll);
        flashModeLayout.setOnClickListener(this);
        flashModeImageView = groupView.findViewById(R.id.more_dialog_flash_mode_img);
        // 相机
        groupView.findViewById(R.id.more_dialog_camera_facing_ll).setOnClickListener(this);
        // 比例
        shootScaleLayout = groupView.findViewById(R.id.more_dialog_shoot_scale_ll);
        shootScaleLayout.setOnClickListener(this);
        // 扫一扫
        scanLayout = groupView.findViewById(R.id.scan_lv);
        scanLayout.setOnClickListener(this);
        shootScaleImageView = groupView.findViewById(R.id.more_dialog_shoot_scale_img);
        // 高清图片
        Switch hdPictureSwitch = groupView.findViewById(R.id.more_dialog_hd_picture_switch);
        // 防抖
        Switch antiShakeSwitch = groupView.findViewById(R.id.more_dialog_anti_shake_switch);
        // 保存原片
        Switch saveOriginalImageSwitch = groupView.findViewById(R.id.more_dialog_save_original_image_switch);
        // 分享好友
        groupView.findViewById(R.id.more_dialog_share_friend_lv).setOnClickListener(this);
        // 联系我们
        groupView.findViewById(R.id.more_dialog_contact_us_lv).setOnClickListener(this);

        initFlashModeView();
        // The same visibility rule as the facing toggle in onClick.
        if (shootMode == ShootMode.VIDEO || cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK) {
            // 录像模式 || 非后置摄像头，闪光模式弱化
            flashModeLayout.setVisibility(View.INVISIBLE);
        } else {
            flashModeLayout.setVisibility(View.VISIBLE);
        }
        // The ratio cannot be changed in video, which is always laid out at 16:9.
        if (shootMode == ShootMode.VIDEO) {
            // 录像弱化
            shootScaleLayout.setVisibility(View.INVISIBLE);
        } else {
            shootScaleLayout.setVisibility(View.VISIBLE);
            initShootScaleView();
        }
        // 高清图片
        hdPictureSwitch.setChecked(isHDPicture);
        hdPictureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // HD is passed to initCamera, so the preview is rebuilt; the anti-shake and
                // original-image switches below only update their field and preference.
                isHDPicture = isChecked;
                app.getPreferenceHandler().putValue("hd_picture", isHDPicture);
                refreshCameraView();
            }
        });
        // 防抖
        antiShakeSwitch.setChecked(isAntiShake);
        antiShakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAntiShake = isChecked;
                app.getPreferenceHandler().putValue("anti_shake", isAntiShake);
            }
        });
        // 保存原片开关
        saveOriginalImageSwitch.setChecked(isSaveOriginalImage);
        saveOriginalImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSaveOriginalImage = isChecked;
                app.getPreferenceHandler().putValue("save_original_image", isSaveOriginalImage);
            }
        });

    }

    /**
     * 初始化闪光模式View
     */
    private void initFlashModeView() {
        // Matched without regard to case; any value other than on or auto shows the off icon.
        if ("on".equalsIgnoreCase(flashMode)) {
            // 开
            flashModeImageView.setImageResource(R.mipmap.ic_flash_on);
        } else if ("auto".equalsIgnoreCase(flashMode)) {
            // 自动
            flashModeImageView.setImageResource(R.mipmap.ic_flash_auto);
        } else {
            // 关
            flashModeImageView.setImageResource(R.mipmap.ic_flash_off);
        }
    }

    /**
     * 初始化拍摄比例View
     */
    private void initShootScaleView() {
        if (shootScale == ShootScale.SCALE_9_16.getValue()) {
            // 9:16
            shootScaleImageView.setImageResource(R.mipmap.icshoot_scale_9_16);
        } else {
            // 3:4
            shootScaleImageView.setImageResource(R.mipmap.ic_shoot_scale_3_4);
        }
    }

    /**
     * Renders a view to a bitmap and, in photo modes, scales it to cover the same share of the
     * photo as of the preview. E.g. preview width 1080, bitmap width 540 and photo short side
     * 3024: the first scale is 2, then 3024 / 2 / 540 = 2.8, giving a 1512 px overlay, half the
     * photo, as on screen. Video returns the bitmap unscaled.
     */
    private Bitmap getViewBitmap(View view) {
        Bitmap viewBitmap = ImageUtil.viewToBitmap(view);
        if (shootMode != ShootMode.VIDEO) {
            // 获取最优解
            Camera.Size bestSize = cameraManager.getBestSize();
            if (viewBitmap != null && bestSize != null) {
                // 相机预览界面和照片尺寸不一样大
                float scale;
                // Upright, the bitmap width lies along the preview width, matched to the size's
                // height; turned sideways, it lies along the preview height, matched to the size's
                // width.
                if (orientation == 0 || orientation == 180) {
                    // 0,180度 宽适配
                    scale = 1f * cameraGLSurfaceView.getWidth() / viewBitmap.getWidth();
                    scale = 1f * bestSize.height / scale / viewBitmap.getWidth();
                } else {
                    // 90,270度 高适配
                    scale = 1f * cameraGLSurfaceView.getHeight() / viewBitmap.getWidth();
                    scale = 1f * bestSize.width / scale / viewBitmap.getWidth();
                }
                viewBitmap = ImageUtil.scaleBitmap(viewBitmap, scale);
            }
        }
        return viewBitmap;
    }

    /**
     * 开始录像
     */
    private void startRecording() {
        // The flag is set first, so the orientation listener and gestures stop reacting, then the
        // controls are hidden and start is swapped for stop.
        isRecording = true;

        topMenuLayout.setVisibility(View.INVISIBLE);
        recordTimeLayout.setVisibility(View.VISIBLE);
        watermarkBgButton.setVisibility(View.GONE);
        watermarkZoomButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        shootModeGallery.setVisibility(View.INVISIBLE);
        recordingStartButton.setVisibility(View.GONE);
        recordingStopButton.setVisibility(View.VISIBLE);

        startRecordingTime = System.currentTimeMillis();
        // 录像计时
        videoTimer = new Timer(true);
        videoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.sendEmptyMessage(WHAT_TIMER);
            }
        }, 1000, 500);
        // The current watermark is rendered once and passed along with orientation and corner, so
        // the video carries the overlay as it looked when recording started.
        String videoPath = app.getWatermarkFilePath(projectName, ShootMode.VIDEO);
        Bitmap videoWatermark = getViewBitmap(watermarkView);
        cameraManager.startRecording(orientation, watermarkLocationIndex, videoPath, videoWatermark);
    }

    /**
     * 重置录像View
     */
    private void resetRecordingView() {
        // Restores the controls, cancels the timer and posts one tick with a start time of 0,
        // which shows zero.
        isRecording = false;

        topMenuLayout.setVisibility(View.VISIBLE);
        recordTimeLayout.setVisibility(View.INVISIBLE);
        watermarkBgButton.setVisibility(View.VISIBLE);
        watermarkZoomButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        shootModeGallery.setVisibility(View.VISIBLE);
        recordingStartButton.setVisibility(View.VISIBLE);
        recordingStopButton.setVisibility(View.GONE);

        if (videoTimer != null) {
            videoTimer.cancel();
        }
        startRecordingTime = 0;
        mainHandler.sendEmptyMessage(WHAT_TIMER);
    }

    /**
     * 停止录像
     */
    private void stopRecording() {
        resetRecordingView();
        // Replaces the GL watermark with the empty image before the recorder stops.
        cameraGLSurfaceView.setWatermarkBitmap(0, 0, BitmapFactory.decodeResource(getResources(), R.mipmap.empty));
        cameraManager.stopRecording();
    }

    /**
     * 显示分享Dialog
     */
    private void showShareDialog() {
        // An open share sheet is closed before a new one is built.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }

        shareDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
        View groupView = getLayoutInflater().inflate(R.layout.dialog_share_layout, null);
        shareDialog.setContentView(groupView);
        shareDialog.setCancelable(true);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();

        ImageButton wxImageButton = groupView.findViewById(R.id.share_dialog_wx_imgBtn);
        ImageButton circleImageButton = groupView.findViewById(R.id.share_dialog_circle_imgBtn);
        ImageButton qqImageButton = groupView.findViewById(R.id.share_dialog_qq_imgBtn);
        ImageButton qZoneImageButton = groupView.findViewById(R.id.share_dialog_qzone_imgBtn);
        ImageButton smsImageButton = groupView.findViewById(R.id.share_dialog_sms_imgBtn);

        wxImageButton.setOnClickListener(this);
        circleImageButton.setOnClickListener(this);
        qqImageButton.setOnClickListener(this);
        qZoneImageButton.setOnClickListener(this);
        smsImageButton.setOnClickListener(this);
    }

    /**
     * 显示注册|登录Dialog
     */
    private void showRegisterLoginDialog() {
        registerLoginDialog = new Dialog(this, R.style.BlackDialog);
        View groupView = getLayoutInflater().inflate(R.layout.dialog_register_login_layout, null);
        registerLoginDialog.setContentView(groupView);
        registerLoginDialog.setCancelable(true);
        registerLoginDialog.setCanceledOnTouchOutside(true);
        registerLoginDialog.show();

        groupView.findViewById(R.id.register_login_dialog_btn).setOnClickListener(this);
        groupView.findViewById(R.id.register_login_dialog_login_txt).setOnClickListener(this);
    }

    /**
     * 显示会员到期Dialog
     */
    private void showVipExpiredDialog() {
        vipExpiredDialog = new Dialog(this, R.style.BlackDialog);
        View groupView = getLayoutInflater().inflate(R.layout.dialog_vip_expired_layout, null);
        vipExpiredDialog.setContentView(groupView);
        vipExpiredDialog.setCancelable(true);
        vipExpiredDialog.setCanceledOnTouchOutside(true);
        vipExpiredDialog.show();
        groupView.findViewById(R.id.vip_expired_dialog_btn).setOnClickListener(this);
    }

    /**
     * 检查是否已登录且为会员，否则弹出对应Dialog
     */
    private boolean checkLoginAndVip() {
        // With no user, the register/login dialog opens; a user who is not a member gets the
        // renewal dialog. Both cases return false.
        if (app.getUser_2() == null) {
            showRegisterLoginDialog();
            return false;
        }
        if (!app.getUser_2().isVip()) {
            showVipExpiredDialog();
            return false;
        }
        return true;
    }

    /*-----------------------------------------------手势----------------------------------------------------*/

    /**
     * 监听比例缩放或曝光补偿
     */
    private View.OnTouchListener cameraViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While recording in video mode the preview ignores touches, so neither zoom nor
            // exposure can change.
            if (shootMode == ShootMode.VIDEO && isRecording) {
                return false;
            }

            int fingerCount = event.getPointerCount();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    // One finger sets the swipe origin and draws a tap-to-focus box, cleared when
                    // auto focus reports back; a second finger sets the pinch baseline.
                    if (fingerCount == 1) {
                        cameraViewTouchStartX = event.getX();
                        cameraViewTouchStartY = event.getY();

                        overCameraView.setTouchFocusRect(cameraManager.getCamera(), new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                overCameraView.disDrawTouchFocusRect();
                            }
                        }, (int) event.getX(), (int) event.getY());
                    } else if (fingerCount == 2) {
                        // The pinch distance is the straight-line gap between the first two
                        // pointers, from whole-pixel coordinates.
                        int disX = Math.abs((int) event.getX(0) - (int) event.getX(1));
                        int disY = Math.abs((int) event.getY(0) - (int) event.getY(1));
                        eventStartLength = Math.sqrt((disX * disX) + (disY * disY));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (fingerCount == 1) {
                        // 单指滑动
                        float disX = event.getX() - cameraViewTouchStartX;
                        float disY = event.getY() - cameraViewTouchStartY;
                        if (orientation == 0) {
                            if (Math.abs(disY) > DpSpPxUtil.dp2px(16)) {
                                cameraViewTouchStartX = event.getX();
                                cameraViewTouchStartY = event.getY();
                                if (disY < 0) {
                                    // 上
                                    cameraManager.setExposureCompensationIn();
                                } else {
                                    // 下
                                    cameraManager.setExposureCompensationOut();
                                }
                            }
                        } else if (orientation == 90) {
                            if (Math.abs(disX) > DpSpPxUtil.dp2px(16)) {
                                cameraViewTouchStartX = event.getX();
                                cameraViewTouchStartY = event.getY();
                                if (disX < 0) {
                                    // 左
                                    cameraManager.setExposureCompensationIn();
                                } else {
                                    // 右
                                    cameraManager.setExposureCompensationOut();
                                }
                            }
                        } else if (orientation == 180) {
                            if (Math.abs(disY) > DpSpPxUtil.dp2px(16)) {
                                cameraViewTouchStartX = event.getX();
                                cameraViewTouchStartY = event.getY();
                                if (disY > 0) {
                                    // 上
                                    cameraManager.setExposureCompensationIn();
                                } else {
                                    // 下
                                    cameraManager.setExposureCompensationOut();
                                }
                            }
                        } else if (orientation == 270) {
                            if (Math.abs(disX) > DpSpPxUtil.dp2px(16)) {
                                cameraViewTouchStartX = event.getX();
                                cameraViewTouchStartY = event.getY();
                                if (disX > 0) {
                                    // 左
                                    cameraManager.setExposureCompensationIn();
                                } else {
                                    // 右
                                    cameraManager.setExposureCompensationOut();
                                }
                            }
                        }
                    } else if (fingerCount == 2) {
                        // 双指缩放
                        int disX = Math.abs((int) event.getX(0) - (int) event.getX(1));
                        int disY = Math.abs((int) event.getY(0) - (int) event.getY(1));
                        eventEndLength = Math.sqrt((disX * disX) + (disY * disY));
                        // The baseline is replaced after every move, so the 4 px threshold applies
                        // between successive events, not to the whole pinch.
                        if (Math.abs(eventEndLength - eventStartLength) > 4) {
                            // 滑动有一定的阈值
                            if (eventEndLength > eventStartLength) {
                                // 放大
                                cameraManager.setZoomIn();
                            } else if (eventEndLength < eventStartLength) {
                                // 缩小
                                cameraManager.setZoomOut();
                            }
                        }
                        eventStartLength = eventEndLength;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger hides the zoom or exposure label.
                    if (popValueTextView != null) {
                        popValueTextView.setVisibility(View.GONE);
                    }
                    break;
            }
            // Returning true keeps the whole gesture for this view.
            return true;
        }
    };

    /**
     * 监听水印四周坐标
     */
    private View.OnTouchListener watermarkViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 按下
                    watermarkViewTouchStartX = event.getX();
                    watermarkViewTouchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // 抬起
                    float disX = event.getX() - watermarkViewTouchStartX;
                    float disY = event.getY() - watermarkViewTouchStartY;
                    // Angle of the swipe in degrees from the horizontal, from −90 (straight up) to
                    // 90 (straight down); e.g. disX 100 and disY 100 give 45. A zero move gives
                    // NaN, but the distance check then fails and the angle is not used.
                    double angle = Math.asin(disY / (Math.sqrt(disX * disX + disY * disY)));
                    angle = angle / Math.PI * 180;
                    int roundAngle = Math.round((float) angle);

                    // A move over 48 dp on either axis counts as a swipe; a shorter one counts as
                    // a tap and opens the watermark editor unless recording.
                    if (Math.abs(disX) > DpSpPxUtil.dp2px(48) || Math.abs(disY) > DpSpPxUtil.dp2px(48)) {
                        // 滑动有一定的阈值
                        int which = GestureDirectionHandler.discern(disX, disY, roundAngle);
                        if (watermarkLocationIndex == 0) {
                            if (which == 1) {
                                watermarkLocationIndex = 1;
                            } else if (which == 2) {
                                watermarkLocationIndex = 2;
                            } else if (which == 3) {
                                watermarkLocationIndex = 3;
                            }
                        } else if (watermarkLocationIndex == 1) {
                            if (which == 8) {
                                watermarkLocationIndex = 0;
                            } else if (which == 3) {
                                watermarkLocationIndex = 2;
                            } else if (which == 4) {
                                watermarkLocationIndex = 3;
                            }
                        } else if (watermarkLocationIndex == 2) {
                            if (which == 7) {
                                watermarkLocationIndex = 0;
                            } else if (which == 6) {
                                watermarkLocationIndex = 1;
                            } else if (which == 8) {
                                watermarkLocationIndex = 3;
                            }
                        } else if (watermarkLocationIndex == 3) {
                            if (which == 6) {
                                watermarkLocationIndex = 0;
                            } else if (which == 5) {
                                watermarkLocationIndex = 1;
                            } else if (which == 1) {
                                watermarkLocationIndex = 2;
                            }
                        }
                        // Redraws, saves the corner and logs a style event even when the corner
                        // did not change.
                        refreshWatermarkView(true);
                        app.getPreferenceHandler().putValue("watermark_location_index", watermarkLocationIndex);
                        app.getuMengEventHandler().watermarkStyle(app);
                    } else {
                        // 轻击水印
                        if (!isRecording) {
                            Intent intent = new Intent(CameraActivity.this, WatermarkEditActivity.class);
                            intent.putExtra("watermark_edit_mode", 0);
                            startActivityForResult(intent, REQUEST_CODE_WATERMARK_EDIT);
                        }
                    }
                    break;
            }
            return true;
        }

    };

    /*-----------------------------------------------回调----------------------------------------------------*/

    private class SaveImageAsyncTask extends AsyncTask<Bitmap, Integer, String[]> {

        /**
         * Taken in onPreExecute on the UI thread, so a rotation or mode switch after the shot does
         * not affect this picture.
         */
        private int pictureOrientation;
        private ShootMode pictureShootMode;
        private Bitmap overlayBitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pictureOrientation = orientation;
            pictureShootMode = shootMode;
            // Photo-frame mode draws its own text in doInBackground and takes no overlay, so
            // overlayBitmap stays null.
            if (pictureShootMode == ShootMode.BANNER) {
                overlayBitmap = getViewBitmap(bannerView);
            } else if (pictureShootMode != ShootMode.PHOTO_FRAME) {
                overlayBitmap = getViewBitmap(watermarkView);
            }
        }

        /**
         * Runs off the UI thread. Orientation, mode and the overlay bitmap are taken in
         * onPreExecute; projectName and the other fields are read when it runs, not when the
         * picture was taken.
         */
        @Override
        protected String[] doInBackground(Bitmap... bitmaps) {
            if (bitmaps != null && bitmaps.length > 0) {
                Bitmap cameraBitmap = bitmaps[0];

                // The raw bitmap is rotated for the device angle. Back camera: 0 turns 90, 90
                // turns 180, 180 turns 270, 270 no turn. Front camera: mirrored first, then 0
                // turns 270, 180 turns 90, 270 turns 180, and 90 no turn.
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // 前置镜像
                    cameraBitmap = ImageUtil.converBitmap(cameraBitmap);
                    if (pictureOrientation == 0) {
                        cameraBitmap = ImageUtil.rotateBitmap(cameraBitmap, 270);
                    } else if (pictureOrientation == 180) {
                        cameraBitmap = ImageUtil.rotateBitmap(cameraBitmap, 90);
                    } else if (pictureOrientation == 270) {
                        cameraBitmap = ImageUtil.rotateBitmap(cameraBitmap, 180);
                    }
                } else {
                    // 后置
                    if (pictureOrientation == 0) {
                        cameraBitmap = ImageUtil.rotateBitmap(cameraBitmap, 90);
                    } else if (pictureOrientation == 90) {
                        cameraBitmap = ImageUtil.rotateBitmap(cameraBitmap, 180);
                    } else if (pictureOrientation == 180) {
                        cameraBitmap = ImageUtil.rotateBitmap(cameraBitmap, 270);
                    }
                }

                // Entry 0 is the composed image. Entry 1, present only when originals are saved,
                // is the rotated photo without overlay, written before composing.
                String[] paths = new String[1];

                if (isSaveOriginalImage) {
                    paths = new String[2];
                    String srcFilePath = app.getSrcFilePath(projectName, ShootMode.PICTURE);
                    ImageUtil.bitmapToFile(cameraBitmap, srcFilePath);
                    paths[1] = srcFilePath;
                }
                Bitmap watermarkBitmap;
                String watermarkFilePath;
                if (pictureShootMode == ShootMode.BANNER) {
                    // Banner
                    int realMargin = getResources().getDimensionPixelOffset(R.dimen.banner_text_margin);
                    // The banner overlay is composed with ImageUtil's horizontal-centre method,
                    // using the banner margin.
                    watermarkBitmap = ImageUtil.createWaterMaskHorizontalCenter(cameraBitmap, overlayBitmap, realMargin);
                    watermarkFilePath = app.getBannerFilePath(ShootMode.PICTURE);
                } else if (pictureShootMode == ShootMode.PHOTO_FRAME) {
                    // 相框
                    int photoFrameThemeIndex = app.getPreferenceHandler().getInt("photo_frame_theme_index", 0);
                    // Theme 1 uses the second colour with white text, and theme 2 the third colour
                    // with black text; 0 and any other index use the first colour with black text.
                    int frameStyle = ActivityCompat.getColor(CameraActivity.this, R.color.photo_frame_theme_1);
                    int textStyle = Color.BLACK;

                    if (photoFrameThemeIndex == 1) {
                        frameStyle = ActivityCompat.getColor(CameraActivity.this, R.color.photo_frame_theme_2);
                        textStyle = Color.WHITE;
                    } else if (photoFrameThemeIndex == 2) {
                        frameStyle = ActivityCompat.getColor(CameraActivity.this, R.color.photo_frame_theme_3);
                    }

                    String text = "";
                    // Builds one line per checked item from its title and value, with the time
                    // formatted now and the angle from the latest sensor reading; the final
                    // newline is removed.
                    if (watermarkEditList != null && watermarkEditList.size() > 0) {
                        for (WatermarkEdit weModel : watermarkEditList) {
                            if (weModel.isCheck()) {
                                if (weModel.getId() == WatermarkEditId.TIME) {
                                    text = text + getWatermarkText(weModel.getTitle(), app.getTimeHandler().getFormat(weModel.getContentFormatIndex(), System.currentTimeMillis())) + "\n";
                                } else if (weModel.getId() == WatermarkEditId.ANGLE) {
                                    text = text + getWatermarkText(weModel.getTitle(), app.getAngleHandler().getAngleStr(angle)) + "\n";
                                } else {
                                    text = text + getWatermarkText(weModel.getTitle(), weModel.getContent()) + "\n";
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(text)) {
                            text = text.substring(0, text.length() - 1);
                        }
                    }
                    float zoomFactor = DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex];
                    // Text size is scaled to the photo width against a 1080 px reference: e.g. 36
                    // px at zoom 1 on a 3024 px photo gives 100.8 px.
                    float watermarkTextSize = getResources().getDimensionPixelSize(R.dimen.watermark_text_size) * zoomFactor * cameraBitmap.getWidth() / 1080;
                    int textPadding = getResources().getDimensionPixelOffset(R.dimen.photo_frame_padding) * 2;
                    int textMargin = getResources().getDimensionPixelOffset(R.dimen.photo_frame_txt_margin);
                    watermarkBitmap = ImageUtil.createTextBitmapBottom(frameStyle, cameraBitmap, text, watermarkTextSize, textStyle, getFontTypeface(watermarkFontIndex), textPadding, textMargin);
                    watermarkFilePath = app.getPhotoFrameFilePath(ShootMode.PICTURE);
                } else {
                    // 水印
                    int realMargin = getResources().getDimensionPixelOffset(R.dimen.watermark_text_margin);
                    // Corners 0 to 3 each pick an ImageUtil placement; any other index gives no
                    // composed image.
                    if (watermarkLocationIndex == 0) {
                        watermarkBitmap = ImageUtil.createWaterMaskLeftBottom(cameraBitmap, overlayBitmap, realMargin, realMargin);
                    } else if (watermarkLocationIndex == 1) {
                        watermarkBitmap = ImageUtil.createWaterMaskLeftTop(cameraBitmap, overlayBitmap, realMargin, realMargin);
                    } else if (watermarkLocationIndex == 2) {
                        watermarkBitmap = ImageUtil.createWaterMaskRightTop(cameraBitmap, overlayBitmap, realMargin, realMargin);
                    } else if (watermarkLocationIndex == 3) {
                        watermarkBitmap = ImageUtil.createWaterMaskRightBottom(cameraBitmap, overlayBitmap, realMargin, realMargin);
                    } else {
                        watermarkBitmap = null;
                    }
                    watermarkFilePath = app.getWatermarkFilePath(projectName, ShootMode.PICTURE);
                }
                // A result is returned only when a composed image exists; otherwise the method
                // returns null, even if an original was written.
                if (watermarkBitmap != null) {
                    ImageUtil.bitmapToFile(watermarkBitmap, watermarkFilePath);
                    paths[0] = watermarkFilePath;

                    return paths;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);
            // On success, each written file goes to the media scanner, and only the composed
            // image's path is returned to the caller before closing. On null the screen stays
            // open.
            if (strings != null) {
                for (String path : strings) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                }
                refreshThumbnailView();

                String[] paths = new String[]{strings[0]};
                Intent returnIntent = new Intent();
                Bundle extras = new Bundle();
                extras.putStringArray("system_pic_path_list", paths);
                returnIntent.putExtras(extras);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Writes the current time, in the format index of the first TIME item, into the time row; does
     * nothing when no time row has been built or the list is absent.
     */
    private void refreshTimeTextView() {
        if (timeTextView == null) {
            return;
        }
        if (watermarkEditList == null) {
            return;
        }
        for (WatermarkEdit weModel : watermarkEditList) {
            if (weModel.getId() == WatermarkEditId.TIME) {
                timeTextView.setText(app.getTimeHandler().getFormat(weModel.getContentFormatIndex(), System.currentTimeMillis()));
                break;
            }
        }
    }

    private void refreshThumbnailView() {
    }

}
