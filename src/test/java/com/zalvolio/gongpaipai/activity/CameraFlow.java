package com.zalvolio.gongpaipai.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvolio.camera.view.CameraGLSurfaceView;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.TestUsers;
import com.zalvolio.gongpaipai.model.TaskConfig;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.Callable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.widget.Gallery;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.zalvolio.camera.CameraManager;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.service.TaskService;
import com.zalvolio.gongpaipai.util.SqlHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.field;
import static com.zalvolio.gongpaipai.TestUsers.form;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the camera-screen tests share: MainActivity started as a host starts it, the host's camera, microphone and photo library,
 * the GL surface callback, waiting, touches, a logged-in user. The camera tests extend it for their set-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraFlow.JpegCamera.class)
public abstract class CameraFlow {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    /** The upload queue's service once a test started it (destroyed after the test). */
    ServiceController<TaskService> taskService;

    @Before
    public void setUpDevice() throws Exception {
        device();
        TaskConfig.taskTime = 3;
        TaskConfig.autoUpload = true;
        TaskConfig.deleteSourceFile = false;
    }

    @After
    public void destroyTaskService() {
        if (taskService != null) taskService.destroy();
    }

    /** The camera's JPEG answer to takePicture (the stock shadow hands an empty array). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] jpeg;
        @RealObject
        Camera realCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback cb) {
            new Handler(getMainLooper()).post(() -> cb.onPictureTaken(jpeg, realCamera));
        }
    }

    /** A device with a back and a front camera, a microphone that answers in real time, and the permissions granted. */
    static void device() throws Exception {
        // the app's singletons over the SQLite database outlive a test's application
        for (String[] f : new String[][]{{"SqlHelper", "instance"}, {"DBHelper", "instance"}}) {
            Field s = Class.forName("com.zalvolio.gongpaipai.util." + f[0]).getDeclaredField(f[1]);
            s.setAccessible(true);
            s.set(null, null);
        }
        ((List<?>) field(SqlHelper.class, "tablelist")).clear();
        TaskService.taskFileList.clear();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        grantPermissions();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(10);
                return Math.min(sizeInBytes, 882);
            }
        });
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 90, 160));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JpegCamera.jpeg = out.toByteArray();
    }

    /** Plays the GL thread: the current preview view gets its surface, and the posted callback opens the camera. */
    static CameraGLSurfaceView surface(Activity activity) {
        idle();
        CameraGLSurfaceView view = find(activity.getWindow().getDecorView(), CameraGLSurfaceView.class);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 720, 960);
        idle();
        return view;
    }

    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper (and lets background threads work) until the condition holds, at most 30 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", condition.call());
    }

    /** A touch on a view at (x, y) in its own coordinates. */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // ------------------------------------------------------------------ the server side of a user

    /** POSTs a form to the stub server through the app's HttpClient and returns the reply's data. */
    static JsonObject api(String path, String token, Map<String, String> form) {
        String data = TestUsers.call("http://api.example/client/" + path, token, form);
        return JsonParser.parseString("{\"data\":" + (data.isEmpty() ? "\"\"" : data) + "}").getAsJsonObject();
    }

    /** A registered user the app is logged in as, optionally VIP (an order the test marks paid). */
    static User login(StubServer server, boolean vip) {
        String token = TestUsers.loggedIn(server).getToken();
        if (vip) {
            String tradeNo = api("vipPackage/buyPackage", token, form("id", "1")).getAsJsonObject("data").get("tradeNo").getAsString();
            assertTrue(server.markOrderPaid(tradeNo));
        }
        return refreshUser();
    }

    static User refreshUser() {
        User user = GsonUtil.parserJsonToBean(api("user/detail", app().getUserToken(), form()).get("data").toString(), User.class);
        app().login(user);
        return user;
    }

    /** A folder made on the server and set as the user's default, then the app's user refreshed. */
    static long defaultFold(String name) {
        String token = app().getUserToken();
        long id = api("userflod/insert", token, form("foldName", name)).getAsJsonObject("data").get("id").getAsLong();
        api("user/update", token, form("defaultFoldId", String.valueOf(id)));
        refreshUser();
        return id;
    }

    // ------------------------------------------------------------------ the camera screen

    /** The permissions the camera screens ask for, granted. */
    private static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * MainActivity started as a host starts it, its permissions granted. AMap's location thread dies here on a class
     * its jar lacks (the device's location engine); ServerRule's handler only prints that.
     */
    public static MainActivity startCameraScreen() {
        grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUsers.settle(); // the screen's own requests on start have answered
        return main;
    }

    /** MainActivity from its start on the device above, with the camera open. */
    static MainActivity main() {
        MainActivity main = startCameraScreen();
        surface(main);
        return main;
    }

    /** Picks a shooting mode as the user does: the gallery item, then the finger lifted. */
    public static void mode(Activity activity, int position) {
        Gallery g = activity.findViewById(R.id.main_shoot_mode_gallery);
        g.setSelection(position);
        touch(g, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Taps the shutter and waits until the saved photo is handed to the media scanner; returns it. */
    static File shoot(Activity activity) throws Exception {
        final String dir = app().getWatermarkFolderPath();
        final int before = scanned(dir).size();
        activity.findViewById(R.id.main_take_photo_btn).performClick();
        until(() -> scanned(dir).size() > before);
        List<String> l = scanned(dir);
        return new File(l.get(l.size() - 1));
    }

    /** The files of a folder sent to the media scanner so far. */
    static List<String> scanned(String dir) {
        List<String> l = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && i.getData().getPath().startsWith(dir)) {
                l.add(i.getData().getPath());
            }
        }
        return l;
    }

    static int count(File dir) {
        String[] l = dir.list();
        return l == null ? 0 : l.length;
    }

    static File newest(File dir) {
        File best = null;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) if (best == null || f.getName().compareTo(best.getName()) > 0) best = f;
        return best;
    }

    /** Pixels of a region that differ clearly from the camera frame's colour, i.e. watermark ink. */
    static int ink(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y += 2) {
            for (int x = x0; x < x1; x += 2) {
                int c = b.getPixel(x, y);
                if (Math.abs(Color.red(c) - 40) + Math.abs(Color.green(c) - 90) + Math.abs(Color.blue(c) - 160) > 90) n++;
            }
        }
        return n;
    }

    /** The service MainActivity started with this class, created as the system would. */
    static <S extends Service> ServiceController<S> startedService(Class<S> cls) {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return Robolectric.buildService(cls, i).create().startCommand(0, 1);
            }
        }
        throw new AssertionError(cls + " not started");
    }

    static Camera camera(Activity a) throws Exception {
        return ((CameraManager) field(a, "cameraManager")).getCamera();
    }

    /** A move of one or two fingers, at (x, y) and (x2, y2). */
    static void move(View v, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A swipe on a view from (0, 0) by (dx, dy). */
    public static void swipe(View v, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        touch(v, MotionEvent.ACTION_UP, dx, dy);
        idle();
    }

    /** A JPEG of one colour under WatermarkFiles, named as the camera names it: {@code <millis>_<projectIndex>.jpg}. */
    public static File watermarkPhoto(long millis, int projectIndex, int color) throws Exception {
        app().initFolder();
        File f = new File(app().getWatermarkFolderPath(), millis + "_" + projectIndex + ".jpg");
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    public static long millis(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    /** Lays the view out on a phone-sized screen so lists bind their rows. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The texts of a list's rows by adapter position: a row that is no text row gives "#". */
    public static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView t = row(list, i).findViewById(textId);
            rows.add(t != null ? t.getText().toString() : "#");
        }
        return rows;
    }

    /** The row shown for this adapter position. */
    public static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Every text a visible view under root shows. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The device's photo library: what MediaStore answers the album screen (a path, and ids from 1). */
    public static class MediaStoreAnswer extends ContentProvider {
        static String[] pictures;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < pictures.length; i++) {
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    row[k] = MediaStore.Images.Media.DATA.equals(projection[k]) ? pictures[i] : String.valueOf(i + 1);
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** The device's photo library holds these pictures (newest first). */
    public static void deviceHolds(String... pictures) {
        MediaStoreAnswer.pictures = pictures;
        Robolectric.setupContentProvider(MediaStoreAnswer.class, MediaStore.AUTHORITY);
    }
}
