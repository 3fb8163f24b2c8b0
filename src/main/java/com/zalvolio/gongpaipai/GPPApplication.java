/*
 * Android application object that sets up shared services at process start and then acts as a hub
 * that screens reach through the application context. onCreate configures the image loader, crash
 * reporting, analytics and location-SDK privacy consent, records static main-thread references and
 * registers a broadcast receiver. The rest serves callers on demand: lazily built handler objects,
 * the logged-in user kept in memory with token and auto-login flag in the private "config"
 * preferences, path builders for media under DCIM/GPP, a project-name list stored as JSON whose
 * positions are embedded in file names, and thumbnail loading helpers. initFolder must run before
 * files are written to the built paths, since none of the path getters create directories.
 */
package com.zalvolio.gongpaipai;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.ServiceSettings;
import com.zalvolio.gongpaipai.activity.BrowserActivity;
import com.zalvolio.gongpaipai.handler.AngleHandler;
import com.zalvolio.gongpaipai.handler.FileNameHandler;
import com.zalvolio.gongpaipai.handler.JsonHandler;
import com.zalvolio.gongpaipai.handler.LatLonHandler;
import com.zalvolio.gongpaipai.handler.PreferenceHandler;
import com.zalvolio.gongpaipai.handler.QQShareHandler;
import com.zalvolio.gongpaipai.handler.TimeHandler;
import com.zalvolio.gongpaipai.handler.UMengEventHandler;
import com.zalvolio.gongpaipai.handler.WXHandler;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.ShootRecordData;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.ImageUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.ManifestUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.tencent.bugly.Bugly;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One instance per process; activities reach it through getApplication() to share the user, the
 * preference-backed project list and the folder layout.
 */
public class GPPApplication extends Application {

    /**
     * The static fields below are assigned in onCreate or through the static setters, so they are
     * null or 0 until the application has been created.
     */
    private static Context mContext;// 全局上下文
    private static Thread mMainThread;// 主线程
    private static long mMainThreadId;// 主线程id
    private static Looper mMainLooper;
    /**
     * Created in onCreate on the main thread, so it posts to the main looper.
     */
    private static Handler mHandler; // 初始化handler

    /**
     * Held only in memory; login persists just the token and the auto-login flag, so after a
     * process restart this is null until setUser or login is called again.
     */
    private User user;// 用户登录信息
    private PreferenceHandler preferenceHandler;
    private JsonHandler jsonHandler;
    private TimeHandler timeHandler;
    private LatLonHandler lanLonHandler;
    private AngleHandler angleHandler;
    private WXHandler wxHandler;
    private QQShareHandler qqShareHandler;
    private UMengEventHandler uMengEventHandler;

    /**
     * These flags are plain in-memory switches that other screens set and read; they reset to
     * false whenever the process restarts.
     */
    private boolean isPaySuccess = false;
    private boolean isRefreshUserInfo = false;

    /**
     * Last location handed in through setAMapLocation; null until a caller stores one.
     */
    private AMapLocation aMapLocation;
    /**
     * Mirror of the "current_group" preference; getCurrentGroup refreshes it from storage on every
     * call.
     */
    private String currentGroup;
    private boolean isQuit = false;

    // 下拉刷新、上拉加载：每个 SmartRefreshLayout 默认的头部和底部
    static {
        // Runs once when the class loads, before any layout is inflated, so every
        // SmartRefreshLayout without its own header or footer gets the classic ones.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                return new ClassicsHeader(context);
            }
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                return new ClassicsFooter(context);
            }
        });
    }

    @Override
    public void onCreate() {
        // The image loader is configured first because ImageLoader.getInstance() refuses to
        // display images until init has been called.
        super.onCreate();

        initImageLoader(getApplicationContext());

        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // U-App 统计
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY",
                ManifestUtil.getMetaData(getApplicationContext(), "BUGLY_APP_CHANNEL"), UMConfigure.DEVICE_TYPE_PHONE, "");
        // The analytics SDK is initialised above with the channel read from the BUGLY_APP_CHANNEL
        // manifest meta-data, and pages are collected automatically.
        UMConfigure.setProcessEvent(true);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // AMap's location and search SDKs of this version start only after their privacy consent
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        ServiceSettings.updatePrivacyShow(this, true, true);
        ServiceSettings.updatePrivacyAgree(this, true);

        // The statics are taken here because onCreate always runs on the main thread; myTid is the
        // Linux thread id, not Thread.getId().
        mContext = getApplicationContext();
        mMainThread = Thread.currentThread();
        mMainThreadId = android.os.Process.myTid();
        mHandler = new Handler();
        // Registered against the application context, so the receiver stays registered for the
        // life of the process.
        registerReceiver();
    }

    /**
     * Each getter below builds its handler on first use and reuses it afterwards; all are given
     * the application context, so none of them holds an Activity.
     */
    public PreferenceHandler getPreferenceHandler() {
        if (null == preferenceHandler)
            preferenceHandler = new PreferenceHandler(getApplicationContext(), "config", Context.MODE_PRIVATE);
        return preferenceHandler;
    }

    public JsonHandler getJsonHandler() {
        if (null == jsonHandler)
            jsonHandler = new JsonHandler();
        return jsonHandler;
    }

    public TimeHandler getTimeHandler() {
        if (null == timeHandler)
            timeHandler = new TimeHandler(getApplicationContext());
        return timeHandler;
    }

    public LatLonHandler getLanLonHandler() {
        if (null == lanLonHandler)
            lanLonHandler = new LatLonHandler(getApplicationContext());
        return lanLonHandler;
    }

    public AngleHandler getAngleHandler() {
        if (null == angleHandler)
            angleHandler = new AngleHandler(getApplicationContext());
        return angleHandler;
    }

    public WXHandler getWxHandler() {
        if (null == wxHandler)
            wxHandler = new WXHandler(getApplicationContext());
        return wxHandler;
    }

    public QQShareHandler getQqShareHandler() {
        if (null == qqShareHandler)
            qqShareHandler = new QQShareHandler(getApplicationContext());
        return qqShareHandler;
    }

    public UMengEventHandler getuMengEventHandler() {
        if (null == uMengEventHandler) {
            uMengEventHandler = new UMengEventHandler(getApplicationContext());
        }
        return uMengEventHandler;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCurrentGroup(String currentGroup) {
        this.currentGroup = currentGroup;
        // Written through to preferences so the choice survives restarts; getCurrentGroup reads it
        // back from there.
        getPreferenceHandler().putValue("current_group", currentGroup);
    }

    public String getCurrentGroup() {
        // Returns an empty string when no group was ever stored.
        currentGroup = getPreferenceHandler().getString("current_group", "");
        return currentGroup;
    }

    /**
     * user must be non-null because its token is read at once; the User object itself is not
     * persisted, only the token and auto_login = true.
     */
    public void login(User user) {
        setUser(user);
        getPreferenceHandler().putValue("user_token", user.getToken());
        getPreferenceHandler().putValue("auto_login", true);
    }

    /**
     * Clears the in-memory user and turns auto-login off, but the stored user_token preference is
     * left as it was.
     */
    public void logout() {
        this.user = null;
        getPreferenceHandler().putValue("auto_login", false);
    }

    public AMapLocation getAMapLocation() {
        return aMapLocation;
    }

    public void setAMapLocation(AMapLocation aMapLocation) {
        this.aMapLocation = aMapLocation;
    }


    /**
     * Unlike logout, this leaves the auto_login preference untouched.
     */
    public void clearUser() {
        this.user = null;
    }

    public User getUser_2() {
        return user;
    }

    public String getUserToken() {
        // Null when nobody is logged in; saveShootRecordData treats an empty result as "not logged
        // in".
        return null != user ? user.getToken() : null;
    }

    public boolean isRefreshUserInfo() {
        return isRefreshUserInfo;
    }

    public void setRefreshUserInfo(boolean refreshUserInfo) {
        isRefreshUserInfo = refreshUserInfo;
    }


    public boolean isQuit() {
        return isQuit;
    }

    public void setQuit(boolean quit) {
        isQuit = quit;
    }

    public boolean isPaySuccess() {
        return isPaySuccess;
    }

    public void setPaySuccess(boolean paySuccess) {
        isPaySuccess = paySuccess;
    }

    /**
     * Creates only the folders that are missing; mkdirs also builds the GPP parent and DCIM if
     * needed, and its result is not checked.
     */
    public void initFolder() {
        File parentFolder = new File(getParentFolderPath());
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }

        File watermarkFolder = new File(getWatermarkFolderPath());
        if (!watermarkFolder.exists()) {
            watermarkFolder.mkdirs();
        }

        File srcFolder = new File(getSrcFolderPath());
        if (!srcFolder.exists()) {
            srcFolder.mkdirs();
        }

        File downloadFolder = new File(getDownloadFolderPath());
        if (!downloadFolder.exists()) {
            downloadFolder.mkdirs();
        }

        File otherFolder = new File(getOtherFolderPath());
        if (!otherFolder.exists()) {
            otherFolder.mkdirs();
        }

        File videoThumbnailFolder = new File(getVideoThumbnailFolderPath());
        if (!videoThumbnailFolder.exists()) {
            videoThumbnailFolder.mkdirs();
        }
    }

    public String getParentFolderPath() {
        // Root of every folder below: the shared DCIM directory on external storage plus "GPP".
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                + File.separator + "GPP";
    }

    public String getVideoThumbnailFolderPath() {
        return getParentFolderPath() + File.separator + "VideoThumbnailFiles";
    }

    public String getWatermarkFolderPath() {
        return getParentFolderPath() + File.separator + "WatermarkFiles";
    }

    public String getAudioFolderPath() {
        return getParentFolderPath() + File.separator + "AudioFiles";
    }

    /**
     * File name is the current millisecond time, then "_" and the project's list position when a
     * name is given, then .mp4 for VIDEO or .jpg otherwise; e.g. project at index 2 at time
     * 1234567890123 gives WatermarkFiles/1234567890123_2.jpg, and an empty name gives
     * 1234567890123.jpg.
     */
    public String getWatermarkFilePath(String projectName, ShootMode mode) {
        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append(getWatermarkFolderPath());
        pathBuffer.append(File.separator);
        pathBuffer.append(System.currentTimeMillis());

        if (!TextUtils.isEmpty(projectName)) {
            pathBuffer.append("_");
            // An unknown name gets the next free position (the list size) but is not saved here;
            // saveProjectName has to be called for the index to stay bound to the name.
            pathBuffer.append(getProjectIndex(projectName));
        }
        if (mode == ShootMode.VIDEO) {
            pathBuffer.append(".mp4");
        } else {
            pathBuffer.append(".jpg");
        }
        return pathBuffer.toString();
    }

    /**
     * Same naming as getWatermarkFilePath but with the fixed suffix 997, which getProjectName maps
     * back to the banner label.
     */
    public String getBannerFilePath(ShootMode mode) {
        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append(getWatermarkFolderPath());
        pathBuffer.append(File.separator);
        pathBuffer.append(System.currentTimeMillis());
        pathBuffer.append("_");
        pathBuffer.append(997);
        if (mode == ShootMode.VIDEO) {
            pathBuffer.append(".mp4");
        } else {
            pathBuffer.append(".jpg");
        }
        return pathBuffer.toString();
    }

    /**
     * name is the base name without extension, so each video gets exactly one cached thumbnail
     * jpg.
     */
    public String getVideoThumbnailFilePath(String name) {
        return getVideoThumbnailFolderPath() + File.separator + name + ".jpg";
    }

    /**
     * Fixed suffix 998, which getProjectName maps back to the photo-frame label.
     */
    public String getPhotoFrameFilePath(ShootMode mode) {
        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append(getWatermarkFolderPath());
        pathBuffer.append(File.separator);
        pathBuffer.append(System.currentTimeMillis());
        pathBuffer.append("_");
        pathBuffer.append(998);
        if (mode == ShootMode.VIDEO) {
            pathBuffer.append(".mp4");
        } else {
            pathBuffer.append(".jpg");
        }
        return pathBuffer.toString();
    }

    /**
     * Fixed suffix 999, which getProjectName maps back to the edit label.
     */
    public String getTagFilePath(ShootMode mode) {
        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append(getWatermarkFolderPath());
        pathBuffer.append(File.separator);
        pathBuffer.append(System.currentTimeMillis());
        pathBuffer.append("_");
        pathBuffer.append(999);
        if (mode == ShootMode.VIDEO) {
            pathBuffer.append(".mp4");
        } else {
            pathBuffer.append(".jpg");
        }
        return pathBuffer.toString();
    }

    public String getSrcFolderPath() {
        return getParentFolderPath() + File.separator + "SrcFiles";
    }

    /**
     * Same timestamp_index.extension scheme as the watermark files, but inside SrcFiles.
     */
    public String getSrcFilePath(String projectName, ShootMode mode) {
        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append(getSrcFolderPath());
        pathBuffer.append(File.separator);
        pathBuffer.append(System.currentTimeMillis());
        if (!TextUtils.isEmpty(projectName)) {
            pathBuffer.append("_");
            pathBuffer.append(getProjectIndex(projectName));
        }
        if (mode == ShootMode.VIDEO) {
            pathBuffer.append(".mp4");
        } else {
            pathBuffer.append(".jpg");
        }
        return pathBuffer.toString();
    }

    public String getDownloadFolderPath() {
        return getParentFolderPath() + File.separator + "DownloadFiles";
    }

    /**
     * Resolves to DownloadFiles/<project_group label>/<projectGroupName>, the same layout
     * getDownloadFolder builds for a project group.
     */
    public String getDownloadProjectGroupImgFolder(String projectGroupName) {
        return getDownloadFolderPath() + File.separator
                + getString(R.string.project_group) + File.separator + projectGroupName;
    }

    /**
     * A non-null projectGroup wins over folder, and folder wins over otherName; personal folders
     * go under a literal "个人" directory, while both other cases go under the project group label.
     */
    public String getDownloadFolder(ProjectGroup projectGroup, Fold folder, String otherName) {
        StringBuffer downloadPathBuffer = new StringBuffer();
        downloadPathBuffer.append(getDownloadFolderPath());
        downloadPathBuffer.append(File.separator);
        if (null != projectGroup) {
            downloadPathBuffer.append(getString(R.string.project_group));
            downloadPathBuffer.append(File.separator);
            downloadPathBuffer.append(projectGroup.getTeamName());
        } else if (null != folder) {
            downloadPathBuffer.append("个人");
            downloadPathBuffer.append(File.separator);
            downloadPathBuffer.append(folder.getFoldName());
        } else {
            downloadPathBuffer.append(getString(R.string.project_group));
            downloadPathBuffer.append(File.separator);
            downloadPathBuffer.append(otherName);
        }
        return downloadPathBuffer.toString();
    }

    public String getOtherFolderPath() {
        return getParentFolderPath() + File.separator + "OtherFiles";
    }

    public String getOtherImgPath(String name) {
        return getOtherFolderPath() + File.separator + name + ".jpg";
    }

    /**
     * Returns null, not an empty list, when the folder is missing or holds no entries, so callers
     * must check for null.
     */
    public List<FileItem> getAllWatermarkFiles() {
        File file = new File(getWatermarkFolderPath());
        if (file.exists()) {
            File[] files = file.listFiles();
            if (null != files && files.length > 0) {

                List<FileItem> fileItems = new ArrayList<FileItem>();
                String filePath = "";
                FileItem fileItem = null;
                for (int i = 0; i < files.length; i++) {
                    filePath = files[i].getAbsolutePath();
                    fileItem = FileNameHandler.buildFileItem(filePath);
                    // Entries for which buildFileItem returns null are left out of the result.
                    if (null != fileItem) {
                        fileItems.add(fileItem);
                    }
                }

                // 按时间倒序排列
                Collections.sort(fileItems, new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem f1, FileItem f2) {
                        if (f1.getTime() > f2.getTime()) {
                            return -1;
                        } else if (f1.getTime() < f2.getTime()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                return fileItems;
            }
        }
        return null;
    }

    /**
     * Must complete before any displayImage call in this class, which is why onCreate calls it
     * first.
     */
    private void initImageLoader(Context context) {

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY - 2 is 3, so decoding threads run below normal priority and give way to
        // the UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);// 设置线程的优先级  
        config.denyCacheImageMultipleSizesInMemory();// 拒绝在内存中缓存同一图片的多个尺寸
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());// 设置将保存缓存到磁盘的文件名类
        // 1024 * 1024 * 1024 is 1073741824 bytes, still within int range.
        config.diskCacheSize(1024 * 1024 * 1024); // 1024M硬盘缓存
        // With LIFO the most recently requested image is loaded first, so rows that just scrolled
        // into view are served before ones already gone.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);// 设置加载显示图片队列执行的顺序，后进先出
        config.defaultDisplayImageOptions(getOptionsHeader()); // 设置缺省的显示设置

        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Default options, used by displayImage calls that pass none, such as those in
     * thumbnailLoaderLocal; full ARGB_8888 quality and a fail image for empty or broken URIs.
     */
    private DisplayImageOptions getOptionsHeader() {

        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)// 设置开启内存缓存
                .cacheOnDisk(true)// 设置开启SDCard缓存
                .bitmapConfig(Bitmap.Config.ARGB_8888)//设置图片的解码类型
                .showImageForEmptyUri(R.mipmap.fail_img)
                .showImageOnFail(R.mipmap.fail_img)
                .considerExifParams(true)
                .build();
    }

    /**
     * Paths ending in ".jpg" (case-sensitive) get a height from the file's own aspect ratio; any
     * other path gets a fixed 9:16 portrait target.
     */
    public void thumbnailLoaderLocal(int imageWidth, String imageUrl, final ImageView iv) {
        if (imageUrl.endsWith(".jpg")) {
            thumbnailLoaderLocalImage(imageWidth, imageUrl, iv);
        } else {
            // Dividing before multiplying truncates; a width of 300 gives 300 / 9 = 33, then 33 *
            // 16 = 528 rather than 533.
            int imageHeigth = imageWidth / 9 * 16;
            ImageLoader.getInstance().displayImage("file://" + imageUrl, iv, new ImageSize(imageWidth, imageHeigth));
        }
    }

    /**
     * Only the header is decoded to learn the size; the real decoding is left to the image loader
     * with the computed target size.
     */
    public void thumbnailLoaderLocalImage(int imageWidth, String imageUrl, final ImageView iv) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        //为true的时候不会真正加载图片
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageUrl, options);
        options.inJustDecodeBounds = false;
        // When the file cannot be decoded outWidth is not positive, nothing is displayed and the
        // view keeps its current content; this also keeps the division below from using zero.
        if (options.outWidth > 0) {
            //根据宽高比例重新设置高度
            int imageHeigth = imageWidth * options.outHeight / options.outWidth;
            ImageLoader.getInstance().displayImage("file://" + imageUrl, iv, new ImageSize(imageWidth, imageHeigth));
        }
    }

    /**
     * Read-modify-write of the JSON list under "project_name_list"; names are appended and never
     * removed here, so a name's position, the index written into file names, stays stable.
     */
    public void saveProjectName(String projectName) {
        List<String> projectNames = getJsonHandler().parseProjectData(getPreferenceHandler().getString("project_name_list", ""));
        if (null == projectNames)
            projectNames = new ArrayList<String>();
        // contains is case-sensitive, while getProjectIndex matches ignoring case, so "Bridge" and
        // "bridge" are stored as two entries and lookups return the first.
        if (!projectNames.contains(projectName)) {
            projectNames.add(projectName);
        }
        getPreferenceHandler().putValue("project_name_list", getJsonHandler().buildProjectData(projectNames));
    }

    /**
     * Reverse of the index suffix in file names: 997, 998 and 999 are checked before the list, so
     * they always give the banner, photo-frame and edit labels; other indices outside the list, or
     * a missing list, give null.
     */
    public String getProjectName(int index) {
        if (index == 997) {
            return getString(R.string.banner);
        } else if (index == 998) {
            return getString(R.string.photo_frame);
        } else if (index == 999) {
            return getString(R.string.edit);
        } else {
            List<String> projectNames = getJsonHandler().parseProjectData(getPreferenceHandler().getString("project_name_list", ""));
            if (null != projectNames && projectNames.size() > 0 && index >= 0 && index < projectNames.size()) {
                return projectNames.get(index);
            }
        }
        return null;
    }

    /**
     * Case-insensitive search; e.g. with ["A","B"], "b" gives 1 and unknown "C" gives 2, the
     * position it would get if saved next; with no stored list the result is 0, matching a size of
     * 0.
     */
    public int getProjectIndex(String projectName) {
        List<String> projectNames = getJsonHandler().parseProjectData(getPreferenceHandler().getString("project_name_list", ""));
        if (null != projectNames && projectNames.size() > 0) {
            for (int i = 0; i < projectNames.size(); i++) {
                if (projectNames.get(i).equalsIgnoreCase(projectName)) {
                    return i;
                }
            }
            return projectNames.size();
        }
        return 0;
    }

    public void userIconLoader(String url, final ImageView imageView) {
        // The options' fail image is the launcher icon, but the listener's failure branch then
        // replaces it with the default user icon.
        ImageLoader.getInstance().displayImage(url, imageView, getThumbnailImageOptions(R.mipmap.ic_launcher), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setImageResource(R.mipmap.ic_user_def);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * videoUrl must have an extension after its last "/", or substring throws; e.g.
     * ".../SrcFiles/123_2.mp4" gives name "123_2" and thumbnail VideoThumbnailFiles/123_2.jpg.
     */
    public void thumbnailLoaderVideoImage(String videoUrl, final ImageView thumbnailIv) {
        String name = videoUrl.substring(videoUrl.lastIndexOf("/") + 1, videoUrl.lastIndexOf("."));
        final String imagePath = getVideoThumbnailFilePath(name);
        // The cached jpg is tried first; only when it can't be loaded is a frame pulled from the
        // video itself.
        ImageLoader.getInstance().displayImage("file://" + imagePath, thumbnailIv, getThumbnailImageOptions(R.mipmap.fail_img), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // 缓存中没有缩略图时，从视频中取帧生成
                class GetVideoImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {

                    /**
                     * Runs on a worker thread; any failure to open the file or read a frame is
                     * caught and leaves bitmap null.
                     */
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap bitmap = null;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            // API 14 and above use the overload that takes a header map, here an
                            // empty one.
                            if (Build.VERSION.SDK_INT >= 14) {
                                retriever.setDataSource(params[0], new HashMap<String, String>());
                            } else {
                                retriever.setDataSource(params[0]);
                            }
                            bitmap = retriever.getFrameAtTime();
                        } catch (IllegalArgumentException ex) {
                        } catch (RuntimeException ex) {
                        } finally {
                            try {
                                // Released in finally so the native retriever is freed on every
                                // path, with its own exceptions ignored.
                                retriever.release();
                            } catch (Exception ex) {
                            }
                        }
                        // Saving the frame to imagePath lets the next call for this video succeed
                        // through the cached file without decoding the video again.
                        ImageUtil.bitmapToFile(bitmap, imagePath);
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (null != result) {
                            thumbnailIv.setImageBitmap(result);
                        } else {
                            thumbnailIv.setImageResource(R.mipmap.ic_user_def);
                        }
                    }

                }
                new GetVideoImageAsyncTask().execute(videoUrl);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                thumbnailIv.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Same thumbnail flow as the two-argument overload, plus the video's duration text, which is
     * cached in preferences under the video's base name so a later call shows it without opening
     * the video.
     */
    public void thumbnailLoaderVideoImage(String videoUrl, final ImageView thumbnailIv, final TextView timeTv) {
        String name = videoUrl.substring(videoUrl.lastIndexOf("/") + 1, videoUrl.lastIndexOf("."));
        final String imagePath = getVideoThumbnailFilePath(name);
        // Shows the stored duration at once, or an empty string before one has been saved.
        timeTv.setText(getPreferenceHandler().getString(name, ""));
        ImageLoader.getInstance().displayImage("file://" + imagePath, thumbnailIv, getThumbnailImageOptions(R.mipmap.fail_img), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // 缓存中没有缩略图时，从视频中取帧并读取时长
                class GetVideoImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {

                    /**
                     * Written in doInBackground and read in onPostExecute, which AsyncTask runs
                     * after the background work ends.
                     */
                    private String timeText = null;

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap bitmap = null;
                        String duration = null;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            if (Build.VERSION.SDK_INT >= 14) {
                                retriever.setDataSource(params[0], new HashMap<String, String>());
                            } else {
                                retriever.setDataSource(params[0]);
                            }
                            bitmap = retriever.getFrameAtTime();
                            //取得视频的长度(单位为毫秒)
                            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            LogUtil.i("time", duration);
                        } catch (IllegalArgumentException ex) {
                        } catch (RuntimeException ex) {
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception ex) {
                            }
                        }
                        if (null != duration) {
                            //   取得视频的长度(单位为秒)
                            long timeInSeconds = Long.valueOf(duration) / 1000;
                            timeText = TimeHandler.formatTimer(timeInSeconds);
                            // Stored before the thumbnail is written, so the duration is cached
                            // even when no frame could be taken.
                            getPreferenceHandler().putValue(name, timeText);
                        }
                        if (null != bitmap) {
                            // Only a real frame is written to disk, so a failed attempt is retried
                            // by the next call.
                            ImageUtil.bitmapToFile(bitmap, imagePath);
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (null != timeText) {
                            timeTv.setText(timeText);
                        }
                        // The time view is shown on both the cached and the freshly decoded path,
                        // even when no duration was found.
                        timeTv.setVisibility(View.VISIBLE);
                        if (null != result) {
                            thumbnailIv.setImageBitmap(result);
                        } else {
                            thumbnailIv.setImageResource(R.mipmap.ic_user_def);
                        }
                    }

                }
                new GetVideoImageAsyncTask().execute(videoUrl);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                thumbnailIv.setImageBitmap(loadedImage);
                // Cached path: the duration text was already set from preferences before loading
                // started.
                timeTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Remote or local URI shown with thumbnail options; a failure explicitly shows the fail image
     * as well.
     */
    public void thumbnailLoaderNetImage(String imageUrl, final ImageView iv) {
        ImageLoader.getInstance().displayImage(imageUrl, iv, getThumbnailImageOptions(R.mipmap.fail_img), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                iv.setImageResource(R.mipmap.fail_img);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                iv.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * A new options object per call; RGB_565 uses 2 bytes per pixel instead of 4, halving
     * thumbnail memory, and EXACTLY scales the decoded image to the target view size.
     */
    public DisplayImageOptions getThumbnailImageOptions(int defImgId) {
        return new DisplayImageOptions.Builder()
                .showImageOnFail(defImgId)
                .cacheInMemory(true)// 设置开启内存缓存
                .cacheOnDisk(true)// 设置开启硬盘缓存
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    public void saveShootRecordData(String projectName, ShootMode type) {
        // Records are kept only while a user token is present; without one the call does nothing.
        if (!TextUtils.isEmpty(getUserToken())) {
            String json = getPreferenceHandler().getString("shoot_record_data", "");
            List<ShootRecordData> shootRecordDatas = null;
            if (!TextUtils.isEmpty(json)) {
                // If the stored JSON yields null, a fresh list is started below.
                shootRecordDatas = GsonUtil.parserJsonToBeans(json, ShootRecordData.class);
            }
            if (null == shootRecordDatas) {
                shootRecordDatas = new ArrayList<ShootRecordData>();
            }

            ShootRecordData data = new ShootRecordData();
            data.setRecordDtm(TimeHandler.getRecordFormat(System.currentTimeMillis()));
            // An empty project name is recorded under the "unnamed" label; the type is stored as
            // the enum constant's name, e.g. "VIDEO".
            data.setProjectName(TextUtils.isEmpty(projectName) ? getString(R.string.unnamed) : projectName);
            data.setType(type.name());
            shootRecordDatas.add(data);

            getPreferenceHandler().putValue("shoot_record_data", GsonUtil.objToJson(shootRecordDatas));
        }
    }

    /**
     * Starting from the given activity keeps the browser in that activity's task; the page address
     * is passed in the "url" extra.
     */
    public void gotoBrowserActivity(Activity activity, String loginRegUrl) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("url", loginRegUrl);
        activity.startActivity(intent);
    }

    /**
     * Slash-separated key prefix, e.g. id 5, folderId 7, type "img", webUrl "a" gives
     * "gppSpace/5/7/img/a/".
     */
    public String getOSSProjectGroupSpaceDir(long id, long folderId, String type, String webUrl) {
        return "gppSpace/" + id + "/" + folderId + "/" + type + "/" + webUrl + "/";
    }

    /**
     * Needs a logged-in user, since the user's id forms the first segment.
     */
    public String getOSSFold(Fold folder) {
        return "gppSpace/" + user.getId() + "/" + folder.getId() + "/";
    }

    public String getOSSTeam(ProjectGroup group) {
        return "gppSpace/" + group.getId() + "/";
    }

    /**
     * Requires a non-null user; the default fold takes precedence over the default team, and an
     * empty string is returned when neither is set.
     */
    public String getOSSDir() {
        if (null != user.getDefaultFold()) {
            return "gppSpace/" + user.getId() + "/" + user.getDefaultFold().getId() + "/";
        } else if (null != user.getDefaultTeamName()) {
            return "gppSpace/" + user.getDefaultTeamName().getId() + "/";
        }
        return "";
    }

    /**
     * Static accessors let code without a Context reach these values; the setters overwrite what
     * onCreate stored.
     */
    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static Thread getMainThread() {
        return mMainThread;
    }

    public static void setMainThread(Thread mainThread) {
        mMainThread = mainThread;
    }

    public static long getMainThreadId() {
        return mMainThreadId;
    }

    public static void setMainThreadId(long mainThreadId) {
        mMainThreadId = mainThreadId;
    }

    /**
     * mMainLooper is assigned only through setMainThreadLooper, so this returns whatever was last
     * passed there, or null.
     */
    public static Looper getMainThreadLooper() {
        return mMainLooper;
    }

    public static void setMainThreadLooper(Looper mainThreadLooper) {
        mMainLooper = mainThreadLooper;
    }

    public static Handler getMainHandler() {
        return mHandler;
    }

    public static void setMainHandler(Handler mainHandler) {
        mHandler = mainHandler;
    }

    /**
     * Receives broadcasts matching the filter built in registerReceiver below.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals("gpp.redpacket.notification");
        }
    };

    /**
     * Filters on the single action "gpp.redpacket.notification" and hands it to
     * Context.registerReceiver.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("gpp.redpacket.notification");
        registerReceiver(broadcastReceiver, intentFilter);
    }
}
