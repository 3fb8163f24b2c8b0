package com.zalvolio.gongpaipai.cloud;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.gallery.GalleryData;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Test steps the cloud-album tests share: a logged-in user, uploads and listings through the app's HttpClient. */
final class CloudFlow {

    static final String API = "http://api.example/client/";

    private CloudFlow() {
    }

    static GPPApplication app() {
        return (GPPApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (its clock along with real time) until the condition holds (or ~8 s pass). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        shadowOf(getMainLooper()).idle();
    }

    static void idle(int millis) throws Exception {
        for (int i = 0; i < millis / 20; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private static final class Result implements HttpCallBack {
        String json;
        HttpError error;

        @Override
        public void onHttpSuccess(String json) {
            this.json = json;
        }

        @Override
        public void onHttpFailure(HttpError error) {
            this.error = error;
        }
    }

    private static String await(final Result r) throws Exception {
        waitFor(() -> r.json != null || r.error != null);
        assertNull(r.error == null ? null : r.error.getCode() + " " + r.error.getMessage(), r.error);
        assertNotNull(r.json);
        return r.json;
    }

    static String post(String path, String... kv) throws Exception {
        Result r = new Result();
        HttpClient.getInstance(app()).post(API + path, app().getUserToken(), map(kv), r);
        return await(r);
    }

    static String get(String path, String... kv) throws Exception {
        Result r = new Result();
        HttpClient.getInstance(app()).get(API + path, app().getUserToken(), map(kv), r);
        return await(r);
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Registers a new account through the stub server (SMS code, then register) and logs the app in with it. */
    static User login(StubServer server, String phone) throws Exception {
        post("code/msgCode", "phone", phone, "type", "0");
        String json = post("login/msgCodeLogin2", "phone", phone, "msgCode", server.smsCode(phone), "nickname", "工友" + phone.substring(7),
                "industry", "房屋建筑", "job", "施工员", "password", "pw123456");
        User user = GsonUtil.parserJsonToBean(json, User.class);
        app().login(user);
        return user;
    }

    /** Reloads the logged-in user (folders, teams, defaults) as the app's user/detail call does. */
    static User refreshUser() throws Exception {
        User user = GsonUtil.parserJsonToBean(post("user/detail"), User.class);
        app().setUser(user);
        return user;
    }

    static long createFold(String name) throws Exception {
        return GsonUtil.parserJsonToBean(post("userflod/insert", "foldName", name),
                com.zalvolio.gongpaipai.model.fold.Fold.class).getId();
    }

    static long createTeam(String name) throws Exception {
        Result r = new Result();
        HttpClient.getInstance(app()).post(API + "team/insert", app().getUserToken(),
                new com.zalvolio.gongpaipai.model.group.CreateProjectGroup(name), r);
        return GsonUtil.parserJsonToBean(await(r), com.zalvolio.gongpaipai.model.group.ProjectGroup.class).getId();
    }

    /** A small JPEG of one colour, on disk. */
    static String jpeg(int color) throws Exception {
        File f = File.createTempFile("shot", ".jpg");
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /** Uploads a picture into a folder ("userFoldId") or a team ("teamId") the way the upload queue does. */
    static GalleryItem upload(String scopeKey, long scopeId, double lat, double lng) throws Exception {
        Map<String, String> params = map(scopeKey, String.valueOf(scopeId), "lat", String.valueOf(lat),
                "lng", String.valueOf(lng), "type", "image");
        Result r = new Result();
        HttpClient.getInstance(app()).uploadImage("http://api.upload.example/client/userFile/upload", app().getUserToken(),
                params, new String[]{jpeg(Color.rgb(200, 60, 40))}, r);
        return GsonUtil.parserJsonToBeans(await(r), GalleryItem.class).get(0);
    }

    /** Uploads a video (bytes given) into a folder or team as the upload queue does. */
    static GalleryItem uploadVideo(String scopeKey, long scopeId, byte[] bytes) throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        java.nio.file.Files.write(f.toPath(), bytes);
        Map<String, String> params = map(scopeKey, String.valueOf(scopeId), "lat", "30.2", "lng", "120.1", "type", "video");
        Result r = new Result();
        HttpClient.getInstance(app()).uploadVideo("http://api.upload.example/client/userFile/upload", app().getUserToken(),
                params, f.getPath(), r);
        return GsonUtil.parserJsonToBeans(await(r), GalleryItem.class).get(0);
    }

    /** Fires the map engine's "map loaded" and waits for the markers the screen's cluster overlay adds. */
    @SuppressWarnings("unchecked")
    static List<com.amap.api.maps.model.Marker> loadMap(Object screen, final int markers) throws Exception {
        com.amap.api.maps.AMap map = (com.amap.api.maps.AMap) field(screen, "aMap");
        for (com.amap.api.maps.AMap.OnMapLoadedListener l : mapListeners(map, com.amap.api.maps.AMap.OnMapLoadedListener.class)) {
            l.onMapLoaded();
        }
        waitFor(() -> field(screen, "clusterOverlay") != null
                && ((List<?>) field(field(screen, "clusterOverlay"), "mAddMarkers")).size() >= markers);
        return (List<com.amap.api.maps.model.Marker>) field(field(screen, "clusterOverlay"), "mAddMarkers");
    }

    /** Taps a marker as the map engine reports a tap. */
    static void tapMarker(Object screen, com.amap.api.maps.model.Marker marker) throws Exception {
        com.amap.api.maps.AMap map = (com.amap.api.maps.AMap) field(screen, "aMap");
        for (com.amap.api.maps.AMap.OnMarkerClickListener l : mapListeners(map, com.amap.api.maps.AMap.OnMarkerClickListener.class)) {
            l.onMarkerClick(marker);
        }
        idle(100);
    }

    /** The marker whose cluster holds count items. */
    static com.amap.api.maps.model.Marker clusterOf(List<com.amap.api.maps.model.Marker> markers, int count) {
        for (com.amap.api.maps.model.Marker m : markers) {
            if (((com.zalvolio.gongpaipai.widget.Cluster.Cluster) m.getObject()).getClusterCount() == count) return m;
        }
        return null;
    }

    /** What the server lists in a folder ("userFoldId") or a team ("teamId"). */
    static List<GalleryItem> files(String scopeKey, long scopeId) throws Exception {
        String other = scopeKey.equals("teamId") ? "userFoldId" : "teamId";
        return GsonUtil.parserJsonToBean(get("userFile/pageFile", "page", "0", "size", "1000", scopeKey,
                String.valueOf(scopeId), other, ""), GalleryData.class).getContent();
    }

    static void setDefaultFold(long foldId) throws Exception {
        post("user/update", "defaultFoldId", String.valueOf(foldId));
        refreshUser();
    }

    /**
     * The listeners of a type that the map engine keeps for a map (AMap keeps them inside its engine, which
     * draws and reports nothing here): the test fires them where the engine would.
     */
    static <T> List<T> mapListeners(Object map, Class<T> type) throws Exception {
        List<T> found = new java.util.ArrayList<>();
        java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.ArrayDeque<Object[]> queue = new java.util.ArrayDeque<>();
        queue.add(new Object[]{map, 0});
        while (!queue.isEmpty()) {
            Object[] e = queue.poll();
            Object o = e[0];
            int depth = (Integer) e[1];
            if (o == null || !seen.add(o)) continue;
            if (type.isInstance(o) && !found.contains(o)) found.add(type.cast(o));
            if (depth > 7) continue;
            if (o instanceof java.util.Map) o = ((java.util.Map<?, ?>) o).values();
            if (o instanceof java.util.Collection) {
                for (Object x : ((java.util.Collection<?>) o).toArray()) queue.add(new Object[]{x, depth + 1});
                continue;
            }
            if (o instanceof Object[]) {
                for (Object x : (Object[]) o) queue.add(new Object[]{x, depth + 1});
                continue;
            }
            String n = o.getClass().getName();
            if (n.startsWith("java") || n.startsWith("android") || n.startsWith("com.zalvolio")) continue;
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    try {
                        f.setAccessible(true);
                        queue.add(new Object[]{f.get(o), depth + 1});
                    } catch (RuntimeException ignored) {
                        // a field the module system keeps closed
                    }
                }
            }
        }
        return found;
    }

    /** A field the screen keeps (e.g. its map), read where the view tree does not show it. */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The next activity the screen started (the permission request of the camera screen skipped). */
    static android.content.Intent next(android.app.Activity a) {
        android.content.Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i;
    }

    /** The camera screen, with the permission request answered (denied: no camera or location engine here). */
    static com.zalvolio.gongpaipai.activity.MainActivity main() throws Exception {
        com.zalvolio.gongpaipai.activity.MainActivity main =
                org.robolectric.Robolectric.buildActivity(com.zalvolio.gongpaipai.activity.MainActivity.class).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest pr = shadowOf(main).getLastRequestedPermission();
        int[] denied = new int[pr.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, denied);
        idle(200);
        return main;
    }

    static <A extends android.app.Activity> A start(Class<A> cls, android.content.Intent intent) throws Exception {
        A a = org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
        idle(100);
        return a;
    }

    static android.view.View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Lays out a list or grid so its rows are bound, and returns row i. */
    static android.view.View row(android.view.ViewGroup list, int i) throws Exception {
        android.view.View root = list.getRootView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        idle(40);
        if (list instanceof android.support.v7.widget.RecyclerView) {
            return ((android.support.v7.widget.RecyclerView) list).findViewHolderForAdapterPosition(i).itemView;
        }
        android.widget.AdapterView<?> a = (android.widget.AdapterView<?>) list;
        return a.getChildAt(i - a.getFirstVisiblePosition());
    }

    /** The shown TextView with this text under root, or null. */
    static android.widget.TextView text(android.view.View root, String text) {
        if (root.getVisibility() != android.view.View.VISIBLE) return null;
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.TextView t = text(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The tile (grid_folder_item) titled name in a grid: its picture takes the tap. */
    static android.view.View tile(android.view.ViewGroup grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.view.View v = grid.getChildAt(i);
            if (name.equals(((android.widget.TextView) v.findViewById(com.zalvolio.gongpaipai.R.id.item_title)).getText().toString())) {
                return v.findViewById(com.zalvolio.gongpaipai.R.id.item_img);
            }
        }
        return null;
    }

    /**
     * A pull down (refresh) or up (load more) on a SmartRefreshLayout: the gesture reaches the listeners the
     * screen gave it (its autoRefresh() starts no load here: the served kernel has no header to animate).
     */
    static void pull(android.view.View layout, boolean down) throws Exception {
        com.scwang.smart.refresh.layout.SmartRefreshLayout l = (com.scwang.smart.refresh.layout.SmartRefreshLayout) layout;
        if (down) {
            ((com.scwang.smart.refresh.layout.listener.OnRefreshListener) field(l, "mRefreshListener")).onRefresh(l);
        } else {
            ((com.scwang.smart.refresh.layout.listener.OnLoadMoreListener) field(l, "mLoadMoreListener")).onLoadMore(l);
        }
    }
}
