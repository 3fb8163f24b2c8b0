/*
 * Runs Robolectric tests of the cloud album screens against the stub server held by ServerRule,
 * each starting from the state that setUp builds: a logged-in user whose default folder holds
 * three uploads. A test opens an activity through CloudFlow's start, follows the intent it fires
 * with next, and uses waitFor to wait for the asynchronous server answers. It then checks the
 * views and also the server's own state through foldNames and files, so a change that only updates
 * the screen still fails. ScriptsShadow records the JavaScript run in web views and is installed
 * only for h6.
 */
package com.zalvolio.gongpaipai.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.activity.CloudFoldersActivity;
import com.zalvolio.gongpaipai.activity.CloudGalleryActivity;
import com.zalvolio.gongpaipai.activity.GalleryActivity;
import com.zalvolio.gongpaipai.activity.GalleryFrgmentActivity;
import com.zalvolio.gongpaipai.activity.ImagePagerNetActivity;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.NetVideoPlayerActivity;
import com.zalvolio.gongpaipai.activity.TaskActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumGalleryActivity;
import com.zalvolio.gongpaipai.activity.group.GroupFileActivity;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.fold.FoldData;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.MD5Util;
import com.zalvolio.gongpaipai.widget.Cluster.Cluster;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.loggedIn;
import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static com.zalvolio.gongpaipai.cloud.CloudFlow.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H1–H10: the cloud albums, driven from the camera screen (or a manifest entry) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CloudAlbumTest {

    /**
     * JUnit applies this rule around each test; its server is what loggedIn signs in to and what
     * every request here reaches.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * The id of the folder created in setUp. Tests compare it with the Fold carried by intents and
     * results, and use it to query that folder's files.
     */
    private long fold;
    /**
     * Kept so tests can match URLs and ids. In the map pager h4 expects the order far, near2,
     * near1, the reverse of upload order.
     */
    private GalleryItem near1, near2, far;

    /** A user with a default folder "一号楼" holding two pictures taken 100 m apart and one 150 km away. */
    @Before
    public void setUp() throws Exception {
        // Must come first: the folder and the uploads below are created for this logged-in user.
        loggedIn(serverRule.server);
        fold = createFold("一号楼");
        // Worked number: near2 is 0.0009° of latitude north of near1, about 0.0009 × 111 km ≈ 100
        // m. far is 1.3° north and 0.9° east.
        near1 = upload("userFoldId", fold, 30.2000, 120.1000);
        // Being this close, near1 and near2 end up in one map cluster while far gets its own,
        // which is why h4 expects exactly two markers, of sizes 2 and 1.
        near2 = upload("userFoldId", fold, 30.2009, 120.1000);
        far = upload("userFoldId", fold, 31.5000, 121.0000);
        // Making the folder the default is what lets the main thumbnail (h1) and page 0 of the
        // album home (h8) show 一号楼 and its points.
        setDefaultFold(fold);
    }

    /**
     * Reads the folder names straight from the server, in the order it returns them, so h3 can
     * check creation, renaming and the new sort order apart from the UI.
     */
    private static List<String> foldNames() throws Exception {
        List<String> names = new ArrayList<>();
        // Asks for page 0 with size 100, so the names only cover the first 100 folders, far more
        // than any test creates.
        for (Fold f : GsonUtil.parserJsonToBean(post("userflod/pageVoByUid", "page", "0", "size", "100"), FoldData.class).getContent()) {
            names.add(f.getFoldName());
        }
        return names;
    }

    @Test
    public void h1_thumbnailOpensDefaultCloudGalleryWithFoldersTab() throws Exception {
        // H1
        MainActivity main = main();
        // Tapping the main thumbnail must open GalleryFrgmentActivity, showing the default folder.
        main.findViewById(R.id.main_thumbnail_img).performClick();
        Intent intent = next(main);
        assertEquals(GalleryFrgmentActivity.class.getName(), intent.getComponent().getClassName());
        GalleryFrgmentActivity gallery = start(GalleryFrgmentActivity.class, intent);
        View root = gallery.getWindow().getDecorView();
        assertNotNull(text(root, "一号楼"));
        assertNotNull(text(root, gallery.getString(R.string.web_gallery)));
        ShadowWebView web = shadowOf((WebView) root.findViewById(R.id.web_view));
        // The web-gallery tab loads the page bundled in the app's assets.
        assertEquals("file:///android_asset/dist/index.html", web.getLastLoadedUrl());

        // Switches to the grid; its adapter is filled asynchronously, so the test waits until it
        // holds the three setUp uploads.
        gallery.findViewById(R.id.text_grid).performClick();
        final RecyclerView list = (RecyclerView) root.findViewById(R.id.gallery_pic_recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        upload("userFoldId", fold, 30.2, 120.1);                    // uploaded since: a pull down shows it
        // Passing true simulates a pull-down refresh; only this reload makes the fourth upload
        // show up.
        pull(root.findViewById(R.id.gallery_pic_refreshLayout), true);
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        // Page 1 of the view pager is the cloud-folders tab; idle gives it time to build its tiles
        // before the lookup.
        gallery.viewPager.setCurrentItem(1);
        idle(200);
        assertNotNull(tile((ViewGroup) root.findViewById(R.id.owner_folders), "一号楼"));
    }

    @Test
    public void h2_headerButtonsOpenCloudAlbumHomeWithItsMenu() throws Exception {
        // H2
        MainActivity main = main();
        main.findViewById(R.id.user_info_foldImgBtn).performClick();
        Intent intent = next(main);
        // The folder button sends type "fold"; the project-group button below sends "group" to the
        // same activity.
        assertEquals("fold", intent.getStringExtra("type"));
        CloudAlbumActivity album = start(CloudAlbumActivity.class, intent);
        View root = album.getWindow().getDecorView();
        assertNotNull(text(root, "一号楼"));
        assertNotNull(text(root, "文件夹"));
        // On page 0 the more button is hidden. It appears only after switching to page 1, and
        // there its popup shows the fold menu, not the group menu.
        assertEquals(View.GONE, album.findViewById(R.id.more_img).getVisibility());
        album.viewPager.setCurrentItem(1);
        idle(100);
        album.findViewById(R.id.more_img).performClick();
        assertEquals(View.VISIBLE, popup().findViewById(R.id.fold_more_layout).getVisibility());
        assertEquals(View.GONE, popup().findViewById(R.id.group_more_layout).getVisibility());

        // The same MainActivity instance is reused, so next(main) returns the intent from this
        // second click.
        main.findViewById(R.id.user_info_project_groupImgBtn).performClick();
        intent = next(main);
        assertEquals("group", intent.getStringExtra("type"));
        CloudAlbumActivity groups = start(CloudAlbumActivity.class, intent);
        assertNotNull(text(groups.getWindow().getDecorView(), "项目组"));
        groups.findViewById(R.id.more_img).performClick();
        // For type "group" the more button works at once, with no page switch, and shows the group
        // menu.
        assertEquals(View.VISIBLE, popup().findViewById(R.id.group_more_layout).getVisibility());
    }

    @Test
    public void h3_foldersCreateRenameSortDelete() throws Exception {
        // H3
        CloudAlbumActivity album = start(CloudAlbumActivity.class, new Intent().putExtra("type", "fold"));
        // The more menu is only usable on page 1, as h2 shows, so every menu action below starts
        // from here.
        album.viewPager.setCurrentItem(1);
        idle(100);
        album.findViewById(R.id.more_img).performClick();
        popup().findViewById(R.id.cloud_list_menu_create_txt2).performClick();
        // dialog() picks up the dialog shown last, here the name prompt opened by the create
        // entry.
        AlertDialog create = (AlertDialog) dialog();
        ((EditText) create.findViewById(R.id.project_group_name_dialog_edt)).setText("二号楼");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ListView list = (ListView) album.findViewById(R.id.project_group_list_listView);
        // Two rows in the list mean the screen has reloaded. The server is then checked too:
        // folders are listed in creation order.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(asList("一号楼", "二号楼"), foldNames());

        // rename the second row
        row(list, 1).findViewById(R.id.more_fold_img).performClick();
        popup().findViewById(R.id.fold_menu_edit_txt).performClick();
        AlertDialog edit = (AlertDialog) dialog();
        ((EditText) edit.findViewById(R.id.project_group_name_dialog_edt)).setText("二号楼东");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait goes against the server, not the list, because the rename's reply can arrive
        // after the click returns.
        waitFor(() -> foldNames().contains("二号楼东"));
        assertEquals(asList("一号楼", "二号楼东"), foldNames());

        // drag the first folder onto the second in the sort dialog
        album.findViewById(R.id.more_img).performClick();
        popup().findViewById(R.id.cloud_list_menu_sort_txt).performClick();
        Dialog sort = dialog();
        GridView grid = (GridView) sort.findViewById(R.id.widget_drag_sort_grid);
        // Called before the grid's children are read; its result is not used.
        row(grid, 1);
        // A long-press on the first tile starts the drag that the touch events below carry out.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View target = grid.getChildAt(1);
        // Worked example: a tile with left 100 and width 80 gives x = 140, the centre where the
        // drop lands.
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // MOVE then UP at the second tile's centre drops the first folder onto it. Both events
        // reuse one timestamp.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The done button sends the new order; the wait below holds until the server lists 二号楼东
        // first.
        sort.findViewById(R.id.widget_drag_sort_done_txt).performClick();
        waitFor(() -> foldNames().get(0).equals("二号楼东"));
        assertEquals(asList("二号楼东", "一号楼"), foldNames());

        // delete 二号楼东 (now the first row)
        waitFor(() -> list.getAdapter().getCount() == 2 && "二号楼东".equals(((Fold) list.getAdapter().getItem(0)).getFoldName()));
        // Safe to address row 0 by position only because the wait above confirmed it now shows
        // 二号楼东.
        row(list, 0).findViewById(R.id.more_fold_img).performClick();
        popup().findViewById(R.id.fold_menu_delete_txt).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete dialog must leave only the setUp folder on the server.
        waitFor(() -> foldNames().size() == 1);
        assertEquals(asList("一号楼"), foldNames());
    }

    /**
     * Shared by h4 and h5. It opens the album home as type "fold", goes to the folder list on page
     * 1, taps the first row, checks that the intent carries the setUp folder, and starts the
     * folder's gallery.
     */
    private CloudAlbumGalleryActivity openFoldGallery() throws Exception {
        CloudAlbumActivity album = start(CloudAlbumActivity.class, new Intent().putExtra("type", "fold"));
        album.viewPager.setCurrentItem(1);
        idle(100);
        ListView folds = (ListView) album.findViewById(R.id.project_group_list_listView);
        // The folder list is filled from the server, so rows exist only once the adapter is set.
        waitFor(() -> folds.getAdapter() != null);
        row(folds, 0).findViewById(R.id.fold_item_name_img).performClick();
        Intent intent = next(album);
        // If row 0 were another folder, for example 二号楼 created in h5, this check would fail
        // before the gallery starts.
        assertEquals(fold, ((Fold) intent.getSerializableExtra("fold")).getId());
        return start(CloudAlbumGalleryActivity.class, intent);
    }

    /**
     * Maps items to their file URLs in the order given, to compare with the pager's URL list.
     */
    private static String[] urls(GalleryItem... items) {
        String[] urls = new String[items.length];
        for (int i = 0; i < items.length; i++) urls[i] = items[i].getFileUrl();
        return urls;
    }

    @Test
    public void h4_foldFilesOnMapAndAsList() throws Exception {
        // H4
        CloudAlbumGalleryActivity gallery = openFoldGallery();
        assertEquals("一号楼", ((TextView) gallery.findViewById(R.id.fold_title_txt)).getText().toString());
        // The first fragment is the folder's map screen, which loadMap and tapMarker act on.
        Object screen = gallery.getSupportFragmentManager().getFragments().get(0);
        List<Marker> markers = loadMap(screen, 2);
        assertEquals(2, markers.size());
        // clusterOf finds the marker with the given number of points; the 2-point one holds near1
        // and near2.
        Marker pair = clusterOf(markers, 2);
        assertNotNull(pair);
        assertNotNull(clusterOf(markers, 1));

        // a marker tap opens the full-screen pager over all the folder's points, at the tapped one
        tapMarker(screen, pair);
        Intent pager = next(gallery);
        assertEquals(ImagePagerNetActivity.class.getName(), pager.getComponent().getClassName());
        // The pager gets every point of the folder, not only the tapped cluster's, in this order.
        List<String> all = asList(urls(far, near2, near1));
        assertEquals(all, asList(pager.getStringArrayExtra("net_image_url_list")));
        GalleryItem first = ((Cluster) pair.getObject()).getClusterItems().get(0);
        // The start position is the index of the cluster's first item in that list. For example,
        // if it is near2, the expected position is 1.
        assertEquals(all.indexOf(first.getFileUrl()), pager.getIntExtra("net_image_position", -1));

        // The list view shows the same three files. row(list, 2) checks that the last row can be
        // built.
        gallery.findViewById(R.id.text_grid).performClick();
        RecyclerView list = (RecyclerView) gallery.findViewById(R.id.gallery_pic_recyclerView);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_pic_refreshLayout).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(row(list, 2));
        upload("userFoldId", fold, 30.2, 120.1);                    // uploaded since: a pull down shows it
        pull(gallery.findViewById(R.id.gallery_pic_refreshLayout), true);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void h5_copyMoveDeleteCloudFiles() throws Exception {
        // H5
        long fold2 = createFold("二号楼");
        long team = createTeam("项目A");
        refreshUser();
        CloudAlbumGalleryActivity gallery = openFoldGallery();
        gallery.findViewById(R.id.text_grid).performClick();
        RecyclerView list = (RecyclerView) gallery.findViewById(R.id.gallery_pic_recyclerView);
        waitFor(() -> list.getAdapter() != null);

        row(list, 0).findViewById(R.id.more_img).performClick();                  // far: copy to 二号楼
        popup().findViewById(R.id.menu_copy_txt).performClick();
        tile((ViewGroup) dialog().findViewById(R.id.owner_folders), "二号楼").performClick();
        // Copying adds the file to 二号楼 and keeps all three in the source folder.
        waitFor(() -> files("userFoldId", fold2).size() == 1);
        assertEquals(1, files("userFoldId", fold2).size());
        assertEquals(3, files("userFoldId", fold).size());

        row(list, 0).findViewById(R.id.more_img).performClick();                  // far: move to 项目A
        popup().findViewById(R.id.menu_move_txt).performClick();
        tile((ViewGroup) dialog().findViewById(R.id.project_folders), "项目A").performClick();
        // Moving puts far into the team and removes it from the folder. The open list also drops
        // to two without a refresh.
        waitFor(() -> files("teamId", team).size() == 1);
        assertEquals(far.getId(), files("teamId", team).get(0).getId());
        assertEquals(2, files("userFoldId", fold).size());
        assertEquals(2, list.getAdapter().getItemCount());

        // Deleting from the row menu is awaited on the server with no confirm step, leaving only
        // near1.
        row(list, 0).findViewById(R.id.more_img).performClick();                  // near2: delete
        popup().findViewById(R.id.menu_delete_txt).performClick();
        waitFor(() -> files("userFoldId", fold).size() == 1);
        assertEquals(near1.getId(), files("userFoldId", fold).get(0).getId());

        // A long-press selects near1 so the bottom delete action removes it. After the folder is
        // empty, the layout checked below is hidden.
        row(list, 0).findViewById(R.id.image_layout).performLongClick();           // near1: select, delete
        gallery.findViewById(R.id.gallery_delete_txt).performClick();
        waitFor(() -> files("userFoldId", fold).isEmpty());
        assertTrue(files("userFoldId", fold).isEmpty());
        assertEquals(View.GONE, gallery.findViewById(R.id.layout).getVisibility());
    }

    @Test
    public void h8_pagerDownloadsAndSharesTheShownFile() throws Exception {
        // H8: from the default folder's map (page 0 of the cloud album home), a marker opens the pager
        CloudAlbumActivity album = start(CloudAlbumActivity.class, new Intent().putExtra("type", "fold"));
        // Page 0 of the album home is the default folder's map; the single-point cluster is far.
        Object screen = album.getSupportFragmentManager().getFragments().get(0);
        tapMarker(screen, clusterOf(loadMap(screen, 2), 1));
        ImagePagerNetActivity pager = start(ImagePagerNetActivity.class, next(album));
        // "1 / 3" means far is the first of three, which matches the pager order far, near2, near1
        // seen in h4.
        assertEquals("1 / 3", ((TextView) pager.findViewById(R.id.image_pager_net_indicator_txt)).getText().toString());

        pager.findViewById(R.id.image_pager_net_download_imgBtn).performClick();
        // The saved name is the MD5 of the file URL plus ".jpg", placed under 个人/一号楼 for the
        // personal folder.
        final File file = new File(app().getDownloadFolderPath() + "/个人/一号楼/"
                + MD5Util.getMD5String(far.getFileUrl()) + ".jpg");
        waitFor(file::exists);
        // Checks the download wrote bytes, not just created the file.
        assertTrue(file.length() > 0);

        View share = pager.findViewById(R.id.image_pager_net_share_lv);
        pager.findViewById(R.id.image_pager_net_share_imgBtn).performClick();
        // The share panel opens for the shown page and must close when the pager moves to another
        // file.
        assertEquals(View.VISIBLE, share.getVisibility());
        ((ViewPager) pager.findViewById(R.id.image_pager_net_viewpager)).setCurrentItem(1);
        assertEquals(View.GONE, share.getVisibility());                     // not the previous page's file

        // a video is downloaded as it is, with DownloadUtil
        byte[] clip = "not much of a video".getBytes("UTF-8");
        // The video's content is known, so the saved copy can be compared byte for byte.
        GalleryItem video = uploadVideo("userFoldId", fold, clip);
        // Unlike h6's pager intent, this one carries no "fold" extra, and the expected path below
        // is under 项目组 rather than 个人.
        ImagePagerNetActivity videoPager = start(ImagePagerNetActivity.class, new Intent()
                .putExtra("net_image_url_list", new String[]{video.getFileUrl()}).putExtra("project_group_name", "一号楼"));
        videoPager.findViewById(R.id.image_pager_net_download_imgBtn).performClick();
        final File saved = new File(app().getDownloadFolderPath() + "/项目组/一号楼/"
                + MD5Util.getMD5String(video.getFileUrl()) + ".mp4");
        // Waiting on the full length rather than on existence avoids reading a file that is still
        // being written.
        waitFor(() -> saved.length() == clip.length);
        assertTrue(Arrays.equals(clip, Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void h9_pagerPlaysARemoteVideo() throws Exception {
        // H9
        GalleryItem video = uploadVideo("userFoldId", fold, new byte[]{1, 2, 3});
        // Position 1 opens the pager on the video rather than the picture.
        ImagePagerNetActivity pager = start(ImagePagerNetActivity.class, new Intent()
                .putExtra("net_image_url_list", new String[]{near1.getFileUrl(), video.getFileUrl()}).putExtra("net_image_position", 1));
        idle(500);
        View page = null;
        // The pager can hold fragments for several pages, so the video's page is found by its URL
        // argument.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (video.getFileUrl().equals(f.getArguments().getString("net_image_url"))) page = f.getView();
        }
        // The lambda below needs an effectively final copy of the found page.
        final View videoPage = page;
        View play = page.findViewById(R.id.image_detail_net_play_imgBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        // The play button is tapped only after the page's progress bar is hidden.
        waitFor(() -> videoPage.findViewById(R.id.image_detail_net_progressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, page.findViewById(R.id.image_detail_net_progressBar).getVisibility());
        play.performClick();
        Intent intent = next(pager);
        assertEquals(video.getFileUrl(), intent.getStringExtra("video_path"));
        // Tapping play both starts the player with the URL and finishes the pager.
        assertTrue(pager.isFinishing());
        NetVideoPlayerActivity player = start(NetVideoPlayerActivity.class, intent);
        // The stub player shows "播放中：" followed by the URL it was given.
        assertNotNull(text(player.getWindow().getDecorView(), "播放中：" + video.getFileUrl()));
    }

    /** Records every script the screens run in their web views (the page's side of the JS bridge). */
    @Implements(WebView.class)
    public static class ScriptsShadow extends ShadowWebView {
        /**
         * Static and shared by every test that installs the shadow, so h6 clears it before sending
         * bridge messages.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        /**
         * Records the script, then defers to ShadowWebView so its usual behaviour still runs.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // JSON text may write slashes as \/. Undoing that lets the checks find plain file URLs
            // with contains.
            SCRIPTS.add(script.replace("\\/", "/"));
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Returns the last recorded script starting with the prefix, or null if none does. The last is
     * the one a repeated call left behind.
     */
    private static String script(String prefix) {
        String found = null;
        for (String s : ScriptsShadow.SCRIPTS) if (s.startsWith(prefix)) found = s;
        return found;
    }

    /**
     * Opens the gallery with an empty intent, switches to the cloud-folders page and idles so its
     * tiles are built before use.
     */
    private GalleryFrgmentActivity cloudFoldersTab() throws Exception {
        GalleryFrgmentActivity gallery = start(GalleryFrgmentActivity.class, new Intent());
        gallery.viewPager.setCurrentItem(1);
        idle(300);
        return gallery;
    }

    @Test
    @Config(shadows = ScriptsShadow.class)
    public void h6_webMapGalleryThroughTheJsBridge() throws Exception {
        // H6: the cloud-folders tab opens one folder's web-map gallery
        GalleryFrgmentActivity gallery = cloudFoldersTab();
        // Tapping a folder tile on the cloud-folders tab opens CloudGalleryActivity for that
        // folder.
        tile((ViewGroup) gallery.findViewById(R.id.owner_folders), "一号楼").performClick();
        Intent intent = next(gallery);
        assertEquals(CloudGalleryActivity.class.getName(), intent.getComponent().getClassName());
        CloudGalleryActivity web = start(CloudGalleryActivity.class, intent);
        assertEquals("一号楼", ((TextView) web.findViewById(R.id.activity_title)).getText().toString());
        BridgeWebView view = (BridgeWebView) web.findViewById(R.id.web_view);
        // Takes the native object the bridge registers under NATIVE_NAME, so the test can send
        // messages as the web page would.
        BridgeWebView.NativeBridge page = (BridgeWebView.NativeBridge) shadowOf(view).getJavascriptInterface(BridgeWebView.NATIVE_NAME);

        // Cleared so script() sees only what answers the messages below.
        ScriptsShadow.SCRIPTS.clear();
        page.send("bridgeReady", "", "cb1");                       // the page is ready: it gets the points
        // The callback for "cb1" marks the end of the answer. By then the data and centre calls
        // have been recorded.
        waitFor(() -> script("window.WebViewJavascriptBridge._callback(\"cb1\"") != null);
        String data = script("window.WebViewJavascriptBridge._handle(\"setMapData\"");
        for (GalleryItem item : new GalleryItem[]{near1, near2, far}) assertTrue(data.contains(item.getFileUrl()));
        assertNotNull(script("window.WebViewJavascriptBridge._handle(\"setMapCenter\""));
        // The reply to bridgeReady carries "ok".
        assertTrue(script("window.WebViewJavascriptBridge._callback").contains("\"ok\""));

        // The tapped point is sent as near2's JSON with no callback id; the activity answers by
        // starting the pager.
        page.send("showFile", GsonUtil.objToJson(near2), "");        // a point tapped on the page
        idle(100);
        Intent pager = next(web);
        assertEquals(ImagePagerNetActivity.class.getName(), pager.getComponent().getClassName());
        // The pager opens on near2 among all three of the folder's files.
        assertEquals(near2.getFileUrl(), pager.getStringArrayExtra("net_image_url_list")[pager.getIntExtra("net_image_position", -1)]);
        assertEquals(3, pager.getStringArrayExtra("net_image_url_list").length);
        assertEquals("一号楼", pager.getStringExtra("project_group_name"));
        assertEquals(fold, ((Fold) pager.getSerializableExtra("fold")).getId());      // downloads go to 个人/一号楼
    }

    /**
     * Covers the overview tab: the history section, the folder and team tiles, the local entries,
     * and the picker's results.
     */
    @Test
    public void h7_cloudFolderOverviewAndPicker() throws Exception {
        // H7
        long team = createTeam("项目A");
        // This second team is then marked as history for the user, so it must show under the
        // history folders rather than the current ones.
        long old = createTeam("旧项目");
        get("teamMember/updateIsHistory", "userId", String.valueOf(app().getUser_2().getId()), "teamId", String.valueOf(old), "isHistory", "1");
        createFold("二号楼");
        refreshUser();
        GalleryFrgmentActivity gallery = cloudFoldersTab();
        // The history section fills asynchronously; one tile is expected, 旧项目.
        waitFor(() -> ((ViewGroup) gallery.findViewById(R.id.his_project_folders)).getChildCount() == 1);
        assertNotNull(tile((ViewGroup) gallery.findViewById(R.id.his_project_folders), "旧项目"));
        ViewGroup folds = (ViewGroup) gallery.findViewById(R.id.owner_folders);
        assertEquals(2, folds.getChildCount());
        // The second folder tile's lock image is hidden.
        assertEquals(View.GONE, folds.getChildAt(1).findViewById(R.id.lock_img).getVisibility());
        // A team tile opens the team's gallery with type "team" and the ProjectGroup as "item".
        tile((ViewGroup) gallery.findViewById(R.id.project_folders), "项目A").performClick();
        Intent teamGallery = next(gallery);
        assertEquals("team", teamGallery.getStringExtra("type"));
        assertEquals(team, ((ProjectGroup) teamGallery.getSerializableExtra("item")).getId());
        ViewGroup local = (ViewGroup) gallery.findViewById(R.id.local_folders);
        tile(local, "本地相册").performClick();
        assertEquals(GalleryActivity.class.getName(), next(gallery).getComponent().getClassName());
        tile(local, "任务队列").performClick();
        assertEquals(TaskActivity.class.getName(), next(gallery).getComponent().getClassName());

        // the picker, from its manifest entry, hands back the chosen folder or team
        CloudFoldersActivity picker = start(CloudFoldersActivity.class, new Intent());
        // The picker sets RESULT_OK with the id as a string and a type, telling a team from a
        // folder.
        tile((ViewGroup) picker.findViewById(R.id.project_folders), "项目A").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(String.valueOf(team), shadowOf(picker).getResultIntent().getStringExtra("id"));
        assertEquals("team", shadowOf(picker).getResultIntent().getStringExtra("type"));
        // A fresh picker is used for the folder case, since the first one has already set its
        // result.
        picker = start(CloudFoldersActivity.class, new Intent());
        tile((ViewGroup) picker.findViewById(R.id.owner_folders), "一号楼").performClick();
        assertEquals(String.valueOf(fold), shadowOf(picker).getResultIntent().getStringExtra("id"));
        assertEquals("fold", shadowOf(picker).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void h10_groupFilesBrowserByTabs() throws Exception {
        // H10: from its manifest entry (nothing in the code starts it)
        long teamA = createTeam("项目A");
        // 项目B has no files; its tab only shows that every team gets a tab.
        createTeam("项目B");
        GalleryItem a1 = upload("teamId", teamA, 30.2, 120.1);
        GalleryItem a2 = upload("teamId", teamA, 30.3, 120.2);
        GroupFileActivity files = start(GroupFileActivity.class, new Intent());
        // The tabs come from the server; the wait holds until 项目B's is drawn.
        waitFor(() -> text(files.getWindow().getDecorView(), "项目B") != null);
        assertNotNull(text(files.findViewById(R.id.tab_layout), "项目A"));
        assertEquals(0, ((ViewPager) files.findViewById(R.id.file_viewpager)).getCurrentItem());
        View page = null;
        // The page fragment for 项目A is found through its "group" argument, not by position.
        for (Fragment f : files.getSupportFragmentManager().getFragments()) {
            if (((ProjectGroup) f.getArguments().getSerializable("group")).getId() == teamA) page = f.getView();
        }
        final RecyclerView grid = (RecyclerView) page.findViewById(R.id.group_pic_recyclerView);
        idle(1000);                                                      // the first page loads on opening
        // The first tab loads its files on opening; two are expected, a1 and a2.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        assertEquals(2, grid.getAdapter().getItemCount());

        // Row 1 is a1, so row 0 is the later upload a2. The pager opens on a1 and carries the team
        // as "projectGroup".
        row(grid, 1).performClick();
        Intent pager = next(files);
        assertEquals(a1.getFileUrl(), pager.getStringArrayExtra("net_image_url_list")[pager.getIntExtra("net_image_position", -1)]);
        assertEquals(teamA, ((ProjectGroup) pager.getSerializableExtra("projectGroup")).getId());

        row(grid, 0).performLongClick();                                 // the creator deletes a2
        AlertDialog menu = (AlertDialog) dialog();
        // Item 0 of the long-press menu is the delete action used here.
        menu.getListView().performItemClick(null, 0, 0);
        waitFor(() -> files("teamId", teamA).size() == 1);
        assertEquals(a1.getId(), files("teamId", teamA).get(0).getId());
        // The grid drops to one item, matching the server.
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
