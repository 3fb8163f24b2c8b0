/*
 * Each test logs in a fresh user on the per-test server, builds teams, folders and uploads through
 * CloudFlow's server calls, then reloads the app's user so the screens and the lookup helpers see
 * that data. It then opens a cloud-album screen and checks its lists, map markers, popups, dialogs
 * and toasts, and usually also what the server lists afterwards. The helpers team and fold read
 * the app's cached user, so they find new entries only after refreshUser has run.
 */
package com.zalvolio.gongpaipai.cloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.TestUsers;
import com.zalvolio.gongpaipai.activity.GalleryFrgmentActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumGalleryActivity;
import com.zalvolio.gongpaipai.activity.group.GroupFileActivity;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.model.group.InviteMember;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.ViewUtil;
import com.zalvolio.gongpaipai.widget.Cluster.Cluster;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.field;
import static com.zalvolio.gongpaipai.TestUsers.loggedIn;
import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static com.zalvolio.gongpaipai.cloud.CloudFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the cloud-album jobs rest on: paging, clustering by distance, copy/move targets, the default folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    /**
     * Each test gets its own server; loggedIn and the lock taken in the first test reach it
     * through serverRule.server.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Opens the album gallery with a folder or team under the extra named extra; start then idles
     * the looper for 100 ms.
     */
    private static CloudAlbumGalleryActivity gallery(String extra, java.io.Serializable item) throws Exception {
        return start(CloudAlbumGalleryActivity.class, new Intent().putExtra(extra, item));
    }

    /**
     * Scans the cached user's teams, which hold a new team only after refreshUser; returns null
     * when the id is absent.
     */
    private static ProjectGroup team(long id) {
        for (ProjectGroup g : app().getUser_2().getTeamVOList()) if (g.getId() == id) return g;
        return null;
    }

    /**
     * Scans the cached user's folders in the same way; null when the id is absent.
     */
    private static Fold fold(long id) {
        for (Fold f : app().getUser_2().getFolds()) if (f.getId() == id) return f;
        return null;
    }

    // H7, rule: the cloud folders left before their history answer comes take the answer quietly
    @Test
    public void cloudFoldersLeftBeforeTheirAnswer() throws Exception {
        loggedIn(serverRule.server);
        long old = createTeam("旧项目");
        get("teamMember/updateIsHistory", "userId", String.valueOf(app().getUser_2().getId()), "teamId", String.valueOf(old), "isHistory", "1");
        setDefaultFold(createFold("一号楼"));
        // While this block holds the lock, the screen is built, switched to page 1 and destroyed,
        // so the requests it sent stay pending until after destroy.
        synchronized (field(serverRule.server, "st")) {     // the server answers once the screen is gone
            ActivityController<GalleryFrgmentActivity> c = Robolectric.buildActivity(GalleryFrgmentActivity.class, new Intent()).setup();
            // Page 1 is selected so its requests are in flight when the screen is torn down.
            c.get().viewPager.setCurrentItem(1);
            idle(300);
            c.pause().stop().destroy();
        }
        // Lets the held answers reach the destroyed screen; the test passes if nothing throws
        // while they are handled.
        TestUsers.settle();
    }

    @Test
    public void pagesOfTwentyLoadEachFileOnce() throws Exception {
        loggedIn(serverRule.server);
        long team = createTeam("项目A");
        long fold = createFold("一号楼");
        // 25 files in each scope, so a first page of 20 leaves 5 for exactly one more page.
        for (int i = 0; i < 25; i++) {
            upload("teamId", team, 30.2, 120.1);
            upload("userFoldId", fold, 30.2, 120.1);
        }
        // Needed so fold(fold) below finds the new folder in the cached user.
        refreshUser();

        // group files browser: a pull up adds the next page once
        GroupFileActivity files = start(GroupFileActivity.class, new Intent());
        waitFor(() -> ((ViewPager) files.findViewById(R.id.file_viewpager)).getAdapter() != null);
        // The first fragment is the team-files page; its projectGroupPicList field is read again
        // after the pull.
        View page = files.getSupportFragmentManager().getFragments().get(0).getView();
        RecyclerView grid = (RecyclerView) page.findViewById(R.id.group_pic_recyclerView);
        idle(1000);                                                      // the first page loads on opening
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 20);
        assertEquals(20, grid.getAdapter().getItemCount());
        pull(page.findViewById(R.id.group_pic_refreshLayout), false);
        idle(1000);
        assertEquals(25, grid.getAdapter().getItemCount());
        // Collecting ids into a set catches a page loaded twice: 25 rows with 25 distinct ids
        // means each file appears once.
        Set<Long> shown = new HashSet<>();
        for (Object item : (List<?>) field(files.getSupportFragmentManager().getFragments().get(0), "projectGroupPicList")) {
            shown.add(((GalleryItem) item).getId());
        }
        assertEquals(25, shown.size());

        // a folder's list: 20, then the last 5, then nothing more
        CloudAlbumGalleryActivity gallery = gallery("fold", fold(fold));
        // Tapping text_grid shows the list checked below.
        gallery.findViewById(R.id.text_grid).performClick();
        RecyclerView list = (RecyclerView) gallery.findViewById(R.id.gallery_pic_recyclerView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(20, list.getAdapter().getItemCount());
        pull(gallery.findViewById(R.id.gallery_pic_refreshLayout), false);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals(25, list.getAdapter().getItemCount());
        // A third pull finds nothing past file 25, so the no_more toast appears and the count
        // stays at 25.
        pull(gallery.findViewById(R.id.gallery_pic_refreshLayout), false);
        waitFor(() -> gallery.getString(R.string.no_more).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, list.getAdapter().getItemCount());
    }

    @Test
    public void pointsCloserThanTheClusterRadiusShareAMarker() throws Exception {
        loggedIn(serverRule.server);
        long fold = createFold("一号楼");
        refreshUser();
        CloudAlbumGalleryActivity gallery = gallery("fold", fold(fold));
        Object screen = gallery.getSupportFragmentManager().getFragments().get(0);
        AMap map = (AMap) field(screen, "aMap");
        // the radius: 66 dp at the map's metres per pixel
        double radius = map.getScalePerPixel() * ViewUtil.dp2px(gallery, 66);
        // About 111195 m per degree of latitude, so moving north by k times degrees moves k radii;
        // with a 500 m radius, degrees is about 0.0045.
        double degrees = radius / 111195.0;
        GalleryItem base = upload("userFoldId", fold, 30.2, 120.1);
        // 0.4 radius north of base, so within the radius of base.
        GalleryItem half = upload("userFoldId", fold, 30.2 + 0.4 * degrees, 120.1);
        // 1.6 radii from base and 1.2 from half, so outside both and alone on its own marker.
        GalleryItem beyond = upload("userFoldId", fold, 30.2 + 1.6 * degrees, 120.1);
        // Two markers are expected: one cluster holding base and half, one holding only beyond.
        List<Marker> markers = loadMap(screen, 2);
        assertEquals(2, markers.size());
        List<GalleryItem> pair = ((Cluster) clusterOf(markers, 2).getObject()).getClusterItems();
        // The assertions also fix the order inside the cluster: half, uploaded later, comes before
        // base.
        assertEquals(half.getId(), pair.get(0).getId());
        assertEquals(base.getId(), pair.get(1).getId());
        assertEquals(beyond.getId(), ((Cluster) clusterOf(markers, 1).getObject()).getClusterItems().get(0).getId());
    }

    @Test
    public void copyAndMoveOfferOtherFoldersAndTeamsToThoseAllowed() throws Exception {
        User owner = loggedIn(serverRule.server);
        long team = createTeam("项目A");
        GalleryItem ownersFile = upload("teamId", team, 30.2, 120.1);
        // A second fresh user; the app now acts as the member, while owner keeps the first user's
        // data.
        User member = loggedIn(serverRule.server);
        long memberFold = createFold("我的");
        createTeam("项目C");
        app().login(owner);
        postJson("apply/insert", new InviteMember(member.getId(), 1, String.valueOf(team)));  // joins at once
        app().login(member);
        GalleryItem membersFile = upload("teamId", team, 30.3, 120.2);
        // Reloads the member so team(team) finds the team just joined.
        refreshUser();

        CloudAlbumGalleryActivity gallery = gallery("group", team(team));
        gallery.findViewById(R.id.text_grid).performClick();
        RecyclerView list = (RecyclerView) gallery.findViewById(R.id.gallery_pic_recyclerView);
        waitFor(() -> list.getAdapter() != null);
        // row 0 is the member's own file, row 1 the owner's
        assertNotNull(text(row(list, 0), member.getNickname()));
        assertNotNull(text(row(list, 1), owner.getNickname()));
        // The owner's file: move is refused with a no_permission toast, and the identity check
        // shows no new dialog was opened.
        row(list, 1).findViewById(R.id.more_img).performClick();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        popup().findViewById(R.id.menu_move_txt).performClick();
        assertEquals(gallery.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(before == ShadowDialog.getLatestDialog());

        row(list, 0).findViewById(R.id.more_img).performClick();
        popup().findViewById(R.id.menu_move_txt).performClick();
        // The targets dialog lists other teams under project_folders and the member's own folders
        // under owner_folders.
        android.app.Dialog targets = dialog();
        ViewGroup teams = (ViewGroup) targets.findViewById(R.id.project_folders);
        assertNull(tile(teams, "项目A"));                                   // not the team shown
        assertNotNull(tile(teams, "项目C"));
        assertNotNull(tile((ViewGroup) targets.findViewById(R.id.owner_folders), "我的"));
        tile((ViewGroup) targets.findViewById(R.id.owner_folders), "我的").performClick();
        // Tapping the member's folder moves the file; the server then lists it in that folder, and
        // the team keeps only the owner's file.
        waitFor(() -> files("userFoldId", memberFold).size() == 1);
        assertEquals(membersFile.getId(), files("userFoldId", memberFold).get(0).getId());
        assertEquals(1, files("teamId", team).size());
        assertEquals(ownersFile.getId(), files("teamId", team).get(0).getId());
    }

    @Test
    public void deletingTheDefaultFolderClearsItAndRebuildsTheHome() throws Exception {
        loggedIn(serverRule.server);
        long first = createFold("一号楼");
        createFold("二号楼");
        setDefaultFold(first);
        CloudAlbumActivity album = start(CloudAlbumActivity.class, new Intent().putExtra("type", "fold"));
        // With a default folder set the album has two pages; the delete must bring this down to
        // one.
        assertEquals(2, album.viewPager.getAdapter().getCount());
        album.viewPager.setCurrentItem(1);
        idle(100);
        ListView list = (ListView) album.findViewById(R.id.project_group_list_listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 0 is the default folder, as the checks after the deletion bear out.
        row(list, 0).findViewById(R.id.more_fold_img).performClick();
        popup().findViewById(R.id.fold_menu_delete_txt).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().getUser_2().getDefaultFold() == null);
        assertNull(app().getUser_2().getDefaultFold());
        // The home is rebuilt: one page, the deleted folder's tab gone, the 文件夹 tab left.
        assertEquals(1, album.viewPager.getAdapter().getCount());
        assertNull(text(album.findViewById(R.id.tabLayout), "一号楼"));
        assertNotNull(text(album.findViewById(R.id.tabLayout), "文件夹"));
        // The server agrees: no default folder, and only the second folder remains.
        assertNull(refreshUser().getDefaultFold());
        assertEquals(1, refreshUser().getFolds().size());
    }
}
