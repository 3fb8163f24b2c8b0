/*
 * A background service that keeps captured files as TaskItem rows in a local database and uploads
 * them to the server on a timer. A broadcast receiver saves each incoming task with status 0.
 * Every taskTime seconds the timer takes the pending row with the lowest sort, raises its sort and
 * uploads it as an image or a video. Success sets status 1, stores the cloud URL and may delete
 * the source file; the optional TaskListener set through MyBinder hears every result. A WebSocket
 * client also passes red packet messages on as broadcasts.
 */
package com.zalvolio.gongpaipai.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.MapRedPacket;
import com.zalvolio.gongpaipai.model.TaskConfig;
import com.zalvolio.gongpaipai.model.TaskItem;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.PreferencesUtils;
import com.zalvolio.gongpaipai.util.SqlHelper;
import com.zalvolio.gongpaipai.websocket.JWebSocketClient;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TaskService extends Service {
    private static final String TAG = "TaskService";

    private GPPApplication app;
    private SqlHelper sqlHelper;
    private MyBinder mBinder = new MyBinder();
    private Handler handler = new Handler();
    Timer mTimer;
    TimerTask mTimerTask;
    private TaskListener mlistener;
    public static final String TASK_AUTO_UPLOAD = "autoUpload";
    public static final String TASK_DELETE_SOURCE = "deletesource";
    public static final String TASK_AUTO_UPLOAD_STR = "autoUploadstr";
    public static final String TASK_DELETE_SOURCE_STR = "deletesourcestr";
    public static final String TASK_EXEC_TIME = "task_exec_time";
    /**
     * Ids of tasks being uploaded right now, shared by the timer thread, the HTTP callbacks and
     * binder calls; the timer and uploadFile check it before sending.
     */
    public static List<Long> taskFileList = Collections.synchronizedList(new ArrayList<Long>());

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Highest sort handed out so far, seeded from the row count at startup; with 5 saved rows, the
     * next task picked gets sort 6.
     */
    int shotIndex = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (GPPApplication) getApplication();
        sqlHelper = SqlHelper.getInstance(getBaseContext());
        // A non-null marker string means the boolean was saved before; if there is none, the
        // TaskConfig default is saved along with the marker.
        if (PreferencesUtils.getString(getApplicationContext(), TASK_AUTO_UPLOAD_STR) != null) {
            TaskConfig.autoUpload = PreferencesUtils.getBoolean(getApplicationContext(), TASK_AUTO_UPLOAD);
        } else {
            PreferencesUtils.putString(getApplicationContext(), TASK_AUTO_UPLOAD_STR, TASK_AUTO_UPLOAD_STR);
            PreferencesUtils.putBoolean(getApplicationContext(), TASK_AUTO_UPLOAD, TaskConfig.autoUpload);
        }
        // A positive stored interval overrides the default; otherwise the default is saved.
        if (PreferencesUtils.getInt(getApplicationContext(), TASK_EXEC_TIME) > 0) {
            TaskConfig.taskTime = PreferencesUtils.getInt(getApplicationContext(), TASK_EXEC_TIME);
        } else {
            PreferencesUtils.putInt(getApplicationContext(), TASK_EXEC_TIME, TaskConfig.taskTime);
        }
        if (PreferencesUtils.getString(getApplicationContext(), TASK_DELETE_SOURCE_STR) != null) {
            TaskConfig.deleteSourceFile = PreferencesUtils.getBoolean(getApplicationContext(), TASK_DELETE_SOURCE);
        } else {
            PreferencesUtils.putString(getApplicationContext(), TASK_DELETE_SOURCE_STR, TASK_DELETE_SOURCE_STR);
            PreferencesUtils.putBoolean(getApplicationContext(), TASK_DELETE_SOURCE, TaskConfig.deleteSourceFile);
        }

        if (sqlHelper.ExistTable(TaskItem.class)) {
            List<TaskItem> list = sqlHelper.QueryList(TaskItem.class, null, null);
            if (list != null) {
                shotIndex = list.size();
            }
        }

        // Each text frame is parsed as MapRedPacket JSON and broadcast again as
        // gpp.redpacket.notification, with the object in the extra redPacket.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Bundle bundle = new Bundle();
                MapRedPacket redPacket = new Gson().fromJson(message, MapRedPacket.class);
                Intent intent = new Intent();
                intent.setAction("gpp.redpacket.notification");
                bundle.putSerializable("redPacket", redPacket);
                intent.putExtras(bundle);
                sendBroadcast(intent);
                Log.e("JWebSClientService", message);
            }
        };

        client.connect();
        // Starts the timer straight away, so uploads run even if no client ever binds.
        mBinder.startUpoadTask();
        registerReceiver();

    }

    @Override
    public void onDestroy() {
        mBinder.stopUploadTask();
        if (client != null) {
            client.close();
            client = null;
        }
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Reuses the existing timer and task if present; Timer throws IllegalStateException when the
     * same TimerTask is scheduled twice, so every start must follow a stop.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    // Read on every tick, so switching TaskConfig.autoUpload takes effect without
                    // restarting the timer.
                    if (!TaskConfig.autoUpload) {
                        return;
                    }
                    if (!sqlHelper.ExistTable(TaskItem.class)) {
                        return;
                    }

                    TaskItem task = sqlHelper.Query(TaskItem.class, "status=? order by sort asc",
                            new String[]{"0"});
                    if (task == null) {
                        return;
                    }
                    // The task picked gets a new highest sort before upload, so if it stays at
                    // status 0 after a failure, it moves behind the other pending rows on later
                    // ticks.
                    shotIndex++;
                    task.setSort(shotIndex);
                    sqlHelper.Update(task, "id=?", new String[]{String.valueOf(task.getId())});

                    // The check and the add run under the list's lock; if the id is already being
                    // uploaded, this tick ends without sending it again.
                    synchronized (taskFileList) {
                        if (taskFileList.contains(task.getId())) {
                            return;
                        }
                        taskFileList.add(task.getId());
                    }
                    // Any file type other than "image" goes to the video upload.
                    if (task.getFileType().equals("image")) {
                        UploadImageFile(task);
                    } else {
                        UploadVideoFile(task);
                    }

                }
            };
        }

        if (mTimer != null && mTimerTask != null) {
            // Runs at once, then every taskTime seconds; the interval is read only here, so a
            // change needs a stop and a new start.
            mTimer.schedule(mTimerTask, 0, TaskConfig.taskTime * 1000);
        }
    }

    /**
     * Both fields are cancelled and cleared so the next startTimer builds a new Timer and
     * TimerTask.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("gpp.task.uploadFile")) {
                TaskItem task = (TaskItem) intent.getSerializableExtra("task");
                // Tasks with no latitude are dropped. A saved task uses the current millisecond
                // time as both id and creation time, with status 0, so the timer will pick it up.
                if (task != null && task.getLat() != null && !task.getLat().equals("")) {
                    task.setId(System.currentTimeMillis());
                    task.setStatus(0);
                    task.setCreateTime(System.currentTimeMillis());
                    try {
                        sqlHelper.Save(task);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("gpp.task.uploadFile");
        // On Android 13 and later the flagged form is used; RECEIVER_NOT_EXPORTED keeps out
        // broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    JWebSocketClient client;
    /**
     * Host and port come from the gpp.ws.address system property, with a built-in fallback; it is
     * set when the service object is created, before onCreate builds the client.
     */
    URI uri = URI.create("wss://" + System.getProperty("gpp.ws.address", "203.0.113.10:8190") + "/client/imserver/redPacket");

    private void UploadVideoFile(final TaskItem task) {
        Map<String, String> params = new HashMap<String, String>();
        // A cloudType of 0 sends the folder id as userFoldId; any other value sends it as teamId.
        if (task.getCloudType() == 0) {
            params.put("userFoldId", task.getCloudFoldId());
        } else {
            params.put("teamId", task.getCloudFoldId());
        }
        params.put("lng", task.getLng());
        params.put("lat", task.getLat());
        params.put("type", "video");
        HttpClient.getInstance(getApplicationContext()).uploadVideo("https://api.upload.example/client/userFile/upload",
                app.getUserToken(), params, task.getFilePath(), new HttpCallBack() {

                    @Override
                    public void onHttpSuccess(String result) {
                        // Only the first parsed GalleryItem supplies the cloud URL; an empty or
                        // unreadable reply counts as a failure and puts the row back to status 0.
                        List<GalleryItem> items = GsonUtil.parserJsonToBeans(result,
                                GalleryItem.class);
                        if (items != null && items.size() > 0) {
                            GalleryItem item = items.get(0);
                            task.setCloudFileUrl(item.getFileUrl());
                            task.setStatus(1);
                            task.setUpdateTime(System.currentTimeMillis());
                            sqlHelper.Update(task, "id=?", new String[]{String.valueOf(task.getId())});
                            // The source file is deleted only after the row has been saved with
                            // status 1.
                            if (TaskConfig.deleteSourceFile) {
                                new File(task.getFilePath()).delete();
                            }
                            if (mlistener != null) {
                                mlistener.OnTaskSuccess(MyBinder.TASK_UPLOAD_FILE, task);
                            }
                        } else {
                            task.setStatus(0);
                            task.setUpdateTime(System.currentTimeMillis());
                            sqlHelper.Update(task, "id=?", new String[]{String.valueOf(task.getId())});
                            if (mlistener != null) {
                                mlistener.OnTaskFailed(MyBinder.TASK_UPLOAD_FILE, task);
                            }
                        }
                        // Removing the id lets the timer or uploadFile send this task again; a
                        // long id selects remove(Object), so it is removed by value, not by
                        // position.
                        if (taskFileList.contains(task.getId())) {
                            taskFileList.remove(task.getId());
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        if (mlistener != null) {
                            mlistener.OnTaskFailed(MyBinder.TASK_UPLOAD_FILE, task);
                        }
                        if (taskFileList.contains(task.getId())) {
                            taskFileList.remove(task.getId());
                        }

                    }
                });
    }

    /**
     * Same flow as UploadVideoFile, but the path goes to the image upload as a one-item array, and
     * on a transport failure the id is released before the listener is told.
     */
    private void UploadImageFile(final TaskItem task) {
        Map<String, String> params = new HashMap<String, String>();
        if (task.getCloudType() == 0) {
            params.put("userFoldId", task.getCloudFoldId());
        } else {
            params.put("teamId", task.getCloudFoldId());
        }
        params.put("lng", task.getLng());
        params.put("lat", task.getLat());
        params.put("type", "image");
        HttpClient.getInstance(getApplicationContext()).uploadImage("https://api.upload.example/client/userFile/upload",
                app.getUserToken(), params, new String[]{task.getFilePath()}, new HttpCallBack() {

                    @Override
                    public void onHttpSuccess(String result) {
                        List<GalleryItem> items = GsonUtil.parserJsonToBeans(result,
                                GalleryItem.class);
                        if (items != null && items.size() > 0) {
                            GalleryItem item = items.get(0);
                            task.setCloudFileUrl(item.getFileUrl());
                            task.setStatus(1);
                            task.setUpdateTime(System.currentTimeMillis());
                            sqlHelper.Update(task, "id=?", new String[]{String.valueOf(task.getId())});
                            if (TaskConfig.deleteSourceFile) {
                                new File(task.getFilePath()).delete();
                            }
                            if (mlistener != null) {
                                mlistener.OnTaskSuccess(MyBinder.TASK_UPLOAD_FILE, task);
                            }
                        } else {
                            task.setStatus(0);
                            task.setUpdateTime(System.currentTimeMillis());
                            sqlHelper.Update(task, "id=?", new String[]{String.valueOf(task.getId())});
                            if (mlistener != null) {
                                mlistener.OnTaskFailed(MyBinder.TASK_UPLOAD_FILE, task);
                            }
                        }
                        if (taskFileList.contains(task.getId())) {
                            taskFileList.remove(task.getId());
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        if (taskFileList.contains(task.getId())) {
                            taskFileList.remove(task.getId());
                        }
                        if (mlistener != null) {
                            mlistener.OnTaskFailed(MyBinder.TASK_UPLOAD_FILE, task);
                        }
                    }
                });

    }

    /**
     * Binder handed to bound clients; its methods drive the service's timer and uploads directly.
     */
    public class MyBinder extends Binder {
        public static final int TASK_UPLOAD_FILE = 0;
        public static final int TASK_DOWLOAD_FILE = 1;

        public static final String DATA_ERROR = "DATA ERROR";
        public static final String HAS_TABLE = "TABLE";

        public void startUpoadTask() {
            startTimer();
        }

        public void stopUploadTask() {
            stopTimer();
        }

        /**
         * Sends at once, whatever autoUpload says; the id is added to taskFileList if it is
         * absent, and the upload starts in either case.
         */
        public void uploadFile(TaskItem task) {
            if (!taskFileList.contains(task.getId())) {
                taskFileList.add(task.getId());
            }
            if (task.getFileType().equals("image")) {
                UploadImageFile(task);
            } else {
                UploadVideoFile(task);
            }
        }

        public void setOnTaskListener(TaskListener listener) {
            mlistener = listener;
        }

    }

    /**
     * taskId receives MyBinder.TASK_UPLOAD_FILE and object the TaskItem; this service never calls
     * OnProgress.
     */
    public interface TaskListener {
        void OnTaskSuccess(int taskId, Object object);

        void OnTaskFailed(int taskId, Object object);

        void OnProgress(int progress, long uploaded, long totalLength);
    }
}
