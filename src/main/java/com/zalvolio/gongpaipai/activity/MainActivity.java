/*
 * Runs the main camera screen. It builds a full-width camera preview inside baseRelativeLayout and
 * lays a watermark or banner view over it that follows the device orientation. That overlay is
 * then merged into each saved photo or recorded video. User input comes in through onClick, the
 * preview and watermark touch listeners and the shoot-mode gallery. Most changes end in
 * refreshCameraView, refreshWatermarkView or refreshBannerView, which tear down and rebuild the
 * overlay from watermarkEditList or bannerEditList and the orientation field. Camera callbacks,
 * sensor and red packet broadcasts, and location and weather results feed state back in. Views
 * exist only after initView runs, once permissions are settled, so many methods guard against null
 * view fields.
 */
package com.zalvolio.gongpaipai.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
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
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupListActivity;
import com.zalvolio.gongpaipai.activity.redPacket.RedPacketMapActivity;
import com.zalvolio.gongpaipai.activity.user.InviteFriendActivity;
import com.zalvolio.gongpaipai.activity.user.LoginActivity;
import com.zalvolio.gongpaipai.activity.user.MonthReportActivity;
import com.zalvolio.gongpaipai.activity.user.RegisterActivity;
import com.zalvolio.gongpaipai.activity.user.ScanActivity;
import com.zalvolio.gongpaipai.activity.user.UserInfoActivity;
import com.zalvolio.gongpaipai.adapter.ShootModeAdapter;
import com.zalvolio.gongpaipai.handler.GestureDirectionHandler;
import com.zalvolio.gongpaipai.handler.TimeHandler;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.BannerEdit;
import com.zalvolio.gongpaipai.model.BannerEditId;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.model.LatLng;
import com.zalvolio.gongpaipai.model.MapRedPacket;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.model.ShootScale;
import com.zalvolio.gongpaipai.model.TaskItem;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.group.CreateProjectGroup;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.ShootRecordData;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.service.SensorService;
import com.zalvolio.gongpaipai.service.TaskService;
import com.zalvolio.gongpaipai.util.AMapUtils;
import com.zalvolio.gongpaipai.util.DpSpPxUtil;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.ImageUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.AlignedTextView;
import com.zalvolio.gongpaipai.widget.BottomDialog;
import com.zalvolio.gongpaipai.widget.CircleImageView;
import com.zalvolio.gongpaipai.widget.DetailGallery;
import com.zalvolio.gongpaipai.widget.OverCameraView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the camera, location and weather listener interfaces itself, so callbacks from
 * CameraManager and the location and weather helpers arrive as methods of this activity. onClick
 * serves every header button, shooting button and dialog control registered with
 * setOnClickListener(this).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, CameraListener, AMapLocationListener, WeatherSearch.OnWeatherSearchListener {

    /**
     * Request codes passed to startActivityForResult and requestPermissions, and matched in
     * onActivityResult and onRequestPermissionsResult, so each must stay distinct.
     * REQUEST_CODE_USER_INFO is shared by the user info, project group and scan screens, and all
     * of them end in initUserInfoView.
     */
    private static final int REQUEST_CODE_PERMISSION = 1000;
    private static final int REQUEST_CODE_WATERMARK_EDIT = 1001;
    private static final int REQUEST_CODE_BANNER_EDIT = 1002;
    private static final int REQUEST_CODE_EDIT = 1003;
    private static final int REQUEST_CODE_GALLERY = 1004;
    private static final int REQUEST_CODE_USER_INFO = 1005;

    /**
     * Message kinds handled by mainHandler. Posting through it keeps view changes on the main
     * thread even when the sender runs elsewhere, as the video Timer does.
     */
    private static final int WHAT_TIMER = 0;
    private static final int WHAT_TOAST = 1;
    private static final int WHAT_LOADING_SHOW = 2;
    private static final int WHAT_LOADING_DISMISS = 3;

    private RelativeLayout baseRelativeLayout;
    private LinearLayout topMenuLayout;
    private LinearLayout recordTimeLayout;

    private ImageButton moreButton;
    private ImageView flashModeImageView;
    private ImageView shootScaleImageView;
    private LinearLayout flashModeLayout;
    private LinearLayout shootScaleLayout;
    private LinearLayout watermarkView; //水印布局(底层的View)
    private LinearLayout bannerView; //横幅布局

    private String flashMode; //闪光模式
    private int cameraFacing; //前后摄像头模式
    /**
     * The orientation listener and the delayed refresh helpers only ever assign these four values.
     * Every rotation switch in this class has branches for exactly these four and does nothing for
     * any other value.
     */
    private int orientation = 0; //屏幕方向,值：0、90、180、270
    /**
     * Time of the last accepted orientation change. The listener ignores new orientations for 1000
     * ms after it, so a phone held near a boundary does not rebuild the overlay over and over.
     */
    private long orientationTime; //转动屏幕的时间

    private LinearLayout scanLayout;
    private Dialog moreDialog;
    private BottomDialog shareDialog;
    private Dialog registerLoginDialog;
    private Dialog vipExpiredDialog;

    private OverCameraView overCameraView; //顶层透明的View，用于绘制点击聚焦的框框
    private LinearLayout projectNameLayout; //项目名称
    TextView messageTextView;
    private TextView projectNameContentTextView;
    private TextView timeTextView; //时间
    private TextView weatherTextView; //天气
    private TextView angleTextView; //角度

    private ImageView registerImageView;
    private LinearLayout userInfoLayout; //用户信息布局
    private RelativeLayout groupMessageLayout;
    private RelativeLayout userFoldLayout;
    private CircleImageView userIconImageView; //用户头像
    private ImageView userVipImageView; //VIP标识
    private View newMessageDotView; //消息的小红点
    private TextView nicknameTextView; //昵称
    private TextView industryJobTextView; //行业职业
    private TextView recordTimeTextView; //录像时间

    private ImageButton userInfoProjectGroupButton;
    private ImageButton userInfoFoldButton;

    private ImageButton watermarkZoomButton; //水印缩放
    private ImageView monthReportImageView; //月报告图标

    private TextView popValueTextView; //显示变焦、曝光补偿等值

    private DetailGallery shootModeGallery; //拍摄模式图库
    private ShootModeAdapter shootModeAdapter;
    private Button takePhotoButton; //拍照按钮
    private Button recordingStartButton; //开始录像按钮
    private Button recordingStopButton; //停止录像按钮
    private CircleImageView thumbnailImageView; //缩略图
    private ImageView getRedPacketBtn;

    /**
     * Holds a ShootScale value. Only SCALE_9_16 is ever tested for; any other value is laid out,
     * reported and toggled as 3:4.
     */
    private int shootScale; //拍摄的照片或视频画面比例
    private ShootMode shootMode = ShootMode.PICTURE; //拍摄模式
    private boolean isHDPicture; //是否为高清照片
    private boolean isAntiShake; //是否启用防抖模式
    private boolean isSaveOriginalImage; //是否保存原图
    private boolean isShowWatermark; //是否显示水印

    private View loadingView;
    private float angle = 0; //角度
    private boolean isRecording = false; //是否正在录制
    /**
     * Zero means not recording. WHAT_TIMER shows 0 seconds in that case, which is how
     * resetRecordingView clears the counter.
     */
    private long startRecordingTime = 0; //记录开始录像的时间
    private Timer videoTimer;
    private String projectName; //水印项目名称，用于保存文件

    /**
     * Binder from TaskService, set in onServiceConnected. taskunbind stays true until that
     * connection arrives and becomes true again after a disconnect.
     */
    private TaskService.MyBinder myBinder;
    private boolean taskunbind = true;
    private List<BannerEdit> bannerEditList; //横幅内容集合
    private List<WatermarkEdit> watermarkEditList; //水印内容集合
    /**
     * Rows added to watermarkView by the last refreshWatermarkView, in watermarkEditList order.
     * setAllWatermarkLayoutPadding pads them by their position in this list.
     */
    private List<LinearLayout> watermarkLayoutList; //水印布局中的子布局集合
    PopupWindow popupWindow;//弹出框
    private AppCompatTextView userFileTextView;

    //双指缩放时使用
    private double eventStartLength;
    /**
     * Distance in pixels between two touching fingers. The start value is replaced on every move
     * event, so each zoom step compares consecutive events rather than the whole pinch.
     */
    private double eventEndLength;

    //单指滑动曝光补偿增大或减少时使用
    private float cameraViewTouchStartX = 0;
    /**
     * Anchor of the current one-finger drag. It moves to the latest point after each exposure
     * step, so a long drag produces repeated steps.
     */
    private float cameraViewTouchStartY = 0;
    //手势滑动手机水印的位置时使用
    private float watermarkViewTouchStartX = 0;
    /**
     * Start of a touch on the watermark; the offset at finger lift decides between a tap and a
     * corner swipe.
     */
    private float watermarkViewTouchStartY = 0;

    private CameraGLSurfaceView cameraGLSurfaceView;
    private CameraManager cameraManager;
    private Animation btnZoomOutAnimation;
    private Animation imgZoomOutAnimation;

    /**
     * Display size in pixels, read once in onCreate. refreshCameraView sizes the preview from
     * screenWidth, and uses screenHeight only to decide whether to reserve top menu space above
     * the preview.
     */
    private int screenWidth;
    private int screenHeight;

    //是否已执行过onResume
    private boolean isFirstFlog = false;
    //当前主窗口加载的群组信息
    ProjectGroup projectGroup;
    /**
     * projectGroup holds the first team with a new message, as found by initUserInfoView.
     * projectGroup2 remembers the team opened from message_layout, so that onResume can call
     * quit() on its chat when the app asks for a user refresh.
     */
    ProjectGroup projectGroup2;

    //地图红包列表
    List<MapRedPacket> redPacketList;
    /**
     * Position last applied to the overlay. onLocationChanged updates the location data only on
     * the first fix, or when a new fix lies more than 10 away by AMapUtils.calculateLineDistance.
     */
    LatLng currentLatLng;

    /**
     * Mirrors whether the last red packet request returned a non-empty list. It always changes
     * together with the visibility of the get-red-packet button.
     */
    private boolean hasRedPacket = false;

    /**
     * Created while the activity is constructed, so handleMessage runs on the main thread.
     * WHAT_TIMER shows whole seconds since startRecordingTime: 65,400 ms elapsed shows as 65
     * seconds.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case WHAT_TIMER:
                    long time = 0;
                    if (startRecordingTime > 0) {
                        time = (System.currentTimeMillis() - startRecordingTime) / 1000;
                    }
                    recordTimeTextView.setText(TimeHandler.formatTimer(time));
                    break;
                case WHAT_TOAST:
                    showToast(msg.arg1);
                    break;
                case WHAT_LOADING_SHOW:
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    break;
                // After camera initialization ends, the loading view is hidden and the time row is
                // refreshed, so the time on screen matches the moment the preview appears.
                case WHAT_LOADING_DISMISS:
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    refreshTimeTextView();
                    break;
            }
        }
    };

    /**
     * 描述：传感器广播接收者
     */
    private BroadcastReceiver sensorBroadcastReceiver = new BroadcastReceiver() {
        // Each sensor broadcast stores the X angle, which the photo-frame text also reads. If the
        // angle row is visible, it is rewritten. The time row is refreshed as well, so it updates
        // as often as sensor broadcasts arrive.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvolio.gongpaipai.service.SensorService.ACTION_SENSOR".equals(action)) {
                angle = intent.getFloatExtra("com.zalvolio.gongpaipai.service.SensorService.EXTRA_ANGLE_X", 0);

                if (angleTextView != null && angleTextView.getVisibility() == View.VISIBLE) {
                    angleTextView.setText(StringUtil.toDBC(app.getAngleHandler().getAngleStr(angle)));
                }

                refreshTimeTextView();
            }
        }
    };

    /**
     * A red packet notification does not use the packet it carries. It only triggers a new request
     * for the whole list.
     */
    private BroadcastReceiver redPacketbroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Compares against the literal string, so an intent with a null action would throw
            // here. The registered filter only admits this action.
            if (action.equals("gpp.redpacket.notification")) {
                //收到红包通知，刷新红包列表
                MapRedPacket mapRedPacket = (MapRedPacket) intent.getSerializableExtra("redPacket");

                Bundle bundle = new Bundle();
                getRedPacketList();
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so this receiver listens for the
     * activity's whole lifetime, including while it is paused.
     */
    private void RegRedPacketReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("gpp.redpacket.notification");
        registerReceiver(redPacketbroadcastReceiver, intentFilter);
    }

    /**
     * Requests every red packet that can currently be grabbed. On success the button is shown only
     * for a non-empty parsed list. A null parse, an empty list or a failed request all hide it and
     * clear hasRedPacket. getRedPacketBtn is still null if initView has not run yet, hence the
     * null checks.
     */
    private void getRedPacketList() {
        Map<String, String> map = new HashMap<String, String>();
        HttpClient.getInstance(this).get("https://api.example/client/redPacket/getAllCanRush", app.getUserToken(), map, new HttpCallBack() {

            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                redPacketList = GsonUtil.parserJsonToBeans(response, MapRedPacket.class);
                // An unparsable response gives null and is treated like an empty list.
                if (redPacketList != null && redPacketList.size() > 0) {
                    hasRedPacket = true;
                    if (getRedPacketBtn != null)
                        getRedPacketBtn.setVisibility(View.VISIBLE);
                } else {
                    hasRedPacket = false;
                    if (getRedPacketBtn != null)
                        getRedPacketBtn.setVisibility(View.GONE);
                }


            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
                hasRedPacket = false;
                if (getRedPacketBtn != null)
                    getRedPacketBtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the saved camera settings and watermark data, then builds the views now or after the
     * permission answer. It starts and binds TaskService and registers the red packet receiver
     * whether or not permissions are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen size is measured before the layout is set. Every preview and banner size computed
        // later derives from these two numbers.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        if (isShowStatusBar()) {
            setAndroidNativeLightStatusBar(false);
        } else {
            hideStatusBar();
        }

        setContentView(R.layout.activity_main);

        // Restores the camera settings from preferences. Defaults: flash off, back camera, HD on,
        // anti-shake off, keep original on.
        shootScale = app.getPreferenceHandler().getInt("shoot_scale", DefConfig.SHOOT_SCALE);
        flashMode = app.getPreferenceHandler().getString("flash_mode", Camera.Parameters.FLASH_MODE_OFF);
        cameraFacing = app.getPreferenceHandler().getInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_BACK);
        isHDPicture = app.getPreferenceHandler().getBoolean("hd_picture", true);
        isAntiShake = app.getPreferenceHandler().getBoolean("anti_shake", false);
        isSaveOriginalImage = app.getPreferenceHandler().getBoolean("save_original_image", true);

        // Style values and the watermark and banner item lists are loaded before any view exists,
        // because the refresh calls inside initView read them.
        initWatermarkSPValue();
        watermarkEditList = getWatermarkData();
        bannerEditList = getBannerData();

        //首先判断系统的版本，如果是Android 6.0以后的系统，则需要动态申请权限
        if (Build.VERSION.SDK_INT >= 23) {
            int writePermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            int fineLocationPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int cameraPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            int audioPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);

            // Views are built immediately only if all six permissions are already granted.
            // Otherwise initView waits for onRequestPermissionsResult, which builds them whatever
            // the answer.
            if (writePermission == PackageManager.PERMISSION_GRANTED &&
                    readPermission == PackageManager.PERMISSION_GRANTED &&
                    fineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                    coarseLocationPermission == PackageManager.PERMISSION_GRANTED &&
                    cameraPermission == PackageManager.PERMISSION_GRANTED &&
                    audioPermission == PackageManager.PERMISSION_GRANTED) {
                initView();
            } else {
                //如果没有权限，则申请权限
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                }, REQUEST_CODE_PERMISSION);
            }
        } else {
            // Below API 23 permissions are granted at install time, so the views are built at
            // once.
            initView();
        }
        //开启服务
        startService(new Intent(this, TaskService.class));
        //绑定服务
        bindService(new Intent(this, TaskService.class), connection, Context.BIND_AUTO_CREATE);

        // Runs after TaskService has been both started and bound. Starting it keeps the service
        // running independently of this binding, and the binder arrives later through connection.
        // onDestroy unbinds it and removes this receiver.
        RegRedPacketReceiver();
    }

    /**
     * Runs on every return to the screen, including the first one right after onCreate. That first
     * call can come before the permission answer, when initView has not run, which is why the view
     * fields are checked for null.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The GL surface and orientation listener are paused in onPause and resumed here.
        if (cameraGLSurfaceView != null) {
            cameraGLSurfaceView.onResume();
        }
        if (orientationEventListener != null) {
            orientationEventListener.enable();
        }

        //注册传感器广播接收者
        IntentFilter filter = new IntentFilter();
        // Registered here and unregistered in onPause, so angle updates arrive only while the
        // screen is in the foreground.
        filter.addAction("com.zalvolio.gongpaipai.service.SensorService.ACTION_SENSOR");
        registerReceiver(sensorBroadcastReceiver, filter);


        // Redraws the header and rebuilds the folder popup for a logged-in user, for example after
        // returning from login. A null registerImageView means initView has not run yet.
        if (app.getUser_2() != null && registerImageView != null && userInfoLayout != null) {
            initUserInfoView();
            initPopWindow();
        }

        // Skipped on the first resume, because initView has just drawn the overlay and started
        // location. Later resumes redraw with data that other screens may have changed.
        if (isFirstFlog) {
            //刷新View

            if (shootMode == ShootMode.BANNER) {
                refreshBannerView(true);
            } else {
                refreshWatermarkView(true);
            }

            //判断是否要开启定位
            if (isNeedLocation(watermarkEditList, bannerEditList)) {
                startLocation(this);
            }
        }


        // When the app asks for a user refresh, the user is reloaded directly if isQuit is already
        // set or no group was opened from this screen. Otherwise quit() first calls quit on
        // projectGroup2's chat and reloads the user only after that succeeds.
        if (app.isRefreshUserInfo()) {
            boolean isQuit = app.isQuit();
            LogUtil.d("-=-=", isQuit + "");
            LogUtil.d("-=-=", (projectGroup2 != null ? projectGroup2.getTeamName() : null) + "");

            if (app.isQuit() || projectGroup2 == null) {
                getUserInfo();
            } else {
                LogUtil.d("sdsfsf-=-=", isQuit + "");
                quit();
            }
            // Cleared right away, before quit's reply arrives. A failed quit sets the flag back to
            // true, so the next onResume tries again.
            app.setRefreshUserInfo(false);

        }

        isFirstFlog = true;

        // The red packet list is requested on every resume, so the button tracks the server state
        // each time the screen returns.
        getRedPacketList();
    }

    /**
     * Needs projectGroup2 to be non-null; onResume only calls this method in that case. The chat
     * id comes from the group's team function. Success marks the app as quit and reloads the user;
     * failure raises the refresh flag again.
     */
    public void quit() {
        Map<String, String> map = new HashMap<>();
        map.put("chatId", projectGroup2.getTeamFunction().getChatId());

        HttpClient.getInstance(this).post("https://api.example/client/chat/quit", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                app.setQuit(true);
                getUserInfo();
            }

            @Override
            public void onHttpFailure(HttpError error) {
                showHttpFailureView(error);
                app.setRefreshUserInfo(true);
            }
        });
    }

    /**
     * Fetches the current user. When the response parses, it stores the user in app and redraws
     * the header. Failures are ignored, and the previously loaded user stays on screen.
     */
    private void getUserInfo() {
        HttpClient.getInstance(this).post("https://api.example/client/user/detail", app.getUserToken(), "", new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                User user = GsonUtil.parserJsonToBean(response, User.class);
                if (user != null) {
                    app.setUser(user);
                    initUserInfoView();
                }

            }

            @Override
            public void onHttpFailure(HttpError error) {

            }
        });
    }

    /**
     * Builds the views whatever the user answered; a denial only shows a toast, so camera or
     * location may later fail to start. An empty grantResults array, as delivered for a cancelled
     * request, passes the loop as success.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSION) {
            //申请权限结果
            boolean requestSuccess = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    requestSuccess = false;
                    break;
                }
            }
            if (!requestSuccess) {
                showToast(R.string.request_permissions_error);
            }
            initView();
        }
    }

    /**
     * Single handler for every view registered with setOnClickListener(this): header items,
     * shooting buttons, and the controls of the more, share, register/login and VIP dialogs.
     * Dialog controls are wired when their dialog is shown, so their cases only fire while that
     * dialog exists.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_watermark_bg_imgBtn: //显示'编辑水印'界面
                Intent intent = new Intent(this, WatermarkEditActivity.class);
                intent.putExtra("watermark_edit_mode", 0);
                startActivityForResult(intent, REQUEST_CODE_WATERMARK_EDIT);
                break;
            case R.id.main_watermark_zoom_imgBtn: //缩放水印
                // Cycles through DefConfig.WATERMARK_ZOOM_ARRAY and wraps to 0; with three entries
                // the index goes 0, 1, 2, 0. The index is saved and shown as a toast with an x
                // suffix. It is applied through the delayed refresh so rotated layouts measure
                // their new size first.
                watermarkZoomIndex++;
                if (watermarkZoomIndex >= DefConfig.WATERMARK_ZOOM_ARRAY.length) {
                    watermarkZoomIndex = 0;
                }
                app.getPreferenceHandler().putValue("watermark_zoom_index", watermarkZoomIndex);
                showToast(DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex] + "x");
                delayedRefreshWatermarkView();

                app.getuMengEventHandler().watermarkStyle(app);
                break;
            case R.id.main_more_imgBtn: //显示'更多选项'窗口
                showMoreDialog();
                break;
            case R.id.main_register_img:
                showRegisterLoginDialog();
                break;
            case R.id.user_fold_ll:
                Intent intentItem = new Intent(this, UserInfoActivity.class);
                startActivityForResult(intentItem, REQUEST_CODE_USER_INFO);
                break;
            case R.id.main_nickname_img://昵称

                // popupWindow stays null until initPopWindow has run for a logged-in user, so a
                // tap before that does nothing.
                if (popupWindow != null) {
                    popupWindow.showAsDropDown(userFileTextView);
                }
                break;
            case R.id.main_month_report_img:
                // Stores last month's string, so initUserInfoView keeps the icon hidden until
                // TimeHandler.getLastMonth() returns a different value.
                monthReportImageView.setVisibility(View.GONE);
                app.getPreferenceHandler().putValue("month_report_flog", TimeHandler.getLastMonth());
                Intent monthReportIntent = new Intent(this, MonthReportActivity.class);
                monthReportIntent.putExtra("month_report_from", 2);
                startActivity(monthReportIntent);
                break;
            case R.id.main_take_photo_btn: //点击拍照
                // The time row is refreshed first so the watermark snapshot taken after the
                // capture carries the current time.
                refreshTimeTextView();

                v.startAnimation(btnZoomOutAnimation);
                cameraManager.takePicture();
                // The button stays disabled until onCameraTakePicture or a TAKE_PICTURE_FAILED
                // error enables it again, which blocks a second capture while one is pending.
                takePhotoButton.setEnabled(false);

                // Only 9:16 is reported as 9:16; every other scale is reported as 3:4. The shoot
                // record is saved as soon as the shot is requested, before the image has been
                // written.
                if (shootScale == ShootScale.SCALE_9_16.getValue()) {
                    app.getuMengEventHandler().pictureOutputInfo(orientation, shootMode, ShootScale.SCALE_9_16);
                } else {
                    app.getuMengEventHandler().pictureOutputInfo(orientation, shootMode, ShootScale.SCALE_3_4);
                }
                app.saveShootRecordData(projectName, shootMode);
                break;
            case R.id.main_recording_start_btn: //开始录像
                refreshTimeTextView();

                // Only reachable in video mode, where refreshCameraView shows the start button.
                startRecording();
                break;
            case R.id.main_recording_stop_btn: //停止录像
                // Stopping posts WHAT_TIMER to reset the counter to 0, but the handler processes
                // it later. The duration read from recordTimeTextView on the next line is
                // therefore still the value of the last tick.
                stopRecording();

                app.getuMengEventHandler().videoOutputInfo(orientation, recordTimeTextView.getText().toString());
                app.saveShootRecordData(projectName, shootMode);
                break;
            case R.id.main_thumbnail_img: //显示相册
                if (app.getUser_2() != null) {
                    // Opens the cloud gallery when the default team exists with available == 1 or
                    // the default fold exists with available == 1. Otherwise, and whenever logged
                    // out, it opens the local gallery. Both return through REQUEST_CODE_GALLERY to
                    // refresh the thumbnail.
                    if ((app.getUser_2().getDefaultTeamName() != null) && (app.getUser_2().getDefaultTeamName().getAvailable() == 1) || app.getUser_2().getDefaultFold() != null && app.getUser_2().getDefaultFold().getAvailable() == 1) {
                        startActivityForResult(new Intent(MainActivity.this, GalleryFrgmentActivity.class), REQUEST_CODE_GALLERY);
                    } else {
                        startActivityForResult(new Intent(MainActivity.this, LocalGalleryFrgmentActivity.class), REQUEST_CODE_GALLERY);
                    }
                } else {
                    startActivityForResult(new Intent(MainActivity.this, LocalGalleryFrgmentActivity.class), REQUEST_CODE_GALLERY);
                }

                break;
            case R.id.user_info_project_groupImgBtn://打开群组
                Intent groupintent = new Intent(this, CloudAlbumActivity.class);
                groupintent.putExtra("type", "group");
                startActivity(groupintent);
                break;
            case R.id.message_layout:
                // A team with new messages is remembered in projectGroup2 and opened for a result
                // with IS_MAIN_LOAD. That lets onResume and onActivityResult act on it afterwards.
                if (projectGroup != null) {
                    projectGroup2 = projectGroup;
                    Intent intent1 = new Intent(this, ProjectGroupActivity.class);
                    intent1.putExtra("project_group_item",
                            projectGroup);
                    intent1.putExtra("IS_MAIN_LOAD", true);
                    startActivityForResult(intent1, REQUEST_CODE_USER_INFO);
                } else {
                    // Without a flagged team, the default team is opened if the user has one,
                    // otherwise the team list.
                    if (app.getUser_2().getDefaultTeamName() != null) {
                        Intent intent1 = new Intent(this, ProjectGroupActivity.class);
                        intent1.putExtra("project_group_item",
                                app.getUser_2().getDefaultTeamName());
                        startActivity(intent1);
                    } else {
                        startActivity(new Intent(this, ProjectGroupListActivity.class));
                    }
                }
                break;
            case R.id.user_info_foldImgBtn://打开文件夹
                Intent foldintent = new Intent(this, CloudAlbumActivity.class);
                foldintent.putExtra("type", "fold");
                startActivity(foldintent);
                break;
            case R.id.register_login_dialog_login_txt: //去登录
                // Each dialog-launched action dismisses its dialog first, so the dialog is not
                // left open behind the new screen.
                if (registerLoginDialog != null && registerLoginDialog.isShowing()) {
                    registerLoginDialog.dismiss();
                }
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.register_login_dialog_btn: //去注册
                if (registerLoginDialog != null && registerLoginDialog.isShowing()) {
                    registerLoginDialog.dismiss();
                }
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.vip_expired_dialog_btn: //开通VIP
                if (vipExpiredDialog != null && vipExpiredDialog.isShowing()) {
                    vipExpiredDialog.dismiss();
                }
                startActivity(new Intent(this, InviteFriendActivity.class));
                break;
            case R.id.share_dialog_sms_imgBtn: //点击分享到短信
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                // Opens the SMS app with no recipient, with the share text and the download
                // address in the message body.
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                smsIntent.putExtra("sms_body", getString(R.string.sms_text) + "https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai");
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(smsIntent);
                app.getuMengEventHandler().shareApp("SMS");
                break;
            case R.id.share_dialog_wx_imgBtn: //点击分享到微信
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                // The second argument picks the share target: 1 here and 2 in the next case. The
                // event call on the following line records the matching label.
                app.getWxHandler().shareUrl("https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai", 1);
                app.getuMengEventHandler().shareApp("WeChat");
                break;
            case R.id.share_dialog_circle_imgBtn: //点击分享到朋友圈
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                app.getWxHandler().shareUrl("https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai", 2);
                app.getuMengEventHandler().shareApp("Wechat Moments");
                break;
            case R.id.share_dialog_qq_imgBtn:
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                app.getQqShareHandler().shareUrl(MainActivity.this, null, "https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai", 1);
                app.getuMengEventHandler().shareApp("QQ");
                break;
            case R.id.share_dialog_qzone_imgBtn:
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }
                app.getQqShareHandler().shareUrl(MainActivity.this, null, "https://a.app.qq.com/o/simple.jsp?pkgname=com.zalvolio.gongpaipai", 2);
                app.getuMengEventHandler().shareApp("Qzone");
                break;
            case R.id.more_dialog_flash_mode_ll: //切换闪光模式
                // Cycles off, auto, on and back to off; any unrecognized stored value also falls
                // back to off. The icon, the camera and the saved preference are all updated.
                if (Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(flashMode)) {
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                } else if (Camera.Parameters.FLASH_MODE_AUTO.equalsIgnoreCase(flashMode)) {
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                } else {
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                }
                initFlashModeView();

                cameraManager.setFlashMode(flashMode);
                app.getPreferenceHandler().putValue("flash_mode", flashMode);
                break;
            case R.id.more_dialog_camera_facing_ll: //切换前后摄像头模式
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
                // The new facing is saved and the preview rebuilt. The flash row in the open more
                // dialog shows only for the back camera outside video mode; it is hidden
                // otherwise.
                app.getPreferenceHandler().putValue("camera_facing", cameraFacing);

                //如果前置摄像头，则禁止使用闪灯
                if (shootMode != ShootMode.VIDEO && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    flashModeLayout.setVisibility(View.VISIBLE);
                } else {
                    flashModeLayout.setVisibility(View.INVISIBLE);
                }

                refreshCameraView();
                break;
            case R.id.more_dialog_shoot_scale_ll: //切换拍摄的画面比例
                // Toggles between 3:4 and 9:16, with any other stored value becoming 3:4.
                // refreshCameraView rebuilds the preview at the new height.
                if (shootScale == ShootScale.SCALE_3_4.getValue()) {
                    shootScale = ShootScale.SCALE_9_16.getValue();
                } else {
                    shootScale = ShootScale.SCALE_3_4.getValue();
                }
                initShootScaleView();
                app.getPreferenceHandler().putValue("shoot_scale", shootScale);

                refreshCameraView();
                break;
            case R.id.more_dialog_share_friend_lv: //分享给好友
                showShareDialog();
                break;
            case R.id.more_dialog_contact_us_lv: //联系我们
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
            case R.id.user_file:
                if (popupWindow != null) {
                    popupWindow.showAsDropDown(v);
                }
                break;
            case R.id.scan_lv:
                if (moreDialog != null && moreDialog.isShowing()) {
                    moreDialog.dismiss();
                }
                startActivityForResult(new Intent(MainActivity.this, ScanActivity.class), REQUEST_CODE_USER_INFO);

                break;
            case R.id.get_red_packet_btn://抢红包
                // Opens the map with the first packet of the last fetched list. Nothing happens
                // while that list is null or empty.
                if (redPacketList != null && redPacketList.size() > 0) {
                    Bundle bundle = new Bundle();
                    MapRedPacket redPacket = redPacketList.get(0);
                    bundle.putSerializable("redPacket", redPacket);

                    Intent intent2 = new Intent(this, RedPacketMapActivity.class);
                    intent2.putExtras(bundle);
                    startActivity(intent2);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Pauses the preview surface, disables the orientation listener and drops the sensor receiver.
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * is caught and ignored. A recording in progress is stopped so it does not continue while the
     * screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraGLSurfaceView != null) {
            cameraGLSurfaceView.onPause();
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        try {
            unregisterReceiver(sensorBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
        if (shootMode == ShootMode.VIDEO && isRecording) {
            stopRecording();
        }
    }

    /**
     * 描述：编辑页面返回是更新数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code reloads only the data its screen can change, then redraws the affected
        // view.
        super.onActivityResult(requestCode, resultCode, data);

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
            // The edit screen is opened by selecting gallery position 1, so the gallery is put
            // back on the current mode whatever the result.
            restoreShootModeGallery();

            if (resultCode == RESULT_OK) {
                watermarkEditList = getWatermarkData();
                refreshWatermarkView(true);
                refreshThumbnailView();
            }
            // Without result data there is no saved path to upload, so the rest of this branch is
            // skipped.
            if (data == null) {
                return;
            }
            // Broadcasts the edited image for upload when the default team or fold is available.
            // The target is the default fold whenever one is non-null, with cloud type 0;
            // otherwise it is the team, with type 1. Longitude and latitude are empty strings when
            // no location fix exists.
            if (app.getUser_2() != null) {
                if ((app.getUser_2().getDefaultTeamName() != null) && (app.getUser_2().getDefaultTeamName().getAvailable() == 1) || app.getUser_2().getDefaultFold() != null && app.getUser_2().getDefaultFold().getAvailable() == 1) {
                    String path = data.getStringExtra("path");

                    Intent intent = new Intent("gpp.task.uploadFile");
                    TaskItem taskItem = new TaskItem();
                    taskItem.setLocalFileName(getFileName(path));
                    taskItem.setFilePath(path);
                    taskItem.setCloudFoldId(app.getUser_2().getDefaultFold() != null ? String.valueOf(app.getUser_2().getDefaultFold().getId()) : String.valueOf(app.getUser_2().getDefaultTeamName().getId()));
                    taskItem.setCloudType(app.getUser_2().getDefaultFold() != null ? 0 : 1);
                    taskItem.setFileType("image");
                    taskItem.setLng(app.getAMapLocation() != null ? String.valueOf(app.getAMapLocation().getLongitude()) : "");
                    taskItem.setLat(app.getAMapLocation() != null ? String.valueOf(app.getAMapLocation().getLatitude()) : "");
                    taskItem.setCloudFoldName(app.getUser_2().getDefaultFold() != null ? app.getUser_2().getDefaultFold().getFoldName() : app.getUser_2().getDefaultTeamName().getTeamName());

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("task", taskItem);
                    intent.putExtras(bundle);
                    sendBroadcast(intent);
                } else {
                    showToast("请设置默认上传文件夹或项目组");
                }
            }

        } else if (requestCode == REQUEST_CODE_GALLERY) {
            if (resultCode == RESULT_OK) {
                refreshThumbnailView();
            }
        } else if (requestCode == REQUEST_CODE_USER_INFO) {
            // The header is redrawn for any result. A logout_status extra of true also sends the
            // user to the login screen.
            initUserInfoView();
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("logout_status", false)) {
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
    }

    /**
     * 描述：服务连接对象
     */
    private ServiceConnection connection = new ServiceConnection() {

        // taskunbind mirrors the connection state: it is false only between onServiceConnected and
        // a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            taskunbind = true;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            taskunbind = false;
            myBinder = (TaskService.MyBinder) service;
        }
    };

    /**
     * Undoes what onCreate and initView started: the sensor service, the TaskService binding and
     * the red packet receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(new Intent(this, SensorService.class));
        unbindService(connection);
        unregisterReceiver(redPacketbroadcastReceiver);
    }

    /**
     * Camera start and end only post messages, so the loading view changes happen inside
     * mainHandler on the main thread.
     */
    @Override
    public void onCameraInitStart() {
        mainHandler.sendEmptyMessage(WHAT_LOADING_SHOW);
    }

    @Override
    public void onCameraInitEnd() {
        mainHandler.sendEmptyMessage(WHAT_LOADING_DISMISS);
    }

    /**
     * Re-enables the shutter as soon as the frame arrives. Rotation, compositing and saving run in
     * SaveImageAsyncTask, whose background step uses a worker thread.
     */
    @Override
    public void onCameraTakePicture(Bitmap bitmap) {
        takePhotoButton.setEnabled(true);

        new SaveImageAsyncTask().execute(bitmap);
    }

    /**
     * Asks the media scanner to index the new video and broadcasts it for upload under the same
     * target rules as an edited photo. The thumbnail is refreshed in every case.
     */
    @Override
    public void onCameraRecordingEnd(String filePath) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
        if (app.getUser_2() != null) {
            if ((app.getUser_2().getDefaultTeamName() != null) && (app.getUser_2().getDefaultTeamName().getAvailable() == 1) || app.getUser_2().getDefaultFold() != null && app.getUser_2().getDefaultFold().getAvailable() == 1) {
                Intent intent = new Intent("gpp.task.uploadFile");
                TaskItem taskItem = new TaskItem();
                taskItem.setLocalFileName(getFileName(filePath));
                taskItem.setFilePath(filePath);
                taskItem.setCloudFoldId(app.getUser_2().getDefaultFold() != null ? String.valueOf(app.getUser_2().getDefaultFold().getId()) : String.valueOf(app.getUser_2().getDefaultTeamName().getId()));
                taskItem.setCloudType(app.getUser_2().getDefaultFold() != null ? 0 : 1);
                taskItem.setFileType("video");
                taskItem.setLng(app.getAMapLocation() != null ? String.valueOf(app.getAMapLocation().getLongitude()) : "");
                taskItem.setLat(app.getAMapLocation() != null ? String.valueOf(app.getAMapLocation().getLatitude()) : "");
                taskItem.setCloudFoldName(app.getUser_2().getDefaultFold() != null ? app.getUser_2().getDefaultFold().getFoldName() : app.getUser_2().getDefaultTeamName().getTeamName());

                Bundle bundle = new Bundle();
                bundle.putSerializable("task", taskItem);
                intent.putExtras(bundle);
                sendBroadcast(intent);
            } else {
                showToast("请设置默认上传文件夹或项目组");
            }

        }

        refreshThumbnailView();
    }

    /**
     * Maps the error to a toast text. A take-picture failure re-enables the shutter, a recording
     * failure restores the non-recording layout, and every other code reports that the camera
     * failed to open.
     */
    @Override
    public void onCameraError(CameraErrorCode cameraErrorCode) {
        Message message = new Message();
        message.what = WHAT_TOAST;

        if (cameraErrorCode == CameraErrorCode.TAKE_PICTURE_FAILED) {
            message.arg1 = R.string.take_picture_failed;
            takePhotoButton.setEnabled(true);
        } else if (cameraErrorCode == CameraErrorCode.RECORDING_FAILED) {
            message.arg1 = R.string.recording_failed;
            resetRecordingView();
        } else {
            message.arg1 = R.string.open_camera_failed;
        }
        mainHandler.sendMessage(message);
    }

    /**
     * The value is read in tenths: 15 shows as 1.5x. The text stays visible until the finger lifts
     * from the preview.
     */
    @Override
    public void onZoomChange(int i) {
        if (popValueTextView != null) {
            popValueTextView.setVisibility(View.VISIBLE);
            popValueTextView.setTextColor(Color.WHITE);
            popValueTextView.setText(String.format("%.1f", i / 10.0) + "x");
        }
    }

    /**
     * Uses the same tenths scale without the x suffix, in the main color so it is distinguishable
     * from zoom: -5 shows as -0.5.
     */
    @Override
    public void onExposureCompensationChange(int i) {
        if (popValueTextView != null) {
            popValueTextView.setVisibility(View.VISIBLE);
            popValueTextView.setTextColor(ContextCompat.getColor(this, R.color.main));
            popValueTextView.setText(String.format("%.1f", i / 10.0));
        }
    }

    /**
     * Uses only successful fixes, meaning error code 0. Both the first fix and any later one that
     * moved more than 10 store the location in app, rewrite and save the watermark and banner
     * location data, and redraw the overlay of the current mode.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                // The first fix is taken unconditionally because there is no earlier position to
                // compare with.
                if (currentLatLng == null) {
                    LogUtil.i("GPP", "--------------------获取位置信息成功-------------------");
                    currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    app.setAMapLocation(aMapLocation);

                    watermarkEditList = refreshWatermarkLocationData(watermarkEditList, aMapLocation, true);
                    saveWatermarkData(watermarkEditList);

                    bannerEditList = refreshBannerLocationData(bannerEditList, aMapLocation);
                    saveBannerData(bannerEditList);

                    if (shootMode == ShootMode.BANNER) {
                        refreshBannerView(true);
                    } else {
                        refreshWatermarkView(true);
                    }
                } else {
                    LatLng endLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());

                    // Small movements are ignored, so jitter in the fix does not rebuild the
                    // overlay.
                    if (AMapUtils.calculateLineDistance(endLatLng, currentLatLng) > 10) {
                        currentLatLng = endLatLng;

                        app.setAMapLocation(aMapLocation);

                        watermarkEditList = refreshWatermarkLocationData(watermarkEditList, aMapLocation, true);
                        saveWatermarkData(watermarkEditList);

                        bannerEditList = refreshBannerLocationData(bannerEditList, aMapLocation);
                        saveBannerData(bannerEditList);

                        if (shootMode == ShootMode.BANNER) {
                            refreshBannerView(true);
                        } else {
                            refreshWatermarkView(true);
                        }
                    }
                }
            } else {
                LogUtil.e("GPP", "获取位置信息失败 getErrorCode = " + aMapLocation.getErrorCode());
            }
        } else {
            LogUtil.e("GPP", "获取位置信息失败 aMapLocation == null");
        }
    }

    /**
     * Treats code 1000 with a non-null live result as success. The list's weather item is updated
     * and saved. The on-screen weather row, if it exists, is rewritten. Any other outcome only
     * logs and shows a toast.
     */
    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult localWeatherLiveResult, int code) {
        if (code == 1000) {
            if (localWeatherLiveResult != null && localWeatherLiveResult.getLiveResult() != null) {
                LogUtil.i("GPP", "--------------------获取天气信息成功-------------------");

                LocalWeatherLive localWeatherLive = localWeatherLiveResult.getLiveResult();
                watermarkEditList = refreshWeatherData(watermarkEditList, localWeatherLive);

                if (weatherTextView != null) {
                    String weatherLine1 = localWeatherLive.getWeather();
                    String weatherLine2 = localWeatherLive.getTemperature();
                    String weatherLine3 = localWeatherLive.getWindDirection();
                    String weatherLine4 = getString(R.string.wind);
                    String weatherLine5 = localWeatherLive.getWindPower();
                    String weatherLine6 = getString(R.string.level);
                    // Builds a single line: weather, a space, temperature with a degree sign, a
                    // space, wind direction, the wind label, a space, wind power and the level
                    // label. The line is passed through StringUtil.toDBC like the other watermark
                    // texts.
                    weatherTextView.setText(StringUtil.toDBC(weatherLine1 + " " + weatherLine2 + "° " + weatherLine3 + weatherLine4 + " " + weatherLine5 + weatherLine6));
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
     * Forecast results are not used on this screen.
     */
    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult weatherForecastResult, int i) {

    }

    /**
     * 描述：初始化各个View和设置相关点击监听回调
     */
    private void initView() {
        // Builds all views once permissions are settled. cameraManager and the watermark and
        // banner containers must exist before refreshCameraView runs. initUserInfoView runs before
        // initShootModeView creates shootModeAdapter; that order works only because shootMode is
        // still PICTURE here, and only other modes touch the adapter.
        app.initFolder();

        // CameraManager reports back to this activity through CameraListener.
        cameraManager = new CameraManager(this, this);


        btnZoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_zoom);
        imgZoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.img_zoom);

        baseRelativeLayout = (RelativeLayout) findViewById(R.id.main_base_rl);
        topMenuLayout = (LinearLayout) findViewById(R.id.main_top_menu_ll);
        registerImageView = (ImageView) findViewById(R.id.main_register_img);
        userInfoLayout = (LinearLayout) findViewById(R.id.main_user_info_ll);
        userFoldLayout = (RelativeLayout) findViewById(R.id.user_fold_ll);
        userIconImageView = (CircleImageView) findViewById(R.id.main_user_icon_img);
        userVipImageView = (ImageView) findViewById(R.id.main_user_vip_img);
        newMessageDotView = findViewById(R.id.main_message_dot_view);
        nicknameTextView = (TextView) findViewById(R.id.main_nickname_img);
        industryJobTextView = (TextView) findViewById(R.id.main_industry_job_img);
        recordTimeLayout = (LinearLayout) findViewById(R.id.main_record_time_ll);
        recordTimeTextView = (TextView) findViewById(R.id.main_record_time_txt);

        groupMessageLayout = (RelativeLayout) findViewById(R.id.message_layout);
        userInfoProjectGroupButton = (ImageButton) findViewById(R.id.user_info_project_groupImgBtn);
        userInfoFoldButton = (ImageButton) findViewById(R.id.user_info_foldImgBtn);
        userFileTextView = (AppCompatTextView) findViewById(R.id.user_file);

        watermarkZoomButton = (ImageButton) findViewById(R.id.main_watermark_zoom_imgBtn);
        moreButton = (ImageButton) findViewById(R.id.main_more_imgBtn);
        messageTextView = (TextView) findViewById(R.id.group_message_dot_view);


        // The watermark and banner containers are created in code rather than found in the layout.
        // The refresh methods add them to baseRelativeLayout.
        initWatermarkView();
        initBannerView();

        // popValueTextView and loadingView are detached and re-added on every overlay refresh, so
        // they always sit above the overlay.
        popValueTextView = new TextView(this);
        loadingView = getLayoutInflater().inflate(R.layout.loading_layout, null);

        shootModeGallery = (DetailGallery) findViewById(R.id.main_shoot_mode_gallery);
        takePhotoButton = (Button) findViewById(R.id.main_take_photo_btn);
        recordingStartButton = (Button) findViewById(R.id.main_recording_start_btn);
        recordingStopButton = (Button) findViewById(R.id.main_recording_stop_btn);
        thumbnailImageView = (CircleImageView) findViewById(R.id.main_thumbnail_img);
        monthReportImageView = (ImageView) findViewById(R.id.main_month_report_img);
        getRedPacketBtn = (ImageView) findViewById(R.id.get_red_packet_btn);

        nicknameTextView.setOnClickListener(this);
        registerImageView.setOnClickListener(this);
        userFoldLayout.setOnClickListener(this);
        groupMessageLayout.setOnClickListener(this);
        userInfoProjectGroupButton.setOnClickListener(this);
        userInfoFoldButton.setOnClickListener(this);
        userFileTextView.setOnClickListener(this);

        watermarkZoomButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        takePhotoButton.setOnClickListener(this);
        recordingStartButton.setOnClickListener(this);
        recordingStopButton.setOnClickListener(this);
        thumbnailImageView.setOnClickListener(this);
        monthReportImageView.setOnClickListener(this);
        getRedPacketBtn.setOnClickListener(this);
        // Snaps raw degrees to 0, 90, 180 or 270: 100 becomes 90, 200 becomes 180, 300 becomes
        // 270, and 350 and 30 both become 0. The unknown-orientation value -1 also becomes 0.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                int tempOrientation;
                if (i < 0 || i > 45) {
                    if (i > 315) {
                        tempOrientation = 0;
                    } else {
                        if (i > 45 && i <= 135) {
                            tempOrientation = 90;
                        } else if (i > 135 && i <= 225) {
                            tempOrientation = 180;
                        } else if (i > 225 && i <= 315) {
                            tempOrientation = 270;
                        } else {
                            tempOrientation = 0;
                        }
                    }
                } else {
                    tempOrientation = 0;
                }

                //如果翻转间隔太快或者在录像时不刷新水印View
                if (tempOrientation != orientation && System.currentTimeMillis() - orientationTime > 1000 && !isRecording) {
                    // A change is accepted only when the snapped value differs, at least 1000 ms
                    // have passed since the last change, and nothing is recording. The video
                    // overlay is passed to the camera once at start, so it is not redrawn
                    // mid-recording.
                    orientation = tempOrientation;
                    orientationTime = System.currentTimeMillis();

                    if (shootMode == ShootMode.BANNER) {
                        refreshBannerView(true);
                    } else {
                        refreshWatermarkView(true);
                    }

                    LogUtil.i("GPP", "------------onOrientationChanged-------------" + orientation);
                }
            }
        };

        // Draws the header, gallery, preview and thumbnail in that order, then starts location and
        // weather only if some item needs them.
        initUserInfoView(); //初始化已有数据
        initShootModeView();
        refreshCameraView();
        refreshThumbnailView();
        if (isNeedLocation(watermarkEditList, bannerEditList)) {
            startLocation(this);
        }
        if (isNeedWeather(watermarkEditList)) {
            // The weather query uses the city stored in preferences, falling back to a built-in
            // default city.
            startWeatherSearchQuery(app.getPreferenceHandler().getString("city", "上海市"), this);
        }

        //开启传感器服务
        startService(new Intent(this, SensorService.class));

        //已登录时初始化弹出框
        if (!TextUtils.isEmpty(app.getUserToken())) {
            // Only with a stored token: the folder popup is built, and the shoot records saved
            // under shoot_record_data are sent. The stored JSON is removed only after the server
            // accepts it, so a failed post keeps the records for the next start.
            initPopWindow();

            //如果有未提交的拍摄记录，提交到后台
            String shootRecordData = app.getPreferenceHandler().getString("shoot_record_data", "");

            if (!TextUtils.isEmpty(shootRecordData)) {
                Map<String, Object> map = new HashMap<>();
                List<ShootRecordData> recordList = GsonUtil.parserJsonToBeans(shootRecordData, ShootRecordData.class);
                map.put("recordList", recordList);

                HttpClient.getInstance(this).post("https://api.example/client/userTakeRecord/saveRecord", app.getUserToken(), map, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {
                        app.getPreferenceHandler().removeItem("shoot_record_data");
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                    }
                });
            }
        }
    }

    /**
     * 描述：创建弹出框
     */

    private void initPopWindow() {
        // Rebuilds the default-target popup from a freshly inflated view on every call, so the
        // grids never accumulate items. getUser_2() must be non-null. The label shows the default
        // fold if it is available, else the default team if it is available, else a not-set text.
        if (app.getUser_2().getDefaultFold() != null && app.getUser_2().getDefaultFold().getAvailable() == 1) {
            userFileTextView.setText(app.getUser_2().getDefaultFold().getFoldName());
        } else {
            if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getAvailable() == 1) {
                userFileTextView.setText(app.getUser_2().getDefaultTeamName().getTeamName());
            } else {
                userFileTextView.setText("未设置");
            }
        }
        // The previous popup object is replaced; callers that rebuild it dismiss the old one
        // first.
        View popView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popwindow_group_folders, null);
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(popView);
        AppCompatTextView createFold = (AppCompatTextView) popView.findViewById(R.id.create_fold);
        AppCompatTextView createTeam = (AppCompatTextView) popView.findViewById(R.id.create_team);
        createFold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateFold();
            }
        });
        createTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateProjectGroup();
            }
        });

        // Each fold becomes a grid cell with a lock icon when available is 0.
        final GridLayout gridLayout1 = (GridLayout) popView.findViewById(R.id.owner_folders);
        final GridLayout gridLayout2 = (GridLayout) popView.findViewById(R.id.project_folders);
        if (app.getUser_2().getFolds() != null && app.getUser_2().getFolds().size() > 0) {
            gridLayout1.setVisibility(View.VISIBLE);
            for (final Fold item : app.getUser_2().getFolds()) {
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.grid_folder_item, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.item_img);
                TextView textView = (TextView) view.findViewById(R.id.item_title);
                imageView.setImageResource(R.mipmap.fold);
                textView.setText(item.getFoldName());
                ImageView lock = (ImageView) view.findViewById(R.id.lock_img);
                if (item.getAvailable() == 0) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A locked cell only shows a toast. An open cell updates the label
                        // immediately, before the server answers. It then posts the fold as the
                        // new default with defaultTeamId null, so the fold and team defaults never
                        // both get set from here.
                        if (item.getAvailable() == 0) {//0锁定，1正常。
                            showToast("vip到期，该文件夹不可用");
                        } else {
                            userFileTextView.setText(item.getFoldName());
                            popupWindow.dismiss();
                            showLoadingDialog();
                            Map<String, Object> map = new HashMap<>();
                            map.put("defaultFoldId", item.getId());
                            // On success the returned user, if it parses, replaces the stored one;
                            // the toast shows even when it does not parse.
                            map.put("defaultTeamId", null);
                            HttpClient.getInstance(MainActivity.this).post("https://api.example/client/user/update", app.getUserToken(), map, new HttpCallBack() {
                                @Override
                                public void onHttpSuccess(String response) {
                                    dismissLoadingDialog();
                                    User user = GsonUtil.parserJsonToBean(response, User.class);
                                    if (user != null) {
                                        app.setUser(user);
                                    }
                                    showToast("设置默认文件夹成功");
                                }

                                @Override
                                public void onHttpFailure(HttpError error) {
                                    dismissLoadingDialog();
                                    showHttpFailureView(error);
                                }
                            });

                        }

                    }
                });
                gridLayout1.addView(view);
            }
        } else {
            gridLayout1.setVisibility(View.GONE);
        }


        // Teams are listed the same way. Choosing one sends defaultFoldId null with the team id.
        if ((app.getUser_2().getTeamVOList() != null) && (app.getUser_2().getTeamVOList().size() > 0)) {
            List<ProjectGroup> lists = app.getUser_2().getTeamVOList();
            gridLayout2.setVisibility(View.VISIBLE);
            for (final ProjectGroup item : lists) {
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.grid_folder_item, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.item_img);
                TextView textView = (TextView) view.findViewById(R.id.item_title);
                imageView.setImageResource(R.mipmap.ic_project_group);
                textView.setText(item.getTeamName());
                ImageView lock = (ImageView) view.findViewById(R.id.lock_img);
                if (item.getAvailable() == 0) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }

                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {
                        if (item.getAvailable() == 0) {//0锁定，1正常。
                            showToast("vip到期，该项目组不可用");
                        } else {
                            userFileTextView.setText(item.getTeamName());
                            popupWindow.dismiss();
                            showLoadingDialog();
                            Map<String, Object> map = new HashMap<>();
                            map.put("defaultFoldId", null);
                            map.put("defaultTeamId", item.getId());
                            HttpClient.getInstance(MainActivity.this).post("https://api.example/client/user/update", app.getUserToken(), map, new HttpCallBack() {
                                @Override
                                public void onHttpSuccess(String response) {
                                    dismissLoadingDialog();
                                    User user = GsonUtil.parserJsonToBean(response, User.class);
                                    if (user != null) {
                                        app.setUser(user);
                                    }

                                    showToast("设置默认项目组成功");
                                }

                                @Override
                                public void onHttpFailure(HttpError error) {
                                    dismissLoadingDialog();
                                    showHttpFailureView(error);
                                }
                            });

                        }

                    }

                });
                gridLayout2.addView(view);
            }
        } else {
            gridLayout2.setVisibility(View.GONE);
        }


        // Focusable, so the popup takes key and touch focus while it is shown.
        popupWindow.setFocusable(true);
    }

    /**
     * An empty name only shows a toast, and the dialog closes without creating anything. A
     * non-empty name dismisses the popup and posts the new group.
     */
    private void showCreateProjectGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.create_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        builder.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String content = nameEditText.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    showToast(R.string.project_group_name_hint);
                } else {
                    popupWindow.dismiss();
                    createProjectGroup(content);
                }
            }
        });
        builder.create().show();
    }

    /**
     * On success the new group is appended to the in-memory user's team list, creating the list if
     * it was null. The popup is then rebuilt so the group appears. An unparsable response changes
     * nothing.
     */
    private void createProjectGroup(String name) {
        showLoadingDialog();
        HttpClient.getInstance(this).post("https://api.example/client/team/insert", app.getUserToken(), new CreateProjectGroup(name), new HttpCallBack() {

            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                ProjectGroup projectGroup = GsonUtil.parserJsonToBean(response, ProjectGroup.class);

                if (projectGroup != null) {
                    if (app.getUser_2().getTeamVOList() == null) {
                        List<ProjectGroup> listGroup = new ArrayList<>();
                        listGroup.add(projectGroup);
                        app.getUser_2().setTeamVOList(listGroup);
                    } else {
                        app.getUser_2().getTeamVOList().add(projectGroup);
                    }
                    initPopWindow();
                    showToast("新建项目组成功");
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * The folder dialog shows the project-group name hint on an empty name and reads the same edit
     * text id as the group dialog.
     */
    private void showCreateFold() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("新建文件夹");
        View view = getLayoutInflater().inflate(R.layout.dialog_fold_name_layout, null);
        builder.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String content = nameEditText.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    showToast(R.string.project_group_name_hint);
                } else {
                    popupWindow.dismiss();
                    createFold(content);
                }
            }
        });
        builder.create().show();
    }


    /**
     * On success the new fold is appended to the in-memory user's fold list, created if null, and
     * the popup is rebuilt. A failure shows the error view.
     */
    private void createFold(String name) {
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("foldName", name);

        HttpClient.getInstance(this).post("https://api.example/client/userflod/insert", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                Fold fold = GsonUtil.parserJsonToBean(response, Fold.class);
                if (fold != null) {
                    showToast("新建文件夹成功");

                    if (app.getUser_2().getFolds() == null) {
                        List<Fold> foldList = new ArrayList<>();
                        foldList.add(fold);
                        app.getUser_2().setFolds(foldList);
                    } else {
                        app.getUser_2().getFolds().add(fold);
                    }

                    initPopWindow();
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 描述：初始化水印层布局
     */
    private void initWatermarkView() {
        // A vertical, left-aligned stack of rows. refreshWatermarkView sets its contents, rotation
        // and position.
        watermarkView = new LinearLayout(this);
        watermarkView.setOrientation(LinearLayout.VERTICAL);
        watermarkView.setGravity(Gravity.LEFT);
    }

    /**
     * 描述：初始化横幅层布局
     */
    private void initBannerView() {
        // Centered rows with the same padding on all sides. refreshBannerView fills it.
        bannerView = new LinearLayout(this);
        bannerView.setOrientation(LinearLayout.VERTICAL);
        bannerView.setGravity(Gravity.CENTER_HORIZONTAL);

        int padding = getResources().getDimensionPixelSize(R.dimen.banner_text_padding);
        bannerView.setPadding(padding, padding, padding, padding);
    }

    /**
     * Logged out: only the register icon shows, and any mode other than video or picture is forced
     * back to picture at gallery index 2, with a camera rebuild. Logged in: the header shows the
     * avatar, VIP mark, personal message dot, team message count and month report icon.
     */
    private void initUserInfoView() {
        if (app.getUser_2() == null) {
            registerImageView.setVisibility(View.VISIBLE);
            userInfoLayout.setVisibility(View.GONE);
            userInfoProjectGroupButton.setVisibility(View.GONE);
            groupMessageLayout.setVisibility(View.GONE);
            userInfoFoldButton.setVisibility(View.GONE);
            userFileTextView.setVisibility(View.GONE);

            //用户未登录则只允许录像和拍照模式
            if (shootMode != ShootMode.VIDEO && shootMode != ShootMode.PICTURE) {
                shootModeAdapter.setSelectIndex(2);
                shootModeGallery.setSelection(2);
                shootMode = ShootMode.PICTURE;
                refreshCameraView();
            }
        } else {
            registerImageView.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.VISIBLE);
            userInfoProjectGroupButton.setVisibility(View.VISIBLE);
            groupMessageLayout.setVisibility(View.VISIBLE);
            userInfoFoldButton.setVisibility(View.VISIBLE);
            userFileTextView.setVisibility(View.VISIBLE);

            app.userIconLoader(app.getUser_2().getHeadImg(), userIconImageView);
            userVipImageView.setVisibility(app.getUser_2().isVip() ? View.VISIBLE : View.GONE);

            //有个人消息则显示红点
            if (app.getUser_2().getMessageNum() > 0) {
                newMessageDotView.setVisibility(View.VISIBLE);
            } else {
                newMessageDotView.setVisibility(View.GONE);
            }

            //有项目组消息则显示数目
            if (app.getUser_2().getTeamMessageNum() > 0) {
                // projectGroup becomes the first team flagged with a new message. If none is
                // flagged, it keeps its previous value; with no team messages at all it is
                // cleared.
                messageTextView.setVisibility(View.VISIBLE);
                for (final ProjectGroup item2 : app.getUser_2().getTeamVOList()) {
                    LogUtil.d("----", item2.getTeamName() + "  " + item2.isNewMessage());
                    if (item2.isNewMessage()) {
                        projectGroup = item2;
                        break;
                    }
                }

                // Counts above 99 are shown as 99.
                if (app.getUser_2().getTeamMessageNum() > 99) {

                    messageTextView.setText("99");
                } else {
                    messageTextView.setText(String.valueOf(app.getUser_2().getTeamMessageNum()));
                }

            } else {
                projectGroup = null;
                messageTextView.setVisibility(View.GONE);
            }


            // An empty nickname, industry or job is shown as "--", so the industry and job line
            // always has the form "x | y".
            String nickname = app.getUser_2().getNickname();

            if (TextUtils.isEmpty(nickname)) {
                nicknameTextView.setText("--");
            } else {
                nicknameTextView.setText(nickname);
            }

            String industry = app.getUser_2().getIndustry();
            String job = app.getUser_2().getJob();

            if (TextUtils.isEmpty(industry)) {
                industry = "--";
            }

            if (TextUtils.isEmpty(job)) {
                job = "--";
            }

            industryJobTextView.setText(industry + " | " + job);

            // The icon shows until the stored month equals TimeHandler.getLastMonth(), which the
            // month report click writes; a new month makes them differ again.
            String monthReportFlog = app.getPreferenceHandler().getString("month_report_flog", "");

            if (TextUtils.isEmpty(monthReportFlog) || !monthReportFlog.equalsIgnoreCase(TimeHandler.getLastMonth())) {
                monthReportImageView.setVisibility(View.VISIBLE);
            } else {
                monthReportImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 描述：初始化拍摄模式选择栏
     */
    private void initShootModeView() {

        // Gallery positions are read as 0 video, 1 edit screen, 2 picture, 3 photo frame, 4
        // banner. Index 2, picture, is the starting selection, matching the initial shootMode.
        shootModeAdapter = new ShootModeAdapter(this, ShootMode.values());
        shootModeGallery.setAdapter(shootModeAdapter);

        //设置默认选中值
        shootModeAdapter.setSelectIndex(2);
        // Selecting an item only highlights it. The mode actually changes in the touch handler
        // below.
        shootModeGallery.setSelection(2);

        //滑动Gallery的监听
        shootModeGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                shootModeAdapter.setSelectIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The choice is applied 200 ms after the finger lifts, giving the gallery time to settle
        // on its final item. Returning false leaves the gallery to handle the touch itself.
        shootModeGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each position switches the camera only when the mode actually
                            // changes, so reselecting the current mode does not rebuild the
                            // preview.
                            int position = shootModeGallery.getSelectedItemPosition();

                            if (position == 0) { //录像模式
                                if (shootMode != ShootMode.VIDEO) {
                                    shootMode = ShootMode.VIDEO;
                                    refreshCameraView();
                                }
                            } else if (position == 1) { //打开编辑界面
                                startActivityForResult(new Intent(MainActivity.this, EditActivity.class), REQUEST_CODE_EDIT);
                            } else if (position == 2) { //拍照模式
                                if (shootMode != ShootMode.PICTURE) {
                                    shootMode = ShootMode.PICTURE;
                                    refreshCameraView();
                                }
                            } else if (position == 3) { //相框模式
                                if (shootMode != ShootMode.PHOTO_FRAME) {
                                    int photoFrameEditHint = app.getPreferenceHandler().getInt("photo_frame_edit_hint", 0);

                                    // The hint about tapping again to edit shows only the first
                                    // time photo frame mode is entered; photo_frame_edit_hint
                                    // counts it. Selecting photo frame while already in that mode
                                    // opens the frame editor instead.
                                    if (photoFrameEditHint < 1) {
                                        showToast(R.string.photo_frame_click_hint);

                                        app.getPreferenceHandler().putValue("photo_frame_edit_hint", photoFrameEditHint + 1);
                                    }

                                    shootMode = ShootMode.PHOTO_FRAME;
                                    refreshCameraView();
                                } else {
                                    startActivity(new Intent(MainActivity.this, PhotoFrameEditActivity.class));
                                }
                            } else if (position == 4) { //横幅模式
                                // Banner mode needs a logged-in VIP user. Otherwise a dialog
                                // appears and the gallery jumps back to the current mode.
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
     * 描述：恢复拍摄模式选择框的选中值（一般用于未登录无法选横幅模式时）
     */
    private void restoreShootModeGallery() {
        // Maps the current mode back to its gallery position; any other mode leaves the selection
        // where it is.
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
     * 描述：刷新相机视图和各种图层控制
     */
    private void refreshCameraView() {
        // Replaces the preview with a new GL surface and focus overlay on every call.
        // removeAllViews also drops the overlay, pop value and loading views, which the watermark
        // or banner refresh at the end adds back.
        baseRelativeLayout.removeAllViews();

        cameraGLSurfaceView = new CameraGLSurfaceView(this);
        overCameraView = new OverCameraView(this);
        int newHeight;
        // Video is always 9:16, while photos use the stored scale. On a 1080 px wide screen, 3:4
        // gives 1440 px of height and 9:16 gives 1920 px.
        if (shootMode == ShootMode.VIDEO) { //视频模式
            newHeight = screenWidth * 16 / 9;
            takePhotoButton.setVisibility(View.GONE);
            recordingStartButton.setVisibility(View.VISIBLE);
            recordingStopButton.setVisibility(View.GONE);
        } else {
            newHeight = screenWidth * 4 / 3; //默认给3:4
            if (shootScale == ShootScale.SCALE_9_16.getValue()) {
                newHeight = screenWidth * 16 / 9;
            }
            takePhotoButton.setVisibility(View.VISIBLE);
            recordingStartButton.setVisibility(View.GONE);
            recordingStopButton.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(screenWidth, newHeight);
        baseRelativeLayout.addView(cameraGLSurfaceView, relativeLayoutParams);
        baseRelativeLayout.addView(overCameraView, relativeLayoutParams);

        cameraGLSurfaceView.setOnTouchListener(cameraViewTouchListener); //Camera的触摸监听

        LogUtil.i("GPP", "SurfaceViewSize:" + screenWidth + " x " + newHeight);

        // If the screen is taller than a 9:16 preview plus 56 dp, the top menu height is reserved
        // as padding above the preview. Example on a 1080 by 2340 px screen at 3x density: 2340 -
        // 1920 - 168 = 252, which is positive, so the padding is added and the container grows by
        // that amount.
        int tempSub = screenHeight - (screenWidth * 16 / 9) - DpSpPxUtil.dp2px(56);
        if (tempSub > 0) {
            int topMenuSize = getResources().getDimensionPixelSize(R.dimen.main_top_btn_size);
            baseRelativeLayout.setPadding(0, topMenuSize, 0, 0);
            relativeLayoutParams = new RelativeLayout.LayoutParams(screenWidth, newHeight + topMenuSize);
            baseRelativeLayout.setLayoutParams(relativeLayoutParams);
        } else {
            baseRelativeLayout.setPadding(0, 0, 0, 0);
            relativeLayoutParams = new RelativeLayout.LayoutParams(screenWidth, newHeight);
            baseRelativeLayout.setLayoutParams(relativeLayoutParams);
        }

        // The camera opens with the current mode, scale, flash, facing and HD settings.
        // onCameraInitStart and onCameraInitEnd show and hide the loading view around it.
        cameraManager.initCamera(cameraGLSurfaceView, shootMode, shootScale, flashMode, cameraFacing, isHDPicture);

        // In banner mode the group and zoom buttons are hidden and the banner goes through the
        // delayed path. refreshWatermarkView would return immediately in that mode anyway.
        if (shootMode == ShootMode.BANNER) {
            groupMessageLayout.setVisibility(View.INVISIBLE);
            watermarkZoomButton.setVisibility(View.INVISIBLE);

            delayedRefreshBannerView();
        } else {
            groupMessageLayout.setVisibility(View.VISIBLE);
            watermarkZoomButton.setVisibility(View.VISIBLE);

            refreshWatermarkView(true);

        }
    }

    /**
     * 描述：横屏时先按竖屏布局刷新水印，稍后再恢复方向刷新，解决旋转问题
     */
    private void delayedRefreshWatermarkView() {
        // For 90 and 270 the watermark is first laid out upright and invisible, then redrawn
        // rotated and visible after 20 ms. The rotated branches compute their offsets from the
        // view's current getWidth and getHeight, so the upright pass lets the view measure its new
        // content before those sizes are read. 0 and 180 use no size-based offsets and refresh
        // directly.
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
     * 描述：解决切换横幅时的旋转问题
     */
    private void delayedRefreshBannerView() {
        // The same two-pass refresh for the banner, used when switching into banner mode.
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
     * Rebuilds the watermark from watermarkEditList and the style indexes, places it for the
     * current orientation and location, then re-adds the pop value and loading views above it.
     * isRelease false draws it invisible, as in the first pass of the delayed refresh. Does
     * nothing in banner mode or before initView.
     */
    private void refreshWatermarkView(boolean isRelease) {
        if (shootMode == ShootMode.BANNER) {
            return;
        }

        if (baseRelativeLayout == null) {
            return;
        }

        //初始化变量
        projectNameLayout = null;
        // The references to live rows are cleared first, so rows that are no longer checked are
        // not updated by the time, weather and angle handlers.
        projectNameContentTextView = null;
        weatherTextView = null;
        angleTextView = null;

        baseRelativeLayout.removeView(watermarkView);
        baseRelativeLayout.removeView(popValueTextView);
        baseRelativeLayout.removeView(loadingView);

        watermarkView.removeAllViews();

        // Width scales with the zoom factor: a 300 px base width at zoom 1.5 gives a 450 px
        // watermark.
        float zoom = DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex];
        int width = Float.valueOf(getResources().getDimensionPixelSize(R.dimen.watermark_width) * zoom).intValue();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title column is one character width times the longest title length, so the titles
        // line up. For example, 30 px per character at zoom 1 with a four-character longest title
        // gives 120 px. Any title alignment other than 0 uses wrap content instead.
        int titleWidth = Float.valueOf(getResources().getDimensionPixelSize(R.dimen.watermark_word_width) * zoom).intValue() * getWatermarkTitleMaxLength(watermarkBgIndex, watermarkEditList);

        //标题对齐方式不为0时，标题宽度自适应
        if (watermarkTitleAlignIndex != 0) {
            titleWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        //水印距左右上下边的距离
        int margin = getResources().getDimensionPixelSize(R.dimen.watermark_text_margin);

        // Upright, location 0 is left bottom, 1 left top, 2 right top and 3 right bottom. Each is
        // inset from its corner by margin through translation.
        if (orientation == 0) {
            watermarkView.setRotation(0);

            if (watermarkLocationIndex == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                watermarkView.setTranslationX(margin);
                watermarkView.setTranslationY(-margin);
            } else if (watermarkLocationIndex == 1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                watermarkView.setTranslationX(margin);
                watermarkView.setTranslationY(margin);
            } else if (watermarkLocationIndex == 2) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                watermarkView.setTranslationX(-margin);
                watermarkView.setTranslationY(margin);
            } else if (watermarkLocationIndex == 3) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                watermarkView.setTranslationX(-margin);
                watermarkView.setTranslationY(-margin);
            }
        } else if (orientation == 90) {
            // At 90 the view is rotated 270 degrees and each location uses a different parent
            // corner than upright. Rotation turns around the view's center, so the width/2 -
            // height/2 terms move the turned edges back onto that corner. Width 600, height 200
            // and margin 30 at location 0 give translations of 170 and -230.
            watermarkView.setRotation(270);

            if (watermarkLocationIndex == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                watermarkView.setTranslationX(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 - margin);
                watermarkView.setTranslationY(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 - margin);
            } else if (watermarkLocationIndex == 1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                watermarkView.setTranslationX(-(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 - margin));
                watermarkView.setTranslationY(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 - margin);
            } else if (watermarkLocationIndex == 2) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                watermarkView.setTranslationX(-(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 - margin));
                watermarkView.setTranslationY(-(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 - margin));
            } else if (watermarkLocationIndex == 3) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                watermarkView.setTranslationX(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 - margin);
                watermarkView.setTranslationY(-(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 - margin));
            }
        } else if (orientation == 180) {
            // At 180 the turned view keeps its extents, so no size-based offsets are needed; only
            // the corners swap diagonally.
            watermarkView.setRotation(180);

            if (watermarkLocationIndex == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                watermarkView.setTranslationX(-margin);
                watermarkView.setTranslationY(margin);
            } else if (watermarkLocationIndex == 1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                watermarkView.setTranslationX(-margin);
                watermarkView.setTranslationY(-margin);
            } else if (watermarkLocationIndex == 2) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                watermarkView.setTranslationX(margin);
                watermarkView.setTranslationY(-margin);
            } else if (watermarkLocationIndex == 3) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                watermarkView.setTranslationX(margin);
                watermarkView.setTranslationY(margin);
            }
        } else if (orientation == 270) {
            // 270 mirrors the 90 case, with rotation 90 and the offset signs reversed.
            watermarkView.setRotation(90);

            if (watermarkLocationIndex == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                watermarkView.setTranslationX(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 + margin);
                watermarkView.setTranslationY(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 + margin);
            } else if (watermarkLocationIndex == 1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                watermarkView.setTranslationX(-(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 + margin));
                watermarkView.setTranslationY(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 + margin);
            } else if (watermarkLocationIndex == 2) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                watermarkView.setTranslationX(-(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 + margin));
                watermarkView.setTranslationY(-(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 + margin));
            } else if (watermarkLocationIndex == 3) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                watermarkView.setTranslationX(watermarkView.getHeight() / 2 - watermarkView.getWidth() / 2 + margin);
                watermarkView.setTranslationY(-(watermarkView.getWidth() / 2 - watermarkView.getHeight() / 2 + margin));
            }
        }
        // Added after the preview and focus overlay, so the watermark draws and receives touches
        // above them.
        baseRelativeLayout.addView(watermarkView, layoutParams);

        watermarkView.setOnTouchListener(watermarkViewTouchListener); //水印的触摸监听

        // Becomes true only when at least one item is checked. It decides between the styled
        // background and the empty hint below.
        isShowWatermark = false;
        if (watermarkEditList != null && watermarkEditList.size() > 0) {
            watermarkLayoutList = new ArrayList<>();
            float textSize = getResources().getDimensionPixelSize(R.dimen.watermark_text_size) * zoom;

            for (WatermarkEdit watermarkEdit : watermarkEditList) {
                if (watermarkEdit.isCheck()) {
                    isShowWatermark = true;
                    LinearLayout rowLayout;

                    // For backgrounds 0 and 1 only, the project name row gets a title or icon; for
                    // other backgrounds it holds only its content, which
                    // addWatermarkTitleViewStyle later turns into a colored header. The content is
                    // also kept in projectName, which is used to build saved file paths.
                    if (watermarkEdit.getId() == WatermarkEditId.PROJECT_NAME) { //项目名称
                        projectNameLayout = newWatermarkLayout();
                        if (watermarkBgIndex == 0 || watermarkBgIndex == 1) {
                            // Title alignment 1 replaces the title and colon with an icon for the
                            // item; every row follows this rule.
                            if (watermarkTitleAlignIndex == 1) {
                                projectNameLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSize, zoom, WatermarkEditId.PROJECT_NAME));
                            } else {
                                AlignedTextView titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSize, watermarkTitleAlignIndex);
                                titleTextView.setText(StringUtil.toDBC(watermarkEdit.getTitle()));
                                projectNameLayout.addView(titleTextView, new LinearLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                                TextView colonTextView = newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                                projectNameLayout.addView(colonTextView);
                            }
                        }

                        projectName = watermarkEdit.getContent();
                        projectNameContentTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                        projectNameContentTextView.setText(StringUtil.toDBC(projectName));
                        projectNameLayout.addView(projectNameContentTextView);

                        watermarkView.addView(projectNameLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        watermarkLayoutList.add(projectNameLayout);
                    } else if (watermarkEdit.getId() == WatermarkEditId.TIME) { //拍摄时间
                        rowLayout = newWatermarkLayout();
                        if (watermarkTitleAlignIndex == 1) {
                            rowLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSize, zoom, WatermarkEditId.TIME));
                        } else {
                            AlignedTextView titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSize, watermarkTitleAlignIndex);
                            titleTextView.setText(StringUtil.toDBC(watermarkEdit.getTitle()));
                            rowLayout.addView(titleTextView, new LinearLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                            TextView colonTextView = newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                            rowLayout.addView(colonTextView);
                        }

                        // timeTextView is kept so refreshTimeTextView can rewrite it before
                        // captures and on sensor broadcasts.
                        timeTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                        timeTextView.setText(StringUtil.toDBC(watermarkEdit.getContent()));
                        rowLayout.addView(timeTextView);

                        watermarkView.addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(rowLayout);
                    } else if (watermarkEdit.getId() == WatermarkEditId.WEATHER) { //天气
                        rowLayout = newWatermarkLayout();

                        if (watermarkTitleAlignIndex == 1) {
                            rowLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSize, zoom, WatermarkEditId.WEATHER));
                        } else {
                            AlignedTextView titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSize, watermarkTitleAlignIndex);
                            titleTextView.setText(StringUtil.toDBC(watermarkEdit.getTitle()));
                            rowLayout.addView(titleTextView, new LinearLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                            TextView colonTextView = newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                            rowLayout.addView(colonTextView);
                        }

                        // weatherTextView is kept so a weather result can rewrite it in place
                        // without a full refresh.
                        weatherTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                        weatherTextView.setText(StringUtil.toDBC(watermarkEdit.getContent()));
                        rowLayout.addView(weatherTextView);

                        watermarkView.addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        watermarkLayoutList.add(rowLayout);
                    } else if (watermarkEdit.getId() == WatermarkEditId.ANGLE) { //角度
                        rowLayout = newWatermarkLayout();
                        if (watermarkTitleAlignIndex == 1) {
                            rowLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSize, zoom, WatermarkEditId.ANGLE));
                        } else {
                            AlignedTextView titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSize, watermarkTitleAlignIndex);
                            titleTextView.setText(StringUtil.toDBC(watermarkEdit.getTitle()));
                            rowLayout.addView(titleTextView, new LinearLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                            TextView colonTextView = newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                            rowLayout.addView(colonTextView);
                        }
                        // angleTextView is kept so the sensor receiver can update it while it is
                        // visible.
                        angleTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                        angleTextView.setText(StringUtil.toDBC(watermarkEdit.getContent()));
                        rowLayout.addView(angleTextView);

                        watermarkView.addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        watermarkLayoutList.add(rowLayout);
                    } else {
                        // Every other item gets the same row layout, with a content view that
                        // nothing updates afterwards.
                        rowLayout = newWatermarkLayout();
                        if (watermarkTitleAlignIndex == 1) {
                            rowLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSize, zoom, watermarkEdit.getId()));
                        } else {
                            AlignedTextView titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSize, watermarkTitleAlignIndex);
                            titleTextView.setText(StringUtil.toDBC(watermarkEdit.getTitle()));
                            rowLayout.addView(titleTextView, new LinearLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                            TextView colonTextView = newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                            rowLayout.addView(colonTextView);
                        }
                        TextView textView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSize);
                        textView.setText(StringUtil.toDBC(watermarkEdit.getContent()));
                        rowLayout.addView(textView);

                        watermarkView.addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        watermarkLayoutList.add(rowLayout);
                    }
                }
            }
        }

        // Background 1 is plain white. 2 and 3 are white plus a blue or orange header on the
        // project name row when that row exists. Every other index is transparent.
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

            // watermarkAlphaValue is treated as a transparency percentage. 30 gives 255 - 7650/100
            // = 255 - 76 = 179.
            watermarkView.getBackground().setAlpha(255 - Double.valueOf((watermarkAlphaValue * 255) / 100).intValue());
        } else {
            // With nothing checked, the overlay shows only a hint text on a transparent
            // background.
            watermarkView.setBackgroundColor(Color.TRANSPARENT);

            TextView textView = new TextView(this);
            textView.setText(R.string.watermark_empty_hint);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.value_text_size));
            textView.setTextColor(Color.WHITE);

            watermarkView.addView(textView);
        }

        // Invisible rather than gone, so the first pass of the delayed refresh still measures and
        // lays the view out.
        watermarkView.setVisibility(isRelease ? View.VISIBLE : View.INVISIBLE);


        // The pop value text is rotated by 360 minus the orientation (90 gives 270), turning it
        // the same way as the watermark.
        popValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        popValueTextView.setVisibility(View.GONE);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (orientation == 0) {
            popValueTextView.setRotation(0);
        } else if (orientation == 90) {
            popValueTextView.setRotation(270);
        } else if (orientation == 180) {
            popValueTextView.setRotation(180);
        } else if (orientation == 270) {
            popValueTextView.setRotation(90);
        }
        baseRelativeLayout.addView(popValueTextView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The loading view is added last so it covers everything. WHAT_LOADING_SHOW and
        // WHAT_LOADING_DISMISS only toggle its visibility.
        baseRelativeLayout.addView(loadingView, layoutParams);
    }

    /**
     * 描述：设置水印各个子布局之间的间距
     */
    private void setAllWatermarkLayoutPadding(boolean isSub) {
        // A single row gets padding on all four sides. Otherwise every row gets side padding, the
        // first row top padding and the last row bottom padding: three rows give (p,p,p,0),
        // (p,0,p,0), (p,0,p,p).
        int padding = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding);
        int paddingSub = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding_top);

        if (watermarkLayoutList != null && watermarkLayoutList.size() > 0) {
            if (watermarkLayoutList.size() == 1) {
                watermarkLayoutList.get(0).setPadding(padding, padding, padding, padding);
            } else {
                for (int i = 0; i < watermarkLayoutList.size(); i++) {
                    LinearLayout linearLayout = watermarkLayoutList.get(i);

                    // With isSub, the second row gets paddingSub on top instead of the first row
                    // getting padding, for styles whose header row addWatermarkTitleViewStyle pads
                    // separately.
                    if (isSub) {
                        if (i == 1) {
                            linearLayout.setPadding(padding, paddingSub, padding, i == watermarkLayoutList.size() - 1 ? padding : 0);
                        } else {
                            if (i == watermarkLayoutList.size() - 1) {
                                linearLayout.setPadding(padding, 0, padding, padding);
                            } else {
                                linearLayout.setPadding(padding, 0, padding, 0);
                            }
                        }
                    } else {
                        if (i == 0) {
                            linearLayout.setPadding(padding, padding, padding, 0);
                        } else if (i == watermarkLayoutList.size() - 1) {
                            linearLayout.setPadding(padding, 0, padding, padding);
                        } else {
                            linearLayout.setPadding(padding, 0, padding, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 描述：给水印标题添加不同横水印样式的风格
     */
    private void addWatermarkTitleViewStyle(int imageResourceId) {
        // Called only when projectNameLayout exists. Gives the header a colored background at the
        // same alpha as the watermark and centers it for styles 2 and 3. It pads the header with
        // half padding below, and draws its content in white, 3 percent larger and fake bold.
        projectNameLayout.setBackgroundResource(imageResourceId);

        if (watermarkBgIndex == 2 || watermarkBgIndex == 3) {
            projectNameLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            projectNameLayout.setGravity(Gravity.LEFT);
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding);
        projectNameLayout.setPadding(padding, padding, padding, padding / 2);
        projectNameLayout.getBackground().setAlpha(255 - Double.valueOf((watermarkAlphaValue * 255) / 100).intValue());

        if (projectNameContentTextView != null) {
            projectNameContentTextView.setTextColor(Color.WHITE);
            projectNameContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, projectNameContentTextView.getTextSize() * 1.03f);
            projectNameContentTextView.getPaint().setFakeBoldText(true);
        }
    }

    /**
     * Banner counterpart of refreshWatermarkView: a full-width red block aligned to the top of the
     * preview when upright, and to the left, bottom or right edge as the phone turns. Returns
     * outside banner mode and before initView.
     */
    private void refreshBannerView(boolean isRelease) {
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

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = getResources().getDimensionPixelSize(R.dimen.banner_text_margin);
        layoutParams.setMargins(margin, margin, margin, margin);

        // Preview height minus its width: 360 px for 3:4 and 840 px for 9:16 on a 1080 px screen.
        // Half of it is added to the turned banner's vertical offset.
        int bannerNoImageHeight = screenWidth * 4 / 3 - screenWidth;

        if (shootScale == ShootScale.SCALE_9_16.getValue()) {
            bannerNoImageHeight = screenWidth * 16 / 9 - screenWidth;
        }

        // Upright and at 180 the banner is only aligned to the top or bottom edge, with no
        // translation.
        if (orientation == 0) {
            bannerView.setRotation(0);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            bannerView.setTranslationX(0);
            bannerView.setTranslationY(0);
        } else if (orientation == 90) {
            bannerView.setRotation(270);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // Rotation turns around the banner's center, so the width/2 - height/2 terms shift the
            // turned banner onto the left or right edge.
            bannerView.setTranslationX(bannerView.getHeight() / 2 - bannerView.getWidth() / 2);
            bannerView.setTranslationY(bannerView.getWidth() / 2 - bannerView.getHeight() / 2 + bannerNoImageHeight / 2);
        } else if (orientation == 180) {
            bannerView.setRotation(180);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            bannerView.setTranslationX(0);
            bannerView.setTranslationY(0);
        } else if (orientation == 270) {
            bannerView.setRotation(90);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            bannerView.setTranslationX(-(bannerView.getHeight() / 2 - bannerView.getWidth() / 2));
            bannerView.setTranslationY(bannerView.getWidth() / 2 - bannerView.getHeight() / 2 + bannerNoImageHeight / 2);
        }
        baseRelativeLayout.addView(bannerView, layoutParams);

        // Tapping the banner opens its editor unless a recording is running.
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    startActivityForResult(new Intent(MainActivity.this, BannerEditActivity.class), REQUEST_CODE_BANNER_EDIT);
                }
            }
        });

        // Only checked items contribute. The time item is formatted with its chosen format at
        // refresh time rather than taken from stored content.
        String title = "", address = "", time = "";
        if (bannerEditList != null && bannerEditList.size() > 0) {
            for (BannerEdit bannerEdit : bannerEditList) {
                if (bannerEdit.isCheck()) {
                    if (bannerEdit.getId() == BannerEditId.TITLE) { //工程名
                        title = bannerEdit.getContent();
                    } else if (bannerEdit.getId() == BannerEditId.TIME) { //拍摄时间
                        time = app.getTimeHandler().getFormat(bannerEdit.getContentFormatIndex(), System.currentTimeMillis());
                    } else if (bannerEdit.getId() == BannerEditId.ADDRESS) { //拍摄地址
                        address = bannerEdit.getContent();
                    }
                }
            }
        }

        // Font and zoom indexes come from preferences with 0 as the default. The zoom index must
        // be valid for BANNER_ZOOM_ARRAY.
        int fontIndex = app.getPreferenceHandler().getInt("banner_font_index", 0);
        int zoomIndex = app.getPreferenceHandler().getInt("banner_zoom_index", 0);
        Typeface typeface = getFontTypeface(fontIndex);
        float zoom = DefConfig.BANNER_ZOOM_ARRAY[zoomIndex];

        TextView titleTextView = new TextView(this);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.banner_title_text_size) * zoom);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setMaxLines(2);
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextView.getPaint().setFakeBoldText(true);
        if (typeface != null) {
            titleTextView.setTypeface(typeface);
        }
        // An empty title shows the empty-banner hint in its place.
        if (TextUtils.isEmpty(title)) {
            titleTextView.setText(R.string.banner_empty_hint);
        } else {
            titleTextView.setText(title);
        }
        bannerView.addView(titleTextView);

        // A second line appears only if an address or time is set. It holds the address alone, or
        // the address, a full-width space and the time.
        if (!TextUtils.isEmpty(time) || !TextUtils.isEmpty(address)) {
            TextView textView = new TextView(this);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.banner_text_size) * zoom);
            textView.setTextColor(Color.WHITE);
            textView.setMaxLines(2);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
            textView.setText(address);
            if (!TextUtils.isEmpty(time)) {
                textView.setText(address + "　" + time);
            }

            bannerView.addView(textView);
        }

        bannerView.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_bg_red));
        bannerView.setVisibility(isRelease ? View.VISIBLE : View.INVISIBLE);

        popValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        popValueTextView.setVisibility(View.GONE);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (orientation == 0) {
            popValueTextView.setRotation(0);
        } else if (orientation == 90) {
            popValueTextView.setRotation(270);
        } else if (orientation == 180) {
            popValueTextView.setRotation(180);
        } else if (orientation == 270) {
            popValueTextView.setRotation(90);
        }
        baseRelativeLayout.addView(popValueTextView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        baseRelativeLayout.addView(loadingView, layoutParams);
    }

    /**
     * 描述：创建更多选项框
     */
    private void showMoreDialog() {
        // Inflates a new dialog on each call and wires its controls to this activity.
        // flashModeLayout, flashModeImageView and shootScaleImageView then point into this latest
        // dialog, which onClick's flash, facing and scale cases update.
        moreDialog = new Dialog(this, R.style.BlackDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_more_layout, null);
        moreDialog.setContentView(view);
        moreDialog.setCancelable(true);
        moreDialog.setCanceledOnTouchOutside(true);
        moreDialog.show();

        flashModeLayout = (LinearLayout) view.findViewById(R.id.more_dialog_flash_mode_ll);
        flashModeLayout.setOnClickListener(this);
        flashModeImageView = (ImageView) view.findViewById(R.id.more_dialog_flash_mode_img);

        view.findViewById(R.id.more_dialog_camera_facing_ll).setOnClickListener(this);

        shootScaleLayout = (LinearLayout) view.findViewById(R.id.more_dialog_shoot_scale_ll);
        shootScaleLayout.setOnClickListener(this);

        scanLayout = (LinearLayout) view.findViewById(R.id.scan_lv);
        scanLayout.setOnClickListener(this);
        shootScaleImageView = (ImageView) view.findViewById(R.id.more_dialog_shoot_scale_img);
        Switch hdPictureSwitch = (Switch) view.findViewById(R.id.more_dialog_hd_picture_switch);
        Switch antiShakeSwitch = (Switch) view.findViewById(R.id.more_dialog_anti_shake_switch);
        Switch saveOriginalImageSwitch = (Switch) view.findViewById(R.id.more_dialog_save_original_image_switch);
        view.findViewById(R.id.more_dialog_share_friend_lv).setOnClickListener(this);
        view.findViewById(R.id.more_dialog_contact_us_lv).setOnClickListener(this);

        // The flash row shows only for the back camera outside video mode, the same rule onClick
        // applies after a facing change.
        initFlashModeView();
        if (shootMode != ShootMode.VIDEO && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            flashModeLayout.setVisibility(View.VISIBLE);
        } else {
            flashModeLayout.setVisibility(View.INVISIBLE);
        }

        // The scale choice is hidden for video, because refreshCameraView always uses 9:16 there.
        if (shootMode == ShootMode.VIDEO) {
            shootScaleLayout.setVisibility(View.INVISIBLE);
        } else {
            shootScaleLayout.setVisibility(View.VISIBLE);

            initShootScaleView();
        }

        // Changing HD rebuilds the camera, because initCamera takes the HD flag. The anti-shake
        // and keep-original switches only store their value; keep-original is read by
        // SaveImageAsyncTask at the next capture.
        hdPictureSwitch.setChecked(isHDPicture);
        hdPictureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isHDPicture = b;

                app.getPreferenceHandler().putValue("hd_picture", isHDPicture);

                refreshCameraView();
            }
        });

        antiShakeSwitch.setChecked(isAntiShake);
        antiShakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isAntiShake = b;

                app.getPreferenceHandler().putValue("anti_shake", isAntiShake);
            }
        });

        saveOriginalImageSwitch.setChecked(isSaveOriginalImage);
        saveOriginalImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isSaveOriginalImage = b;

                app.getPreferenceHandler().putValue("save_original_image", isSaveOriginalImage);
            }
        });
    }

    /**
     * 描述：初始化闪光模式图标
     */
    private void initFlashModeView() {
        // Unknown flash values show the off icon, matching onClick's cycle.
        if (Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(flashMode)) {
            flashModeImageView.setImageResource(R.mipmap.ic_flash_on);
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equalsIgnoreCase(flashMode)) {
            flashModeImageView.setImageResource(R.mipmap.ic_flash_auto);
        } else {
            flashModeImageView.setImageResource(R.mipmap.ic_flash_off);
        }
    }

    /**
     * 描述：初始化拍摄比例图标
     */
    private void initShootScaleView() {
        // Any scale other than 9:16 shows the 3:4 icon.
        if (shootScale == ShootScale.SCALE_9_16.getValue()) {
            shootScaleImageView.setImageResource(R.mipmap.icshoot_scale_9_16);
        } else {
            shootScaleImageView.setImageResource(R.mipmap.ic_shoot_scale_3_4);
        }
    }

    /**
     * 描述：刷新缩略图
     */
    private void refreshThumbnailView() {
        // Shows the first item of app.getAllWatermarkFiles() as a 96-size thumbnail with a zoom
        // animation. With no files, the thumbnail is hidden.
        List<FileItem> watermarkFileList = app.getAllWatermarkFiles();
        if (watermarkFileList != null && watermarkFileList.size() > 0) {
            FileItem fileItem = watermarkFileList.get(0);
            thumbnailImageView.setVisibility(View.VISIBLE);

            app.thumbnailLoaderLocal(96, fileItem.getPath(), thumbnailImageView);

            //放大动画
            thumbnailImageView.startAnimation(imgZoomOutAnimation);
        } else {
            thumbnailImageView.setVisibility(View.GONE);
        }
    }

    /**
     * 描述：通过文件路径获取文件名
     */
    public String getFileName(String pathandname) {

        // Returns the part after the last slash, but only if the string contains both a slash and
        // a dot: /a/b/c.jpg gives c.jpg and /a/b/c gives null. A dot in a folder name, as in
        // /a.b/c, still counts and gives c. A null path throws NullPointerException.
        int start = pathandname.lastIndexOf("/");
        int end = pathandname.lastIndexOf(".");
        if (start != -1 && end != -1) {
            return pathandname.substring(start + 1);
        } else {
            return null;
        }

    }

    /**
     * 描述：获取水印View的截图
     */
    private Bitmap getViewBitmap(View view) {
        // Takes a bitmap of the view. Photo overlays are scaled from screen pixels to preview
        // pixels; video overlays, or a null bitmap or preview size, are returned as they are.
        Bitmap bitmap = ImageUtil.viewToBitmap(view);

        if (shootMode != ShootMode.VIDEO) { //根据相机的预览尺寸来缩放图片的大小作为水印
            Camera.Size previewSize = cameraManager.getBestSize();

            if (bitmap != null && previewSize != null) {
                float scale = 1;

                // The three steps reduce to previewSize.height divided by the surface width when
                // upright or upside down, and to previewSize.width divided by the surface height
                // when sideways. A 720 px preview height over a 1080 px wide surface gives about
                // 0.667.
                if (orientation == 0 || orientation == 180) {
                    scale = (cameraGLSurfaceView.getWidth() * 1.0f / bitmap.getWidth());
                    scale = previewSize.height * 1.0f / scale;
                    scale = scale / bitmap.getWidth();
                } else {
                    scale = (cameraGLSurfaceView.getHeight() * 1.0f / bitmap.getWidth());
                    scale = previewSize.width * 1.0f / scale;
                    scale = scale / bitmap.getWidth();
                }

                bitmap = ImageUtil.scaleBitmap(bitmap, scale);
            }
        }

        return bitmap;
    }

    /**
     * 描述：开始录像
     */
    private void startRecording() {
        // Hides every control except stop and the timer row, then starts a daemon Timer. Its first
        // tick comes after 1 s and then every 500 ms, and each tick only posts WHAT_TIMER.
        isRecording = true;

        topMenuLayout.setVisibility(View.INVISIBLE);
        recordTimeLayout.setVisibility(View.VISIBLE);
        groupMessageLayout.setVisibility(View.GONE);
        watermarkZoomButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        shootModeGallery.setVisibility(View.INVISIBLE);
        recordingStartButton.setVisibility(View.GONE);
        recordingStopButton.setVisibility(View.VISIBLE);
        thumbnailImageView.setVisibility(View.GONE);

        startRecordingTime = System.currentTimeMillis();
        videoTimer = new Timer(true);
        videoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.sendEmptyMessage(WHAT_TIMER);
            }
        }, 1000, 500);

        // The file path is built from projectName. The current orientation, watermark location and
        // a single watermark snapshot are passed to the camera at the start.
        String filePath = app.getWatermarkFilePath(projectName, ShootMode.VIDEO);
        cameraManager.startRecording(orientation, watermarkLocationIndex, filePath, getViewBitmap(watermarkView));
    }

    /**
     * 描述：重置录像时的界面显示
     */
    private void resetRecordingView() {
        // Restores the non-recording controls and cancels the timer. startRecordingTime is zeroed
        // before WHAT_TIMER is posted, so the counter reads 0. Both stopRecording and the
        // recording-failure callback use it.
        isRecording = false;

        topMenuLayout.setVisibility(View.VISIBLE);
        recordTimeLayout.setVisibility(View.INVISIBLE);
        groupMessageLayout.setVisibility(View.VISIBLE);
        watermarkZoomButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        shootModeGallery.setVisibility(View.VISIBLE);
        recordingStartButton.setVisibility(View.VISIBLE);
        recordingStopButton.setVisibility(View.GONE);
        thumbnailImageView.setVisibility(View.VISIBLE);

        if (videoTimer != null) {
            videoTimer.cancel();
        }
        startRecordingTime = 0;
        mainHandler.sendEmptyMessage(WHAT_TIMER);
    }

    /**
     * 描述：停止录像
     */
    private void stopRecording() {
        // The UI is reset first. The GL surface's watermark is then replaced by an empty image
        // before the camera stops recording.
        resetRecordingView();

        //将水印图片替换为空图
        cameraGLSurfaceView.setWatermarkBitmap(0, 0, BitmapFactory.decodeResource(getResources(), R.mipmap.empty));

        cameraManager.stopRecording();
    }

    /**
     * 描述：弹出分享框
     */
    private void showShareDialog() {
        // Any open share dialog is dismissed before a new one replaces it. Its buttons are handled
        // in onClick.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }

        shareDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
        View view = getLayoutInflater().inflate(R.layout.dialog_share_layout, null);
        shareDialog.setContentView(view);
        shareDialog.setCancelable(true);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();

        ImageButton wxImageButton = (ImageButton) view.findViewById(R.id.share_dialog_wx_imgBtn);
        ImageButton circleImageButton = (ImageButton) view.findViewById(R.id.share_dialog_circle_imgBtn);
        ImageButton qqImageButton = (ImageButton) view.findViewById(R.id.share_dialog_qq_imgBtn);
        ImageButton qzoneImageButton = (ImageButton) view.findViewById(R.id.share_dialog_qzone_imgBtn);
        ImageButton smsImageButton = (ImageButton) view.findViewById(R.id.share_dialog_sms_imgBtn);

        wxImageButton.setOnClickListener(this);
        circleImageButton.setOnClickListener(this);
        qqImageButton.setOnClickListener(this);
        qzoneImageButton.setOnClickListener(this);
        smsImageButton.setOnClickListener(this);
    }

    /**
     * 描述：弹出用户注册/登录框
     */
    private void showRegisterLoginDialog() {
        // Creates a fresh dialog on each call; the field keeps the latest one so onClick can
        // dismiss it.
        registerLoginDialog = new Dialog(this, R.style.BlackDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_register_login_layout, null);
        registerLoginDialog.setContentView(view);
        registerLoginDialog.setCancelable(true);
        registerLoginDialog.setCanceledOnTouchOutside(true);
        registerLoginDialog.show();

        view.findViewById(R.id.register_login_dialog_btn).setOnClickListener(this);
        view.findViewById(R.id.register_login_dialog_login_txt).setOnClickListener(this);
    }

    /**
     * 描述：弹出会员已过期的提示框
     */
    private void showVipExpiredDialog() {
        // Shown by checkLoginAndVip for a logged-in user without VIP. Its button leads to the
        // invite screen.
        vipExpiredDialog = new Dialog(this, R.style.BlackDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_vip_expired_layout, null);
        vipExpiredDialog.setContentView(view);
        vipExpiredDialog.setCancelable(true);
        vipExpiredDialog.setCanceledOnTouchOutside(true);
        vipExpiredDialog.show();

        view.findViewById(R.id.vip_expired_dialog_btn).setOnClickListener(this);
    }

    /**
     * 描述：检测是否登录和VIP用户
     */
    private boolean checkLoginAndVip() {
        // Returns true only for a logged-in VIP user. A logged-out user gets the register/login
        // dialog and a non-VIP user the VIP-expired dialog, and both get false.
        if (app.getUser_2() == null) {
            showRegisterLoginDialog();
            return false;
        } else {
            if (app.getUser_2().isVip()) {
                return true;
            } else {
                showVipExpiredDialog();
                return false;
            }
        }
    }

    /**
     * 描述：刷新时间水印的时间
     */
    private void refreshTimeTextView() {
        //时间
        if (timeTextView != null && watermarkEditList != null) {
            // Uses the format of the first TIME item, whether or not it is checked. Does nothing
            // if the time row was not built by the last refresh.
            for (WatermarkEdit watermarkEdit : watermarkEditList) {
                if (watermarkEdit.getId() == WatermarkEditId.TIME) {
                    timeTextView.setText(app.getTimeHandler().getFormat(watermarkEdit.getContentFormatIndex(), System.currentTimeMillis()));
                    break;
                }
            }
        }
    }

    /**
     * 描述：点击拍照时，保存图片并添加水印
     */
    private class SaveImageAsyncTask extends AsyncTask<Bitmap, Integer, String[]> {

        /**
         * Values captured on the main thread in onPreExecute, so the background work uses the
         * state at shutter time even if the phone turns or the mode changes in the meantime.
         */
        private int pictureOrientation;
        private ShootMode pictureShootMode;
        private Bitmap overlayBitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pictureOrientation = orientation;
            pictureShootMode = shootMode;
            // Banner mode takes a snapshot of the banner. Photo frame needs no overlay and leaves
            // overlayBitmap null. Every other mode takes a snapshot of the watermark.
            if (pictureShootMode == ShootMode.BANNER) {
                overlayBitmap = getViewBitmap(bannerView);
            } else if (pictureShootMode != ShootMode.PHOTO_FRAME) {
                overlayBitmap = getViewBitmap(watermarkView);
            }
        }

        /**
         * Turns the raw frame upright for the captured orientation and can save it as the
         * original. It then builds the composite, saves it and returns the paths. Returns null
         * when no input bitmap is given or no composite was built.
         */
        @Override
        protected String[] doInBackground(Bitmap... params) {
            if (params != null && params.length > 0) {
                Bitmap bitmap = params[0];

                // Front frames first pass through ImageUtil.converBitmap, then rotate 270, none,
                // 90 or 180 for orientation 0, 90, 180 or 270. Back frames rotate 90, 180, 270 or
                // none, so each front case differs from the back camera by 180 degrees.
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    bitmap = ImageUtil.converBitmap(bitmap);
                    if (pictureOrientation == 0) {
                        bitmap = ImageUtil.rotateBitmap(bitmap, 270);
                    } else if (pictureOrientation == 180) {
                        bitmap = ImageUtil.rotateBitmap(bitmap, 90);
                    } else if (pictureOrientation == 270) {
                        bitmap = ImageUtil.rotateBitmap(bitmap, 180);
                    }
                } else {
                    if (pictureOrientation == 0) {
                        bitmap = ImageUtil.rotateBitmap(bitmap, 90);
                    } else if (pictureOrientation == 90) {
                        bitmap = ImageUtil.rotateBitmap(bitmap, 180);
                    } else if (pictureOrientation == 180) {
                        bitmap = ImageUtil.rotateBitmap(bitmap, 270);
                    }
                }

                // paths[0] holds the composite and paths[1] the original, which exists only when
                // isSaveOriginalImage is on. The original is written before compositing.
                String[] paths = new String[1];
                if (isSaveOriginalImage) {
                    paths = new String[2];

                    String srcFilePath = app.getSrcFilePath(projectName, ShootMode.PICTURE);
                    ImageUtil.bitmapToFile(bitmap, srcFilePath);
                    paths[1] = srcFilePath;
                }

                String saveFilePath;
                Bitmap compoundBitmap = null;

                if (pictureShootMode == ShootMode.BANNER) {
                    //添加横幅
                    int bannerMargin = getResources().getDimensionPixelOffset(R.dimen.banner_text_margin);
                    compoundBitmap = ImageUtil.createWaterMaskHorizontalCenter(bitmap, overlayBitmap, bannerMargin);
                    saveFilePath = app.getBannerFilePath(ShootMode.PICTURE);
                } else if (pictureShootMode == ShootMode.PHOTO_FRAME) {
                    // Theme 1 uses white text on its color; themes 0 and 2 use black text. Any
                    // other index keeps theme 0's colors.
                    int themeIndex = app.getPreferenceHandler().getInt("photo_frame_theme_index", 0);
                    int bgColor = ContextCompat.getColor(MainActivity.this, R.color.photo_frame_theme_1);
                    int fontColor = Color.BLACK;

                    if (themeIndex == 1) {
                        bgColor = ContextCompat.getColor(MainActivity.this, R.color.photo_frame_theme_2);
                        fontColor = Color.WHITE;
                    } else if (themeIndex == 2) {
                        bgColor = ContextCompat.getColor(MainActivity.this, R.color.photo_frame_theme_3);
                        fontColor = Color.BLACK;
                    }

                    String text = "";

                    //添加标签
                    if (watermarkEditList != null && watermarkEditList.size() > 0) {
                        // Each checked item becomes one line from getWatermarkText, and time and
                        // angle use live values instead of stored content. The trailing newline is
                        // cut off, so two items give "line1\nline2".
                        for (WatermarkEdit watermarkEdit : watermarkEditList) {
                            if (watermarkEdit.isCheck()) {
                                if (watermarkEdit.getId() == WatermarkEditId.TIME) {
                                    text += getWatermarkText(watermarkEdit.getTitle(), app.getTimeHandler().getFormat(watermarkEdit.getContentFormatIndex(), System.currentTimeMillis())) + "\n";
                                } else if (watermarkEdit.getId() == WatermarkEditId.ANGLE) {
                                    text += getWatermarkText(watermarkEdit.getTitle(), app.getAngleHandler().getAngleStr(angle)) + "\n";
                                } else {
                                    text += getWatermarkText(watermarkEdit.getTitle(), watermarkEdit.getContent()) + "\n";
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(text)) {
                            text = text.substring(0, text.length() - 1);
                        }
                    }

                    // Text size scales with the photo width relative to 1080 px: a 3024 px wide
                    // photo gets 2.8 times the on-screen size, times the zoom factor.
                    float textSize = getResources().getDimensionPixelSize(R.dimen.watermark_text_size) * DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex] * bitmap.getWidth() / 1080F;
                    int padding = getResources().getDimensionPixelOffset(R.dimen.photo_frame_padding) * 2;
                    int topPadding = getResources().getDimensionPixelOffset(R.dimen.photo_frame_txt_margin);
                    compoundBitmap = ImageUtil.createTextBitmapBottom(bgColor, bitmap, text, textSize, fontColor, getFontTypeface(watermarkFontIndex), padding, topPadding);
                    saveFilePath = app.getPhotoFrameFilePath(ShootMode.PICTURE);
                } else {
                    // Watermark location 0 to 3 picks the corner. Any other index leaves
                    // compoundBitmap null, in which case only the optional original is written and
                    // null is returned.
                    int margin = getResources().getDimensionPixelOffset(R.dimen.watermark_text_margin);

                    //添加水印
                    if (watermarkLocationIndex == 0) {
                        compoundBitmap = ImageUtil.createWaterMaskLeftBottom(bitmap, overlayBitmap, margin, margin);
                    } else if (watermarkLocationIndex == 1) {
                        compoundBitmap = ImageUtil.createWaterMaskLeftTop(bitmap, overlayBitmap, margin, margin);
                    } else if (watermarkLocationIndex == 2) {
                        compoundBitmap = ImageUtil.createWaterMaskRightTop(bitmap, overlayBitmap, margin, margin);
                    } else if (watermarkLocationIndex == 3) {
                        compoundBitmap = ImageUtil.createWaterMaskRightBottom(bitmap, overlayBitmap, margin, margin);
                    }
                    saveFilePath = app.getWatermarkFilePath(projectName, ShootMode.PICTURE);
                }

                // Only a built composite produces a result; the returned array then always has
                // paths[0] set.
                if (compoundBitmap != null) {
                    ImageUtil.bitmapToFile(compoundBitmap, saveFilePath);
                    paths[0] = saveFilePath;

                    return paths;
                }
            }

            return null;
        }

        /**
         * Scans each saved file into the media store and broadcasts paths[0] for upload if the
         * default fold or team is available, then refreshes the thumbnail. Here the fold is used
         * only when it is also available, so an unavailable default fold falls back to the team.
         */
        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            if (result != null) {
                for (String aResult : result) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(aResult))));
                }

                if (app.getUser_2() != null) {
                    if ((app.getUser_2().getDefaultTeamName() != null) && (app.getUser_2().getDefaultTeamName().getAvailable() == 1) || app.getUser_2().getDefaultFold() != null && app.getUser_2().getDefaultFold().getAvailable() == 1) {

                        String path = result[0];
                        Intent intent = new Intent("gpp.task.uploadFile");
                        TaskItem taskItem = new TaskItem();
                        taskItem.setLocalFileName(getFileName(path));
                        taskItem.setFilePath(result[0]);
                        boolean useFold = app.getUser_2().getDefaultFold() != null && app.getUser_2().getDefaultFold().getAvailable() == 1;
                        taskItem.setCloudFoldId(useFold ? String.valueOf(app.getUser_2().getDefaultFold().getId()) : String.valueOf(app.getUser_2().getDefaultTeamName().getId()));
                        taskItem.setCloudType(useFold ? 0 : 1);
                        taskItem.setFileType("image");
                        taskItem.setLng(app.getAMapLocation() != null ? String.valueOf(app.getAMapLocation().getLongitude()) : "");
                        taskItem.setLat(app.getAMapLocation() != null ? String.valueOf(app.getAMapLocation().getLatitude()) : "");
                        taskItem.setCloudFoldName(useFold ? app.getUser_2().getDefaultFold().getFoldName() : app.getUser_2().getDefaultTeamName().getTeamName());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("task", taskItem);
                        intent.putExtras(bundle);
                        sendBroadcast(intent);
                    } else {
                        showToast("请设置默认上传文件夹或项目组");
                    }
                }
                //保存后刷新缩略图
                refreshThumbnailView();
            }
        }
    }

    /**
     * 描述：相机预览的触摸监听（聚焦、缩放、曝光补偿）
     */
    private View.OnTouchListener cameraViewTouchListener = new View.OnTouchListener() {
        // One finger down focuses at the touch point and starts an exposure drag, and two fingers
        // start a pinch. Returns false, letting the event pass, only while recording in video
        // mode; every other event is consumed.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (shootMode == ShootMode.VIDEO && isRecording) { //录像不允许调焦或变焦
                return false;
            }

            int count = event.getPointerCount();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    if (count == 1) { //单指点击表示调焦
                        cameraViewTouchStartX = event.getX();
                        cameraViewTouchStartY = event.getY();

                        // The focus rectangle is cleared when autofocus reports back.
                        overCameraView.setTouchFocusRect(cameraManager.getCamera(), new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                overCameraView.disDrawTouchFocusRect();
                            }
                        }, (int) event.getX(), (int) event.getY());
                    } else if (count == 2) { //两指滑动表示缩放
                        // The pinch distance is the straight-line span between the two pointers:
                        // spans of 300 and 400 px give 500.
                        int xSpan = Math.abs((int) event.getX(0) - (int) event.getX(1));
                        int ySpan = Math.abs((int) event.getY(0) - (int) event.getY(1));

                        eventStartLength = Math.sqrt(xSpan * xSpan + ySpan * ySpan);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (count == 1) { //单指滑动表示曝光补偿
                        float xOffset = event.getX() - cameraViewTouchStartX;
                        float yOffset = event.getY() - cameraViewTouchStartY;

                        // Exposure steps follow the device orientation. Upright, an upward drag
                        // over 16 dp steps in and a downward one steps out; at 90 a leftward drag
                        // steps in; at 180 and 270 the directions are reversed. Upright, a 40 dp
                        // upward drag gives two steps, because the anchor moves after each.
                        if (orientation == 0) {
                            if (Math.abs(yOffset) > DpSpPxUtil.dp2px(16)) {
                                cameraViewTouchStartX = event.getX();
                                cameraViewTouchStartY = event.getY();
                                if (yOffset < 0) {
                                    cameraManager.setExposureCompensationIn();
                                } else {
                                    cameraManager.setExposureCompensationOut();
                                }
                            }
                        } else if (orientation == 90) {
                            if (Math.abs(xOffset) > DpSpPxUtil.dp2px(16)) {
                                cameraViewTouchStartX = event.getX();
                                cameraViewTouchStartY = event.getY();
                                if (xOffset < 0) {
                                    cameraManager.setExposureCompensationIn();
                                } else {
                                    cameraManager.setExposureCompensationOut();
                                }
                            }
                        } else if (orientation == 180) {
                            if (Math.abs(yOffset) > DpSpPxUtil.dp2px(16)) {
                                cameraViewTouchStartX = event.getX();
                                cameraViewTouchStartY = event.getY();
                                if (yOffset > 0) {
                                    cameraManager.setExposureCompensationIn();
                                } else {
                                    cameraManager.setExposureCompensationOut();
                                }
                            }
                        } else if (orientation == 270) {
                            if (Math.abs(xOffset) > DpSpPxUtil.dp2px(16)) {
                                cameraViewTouchStartX = event.getX();
                                cameraViewTouchStartY = event.getY();
                                if (xOffset > 0) {
                                    cameraManager.setExposureCompensationIn();
                                } else {
                                    cameraManager.setExposureCompensationOut();
                                }
                            }
                        }
                    } else if (count == 2) { //两指滑动表示缩放
                        int xSpan = Math.abs((int) event.getX(0) - (int) event.getX(1));
                        int ySpan = Math.abs((int) event.getY(0) - (int) event.getY(1));

                        eventEndLength = Math.sqrt(xSpan * xSpan + ySpan * ySpan);

                        // A change of more than 4 px between move events zooms one step in the
                        // direction of the change.
                        if (Math.abs(eventEndLength - eventStartLength) > 4) {
                            if (eventEndLength > eventStartLength) {
                                //放大
                                cameraManager.setZoomIn();
                            } else if (eventEndLength < eventStartLength) {
                                //缩小
                                cameraManager.setZoomOut();
                            }
                        }

                        // The start length follows every move, so each comparison is between
                        // consecutive events.
                        eventStartLength = eventEndLength;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger hides the zoom or exposure value.
                    if (popValueTextView != null) {
                        popValueTextView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * 描述：屏幕方向变化监听
     */
    private OrientationEventListener orientationEventListener;

    /**
     * 描述：水印的手势滑动监听，滑动切换水印位置，点击打开水印编辑
     */
    private View.OnTouchListener watermarkViewTouchListener = new View.OnTouchListener() {
        // A tap opens the watermark editor unless a recording is running. A drag longer than 48 dp
        // on either axis moves the watermark to another corner.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    watermarkViewTouchStartX = event.getX();
                    watermarkViewTouchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float offsetX = event.getX() - watermarkViewTouchStartX;
                    float offsetY = event.getY() - watermarkViewTouchStartY;

                    //角度范围
                    int angle = Math.round((float) (Math.asin(offsetY / Math.sqrt(offsetX * offsetX + offsetY * offsetY)) / Math.PI * 180));

                    // The angle is asin(dy / distance) in degrees, from -90 to 90: a straight
                    // downward drag gives 90 and a horizontal one 0. A tap with no movement
                    // divides 0 by 0, and Math.round of that NaN gives 0.
                    if (Math.abs(offsetX) > DpSpPxUtil.dp2px(48) || Math.abs(offsetY) > DpSpPxUtil.dp2px(48)) {
                        // GestureDirectionHandler.discern turns the offset and angle into a
                        // direction code. Each location accepts exactly three codes; from 0, codes
                        // 1, 2 and 3 lead to locations 1, 2 and 3. Any other code leaves the
                        // location unchanged, but the watermark is still redrawn and saved.
                        int direction = GestureDirectionHandler.discern(offsetX, offsetY, angle);

                        if (watermarkLocationIndex == 0) {
                            if (direction == 1) {
                                watermarkLocationIndex = 1;
                            } else if (direction == 2) {
                                watermarkLocationIndex = 2;
                            } else if (direction == 3) {
                                watermarkLocationIndex = 3;
                            }
                        } else if (watermarkLocationIndex == 1) {
                            if (direction == 8) {
                                watermarkLocationIndex = 0;
                            } else if (direction == 3) {
                                watermarkLocationIndex = 2;
                            } else if (direction == 4) {
                                watermarkLocationIndex = 3;
                            }
                        } else if (watermarkLocationIndex == 2) {
                            if (direction == 7) {
                                watermarkLocationIndex = 0;
                            } else if (direction == 6) {
                                watermarkLocationIndex = 1;
                            } else if (direction == 8) {
                                watermarkLocationIndex = 3;
                            }
                        } else if (watermarkLocationIndex == 3) {
                            if (direction == 6) {
                                watermarkLocationIndex = 0;
                            } else if (direction == 5) {
                                watermarkLocationIndex = 1;
                            } else if (direction == 1) {
                                watermarkLocationIndex = 2;
                            }
                        }
                        // The new corner is applied, saved as watermark_location_index and
                        // reported to the app's event handler.
                        refreshWatermarkView(true);
                        app.getPreferenceHandler().putValue("watermark_location_index", watermarkLocationIndex);

                        app.getuMengEventHandler().watermarkStyle(app);
                    } else {
                        if (!isRecording) {
                            Intent intent = new Intent(MainActivity.this, WatermarkEditActivity.class);
                            intent.putExtra("watermark_edit_mode", 0);
                            startActivityForResult(intent, REQUEST_CODE_WATERMARK_EDIT);
                        }
                    }
                    break;
                default:
                    break;
            }

            // Always consumed, so touches on the watermark never reach the preview's focus handler
            // beneath it.
            return true;
        }
    };

}
