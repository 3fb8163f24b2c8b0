package com.zalvolio.gongpaipai.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.gallery.GalleryData;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.model.group.CreateProjectGroup;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.Cluster.Cluster;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.await;
import static com.zalvolio.gongpaipai.TestUsers.call;
import static com.zalvolio.gongpaipai.TestUsers.callJson;
import static com.zalvolio.gongpaipai.TestUsers.field;
import static com.zalvolio.gongpaipai.TestUsers.form;
import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the cloud-album tests share (users and calls: TestUsers): uploads and listings, the screens' maps and lists. */
final class CloudFlow {

    static final String API = "http://api.example/client/";
    private static final String UPLOAD = "http://api.upload.example/client/userFile/upload";

    private CloudFlow() {
    }

    /** Runs the main looper, its clock along with real time, for about millis. */
    static void idle(int millis) throws Exception {
        for (int i = 0; i < millis / 20; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static String post(String path, String... kv) {
        return call(API + path, app().getUserToken(), form(kv));
    }

    /** A JSON body, as the app sends its request objects. */
    static String postJson(String path, Object body) {
        return callJson(API + path, app().getUserToken(), body);
    }

    static String get(String path, String... kv) {
        return await(API + path, cb -> HttpClient.getInstance(app()).get(API + path, app().getUserToken(), form(kv), cb));
    }

    /** Reloads the logged-in user (folders, teams, defaults) as the app's user/detail call does. */
    static User refreshUser() throws Exception {
        User user = GsonUtil.parserJsonToBean(post("user/detail"), User.class);
        app().setUser(user);
        return user;
    }

    static long createFold(String name) throws Exception {
        return GsonUtil.parserJsonToBean(post("userflod/insert", "foldName", name), Fold.class).getId();
    }

    static long createTeam(String name) throws Exception {
        return GsonUtil.parserJsonToBean(postJson("team/insert", new CreateProjectGroup(name)), ProjectGroup.class).getId();
    }

    static void setDefaultFold(long foldId) throws Exception {
        post("user/update", "defaultFoldId", String.valueOf(foldId));
        refreshUser();
    }

    /** Uploads a small picture into a folder ("userFoldId") or a team ("teamId") the way the upload queue does. */
    static GalleryItem upload(String scopeKey, long scopeId, double lat, double lng) throws Exception {
        File f = File.createTempFile("shot", ".jpg");
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFC83C28);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return GsonUtil.parserJsonToBeans(await(UPLOAD, cb -> HttpClient.getInstance(app()).uploadImage(UPLOAD, app().getUserToken(),
                form(scopeKey, String.valueOf(scopeId), "lat", "" + lat, "lng", "" + lng, "type", "image"), new String[]{f.getPath()}, cb)),
                GalleryItem.class).get(0);
    }

    /** Uploads a video (the bytes given) the same way. */
    static GalleryItem uploadVideo(String scopeKey, long scopeId, byte[] bytes) throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        java.nio.file.Files.write(f.toPath(), bytes);
        return GsonUtil.parserJsonToBeans(await(UPLOAD, cb -> HttpClient.getInstance(app()).uploadVideo(UPLOAD, app().getUserToken(),
                form(scopeKey, String.valueOf(scopeId), "lat", "30.2", "lng", "120.1", "type", "video"), f.getPath(), cb)),
                GalleryItem.class).get(0);
    }

    /** What the server lists in a folder ("userFoldId") or a team ("teamId"). */
    static List<GalleryItem> files(String scopeKey, long scopeId) throws Exception {
        String other = scopeKey.equals("teamId") ? "userFoldId" : "teamId";
        return GsonUtil.parserJsonToBean(get("userFile/pageFile", "page", "0", "size", "1000", scopeKey,
                String.valueOf(scopeId), other, ""), GalleryData.class).getContent();
    }

    /** The camera screen, with the permission request answered (denied: no camera or location engine here). */
    static MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest pr = shadowOf(main).getLastRequestedPermission();
        int[] denied = new int[pr.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, denied);
        idle(200);
        return main;
    }

    static <A extends Activity> A start(Class<A> cls, Intent intent) throws Exception {
        A a = Robolectric.buildActivity(cls, intent).setup().get();
        idle(100);
        return a;
    }

    /** The next activity the screen started (the camera screen's permission request skipped). */
    static Intent next(Activity a) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i;
    }

    static View popup() {
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Lays out a list or grid so its rows are bound, and returns row i. */
    static View row(ViewGroup list, int i) throws Exception {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        idle(40);
        if (list instanceof RecyclerView) return ((RecyclerView) list).findViewHolderForAdapterPosition(i).itemView;
        AdapterView<?> a = (AdapterView<?>) list;
        return a.getChildAt(i - a.getFirstVisiblePosition());
    }

    /** The shown TextView with this text under root, or null. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The picture (it takes the tap) of the grid_folder_item tile titled name, or null. */
    static View tile(ViewGroup grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.item_title)).getText().toString())) return v.findViewById(R.id.item_img);
        }
        return null;
    }

    /** A pull down (refresh) or up (load more) on a SmartRefreshLayout, started as the gesture starts it; its header or footer animates first. */
    static void pull(View layout, boolean down) throws Exception {
        SmartRefreshLayout l = (SmartRefreshLayout) layout;
        assertTrue(down ? l.autoRefresh() : l.autoLoadMore());
        idle(1000);
    }

    /**
     * The listeners of a type a map keeps inside its engine (which draws and reports nothing here): the tests
     * fire them where the engine would.
     */
    static <T> List<T> mapListeners(Object map, Class<T> type) {
        List<T> found = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[]{map, 0});
        while (!queue.isEmpty()) {
            Object[] e = queue.poll();
            Object o = e[0];
            int depth = (Integer) e[1];
            if (o == null || !seen.add(o)) continue;
            if (type.isInstance(o) && !found.contains(o)) found.add(type.cast(o));
            if (depth > 7) continue;
            if (o instanceof Map) o = ((Map<?, ?>) o).values();
            List<Object> next = new ArrayList<>();
            if (o instanceof Collection) next.addAll((Collection<?>) o);
            else if (o instanceof Object[]) next.addAll(Arrays.asList((Object[]) o));
            else if (!o.getClass().getName().matches("(java|android|com\\.zalvolio).*")) {
                for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (f.getType().isPrimitive() || Modifier.isStatic(f.getModifiers())) continue;
                        try {
                            f.setAccessible(true);
                            next.add(f.get(o));
                        } catch (RuntimeException | IllegalAccessException ignored) {
                            // a field the module system keeps closed
                        }
                    }
                }
            }
            for (Object x : next) queue.add(new Object[]{x, depth + 1});
        }
        return found;
    }

    /** Fires the map engine's "map loaded" and waits for the markers the screen's cluster overlay adds. */
    @SuppressWarnings("unchecked")
    static List<Marker> loadMap(Object screen, int markers) throws Exception {
        for (AMap.OnMapLoadedListener l : mapListeners(field(screen, "aMap"), AMap.OnMapLoadedListener.class)) l.onMapLoaded();
        waitFor(() -> field(screen, "clusterOverlay") != null
                && ((List<?>) field(field(screen, "clusterOverlay"), "mAddMarkers")).size() >= markers);
        return (List<Marker>) field(field(screen, "clusterOverlay"), "mAddMarkers");
    }

    /** Taps a marker as the map engine reports a tap. */
    static void tapMarker(Object screen, Marker marker) throws Exception {
        for (AMap.OnMarkerClickListener l : mapListeners(field(screen, "aMap"), AMap.OnMarkerClickListener.class)) {
            l.onMarkerClick(marker);
        }
        idle(100);
    }

    /** The marker whose cluster holds count items. */
    static Marker clusterOf(List<Marker> markers, int count) {
        for (Marker m : markers) if (((Cluster) m.getObject()).getClusterCount() == count) return m;
        return null;
    }
}
