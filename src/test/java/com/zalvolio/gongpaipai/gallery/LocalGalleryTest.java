/*
 * Tests the local gallery: opening it, grouping by date or by project, deleting, full-screen
 * viewing, sharing, and video playback. Before each test, two watermark photos and one short video
 * are written to the watermark folder. The photos carry indices 999 and 0, and the project name is
 * saved. The video's length comes from the shadowed media reader. Galleries and viewers are built
 * from the intents that earlier screens recorded, or from intents made by hand. The grid is laid
 * out before its rows are read. Viewer deletions are followed by idling the main looper so the
 * page count updates before it is checked.
 */
package com.zalvolio.gongpaipai.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.activity.CloudFoldersActivity;
import com.zalvolio.gongpaipai.activity.GalleryActivity;
import com.zalvolio.gongpaipai.activity.ImagePagerActivity;
import com.zalvolio.gongpaipai.activity.ImagePagerLocalActivity;
import com.zalvolio.gongpaipai.activity.LocalGalleryFrgmentActivity;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.VideoPlayerActivity;
import com.zalvolio.gongpaipai.model.user.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static com.zalvolio.gongpaipai.activity.CameraFlow.layout;
import static com.zalvolio.gongpaipai.activity.CameraFlow.millis;
import static com.zalvolio.gongpaipai.activity.CameraFlow.row;
import static com.zalvolio.gongpaipai.activity.CameraFlow.rowTexts;
import static com.zalvolio.gongpaipai.activity.CameraFlow.startCameraScreen;
import static com.zalvolio.gongpaipai.activity.CameraFlow.watermarkPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local gallery G1–G6, from the camera screen's thumbnail (or a screen's manifest entry). */
@RunWith(RobolectricTestRunner.class)
// LEGACY bitmaps: under NATIVE decoding, a picture whose thumbnail was decoded comes back after it is deleted
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LocalGalleryTest {

    /**
     * This JUnit rule wraps every test in the class.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    private GPPApplication app;
    private File edited, bridge, video;

    @Before
    public void setUp() throws Exception {
        app = (GPPApplication) RuntimeEnvironment.getApplication();
        // The saved project name is the group label for shots with index 0, such as bridge and the
        // video.
        app.saveProjectName("桥梁工程");
        // The shot with index 999 is the newest, at 12:00 on the 14th, so it sorts first by date.
        edited = watermarkPhoto(millis(2023, 11, 14, 12), 999, 0xff3366cc);
        bridge = watermarkPhoto(millis(2023, 11, 14, 10), 0, 0xffcc6633);
        video = new File(app.getWatermarkFolderPath(), millis(2023, 11, 13, 9) + "_0.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The video file only needs to exist with some bytes; its length comes from the
            // metadata registered below.
            out.write(new byte[64]);
        }
        // the device's media reader answers the video's length
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
    }

    /**
     * Waits for the adapter, which is not set at once, then lays out so rows exist to read and
     * click.
     */
    private RecyclerView grid(Activity gallery) throws Exception {
        final RecyclerView rv = gallery.findViewById(R.id.gallery_recycleListView);
        waitFor(() -> rv.getAdapter() != null);
        layout(rv);
        return rv;
    }

    private Activity openLocalGallery() {
        MainActivity main = startCameraScreen();
        main.findViewById(R.id.main_thumbnail_img).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalGalleryFrgmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocalGalleryFrgmentActivity.class, intent).setup().get();
    }

    /**
     * The row argument counts header rows too, so 2 is the bridge photo and 4 is the video in date
     * order.
     */
    private ImagePagerLocalActivity openViewer(int row) throws Exception {
        Activity gallery = openLocalGallery();
        row(grid(gallery), row).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImagePagerLocalActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImagePagerLocalActivity.class, intent).setup().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void g1_browseByDateAndByProject() throws Exception {
        Activity gallery = openLocalGallery();
        RecyclerView rv = grid(gallery);
        // Date view, newest first: the header for the 14th, edited at 12:00, bridge at 10:00, then
        // the header for the 13th and the video.
        assertEquals(Arrays.asList("2023年11月14日", "#", "#", "2023年11月13日", "#"), rowTexts(rv, R.id.gallery_title_item_txt));
        // Row 4 is the video, and its duration row shows 65 s as 01:05.
        TextView duration = row(rv, 4).findViewById(R.id.gallery_content_item_duration_txt);
        assertEquals("01:05", duration.getText().toString());

        gallery.findViewById(R.id.gallery_more_imgBtn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gallery_by_name).performClick();
        layout(rv);
        // Project view: index 999 is grouped under the edit label. Index 0 is grouped under the
        // saved project name with both bridge and the video.
        assertEquals(Arrays.asList("编辑", "#", "桥梁工程", "#", "#"), rowTexts(rv, R.id.gallery_title_item_txt));

        // Row 3 is the first shot under the project header, bridge, which is newer than the video.
        row(rv, 3).performClick();
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(bridge.getName(), viewer.getStringExtra("file_name"));
    }

    @Test
    public void g2_selectSeveralAndDelete() throws Exception {
        Activity gallery = openLocalGallery();
        RecyclerView rv = grid(gallery);
        View delete = gallery.findViewById(R.id.gallery_delete_txt);
        assertEquals(View.GONE, delete.getVisibility());
        // The thumbnails of both photo rows are loaded before the selection starts.
        for (int p : new int[]{1, 2}) {
            final ImageView thumb = row(rv, p).findViewById(R.id.gallery_content_item_thumbnail_img);
            waitFor(() -> thumb.getDrawable() != null);
        }

        // A long click starts selection with row 1, and a plain click then adds row 2. A layout
        // pass in between rebinds the rows in selection mode.
        row(rv, 1).performLongClick();
        layout(rv);
        row(rv, 2).performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Only the video and its date header remain, so the adapter count falls to 2.
        waitFor(() -> !edited.exists() && !bridge.exists() && rv.getAdapter().getItemCount() == 2);

        assertTrue(video.exists());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The gallery sets RESULT_OK after a deletion, so its caller can tell that files changed.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        layout(rv);
        assertEquals(Arrays.asList("2023年11月13日", "#"), rowTexts(rv, R.id.gallery_title_item_txt));
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void g3_standAloneGalleryWithViewModeDialog() throws Exception {
        // the cloud-folders grid needs a signed-in user; its local tile opens the stand-alone gallery
        app.setUser(new User());
        // The user is set before the activity is built, so the grid reads a signed-in user.
        Activity folders = Robolectric.buildActivity(CloudFoldersActivity.class).setup().get();
        android.view.ViewGroup local = folders.findViewById(R.id.local_folders);
        local.getChildAt(0).findViewById(R.id.item_img).performClick();
        Intent intent = shadowOf(folders).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());

        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        RecyclerView rv = grid(gallery);
        assertEquals(Arrays.asList("2023年11月14日", "#", "#", "2023年11月13日", "#"), rowTexts(rv, R.id.gallery_title_item_txt));

        gallery.findViewById(R.id.gallery_view_mode_txt).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the view-mode dialog switches to the project view seen in g1.
        shadowOf(dialog).clickOnItem(1);
        layout(rv);
        assertEquals(Arrays.asList("编辑", "#", "桥梁工程", "#", "#"), rowTexts(rv, R.id.gallery_title_item_txt));
    }

    @Test
    public void g4_viewFullScreenShareAndDelete() throws Exception {
        ImagePagerLocalActivity viewer = openViewer(2);
        // The indicator counts only media, three items, with bridge second after edited.
        assertEquals("2 / 3", text(viewer, R.id.image_pager_local_indicator_txt));

        // with the QQ app on the device, the picture on screen goes to it
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // With a package of this name installed, the share button sends the current picture's path
        // in the imageLocalUrl extra.
        shadowOf(app.getPackageManager()).installPackage(qq);
        viewer.findViewById(R.id.image_pager_local_share_qq_imgBtn).performClick();
        assertEquals(bridge.getPath(), shadowOf(viewer).getNextStartedActivity().getStringExtra("imageLocalUrl"));

        viewer.findViewById(R.id.image_pager_local_share_del_imgBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The deletion runs on the main looper, so it is idled before the file and the indicator
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // After the deletion the viewer stays at position 2 of the two items left, which is the
        // video. That is why the share button is invisible next.
        assertEquals("2 / 2", text(viewer, R.id.image_pager_local_indicator_txt));
        // the video page offers no sharing
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.image_pager_local_share_qq_imgBtn).getVisibility());
    }

    @Test
    public void g5_olderViewerLongPressDelete() throws Exception {
        // The older viewer is opened on bridge by file name alone.
        Intent intent = new Intent(app, ImagePagerActivity.class).putExtra("file_name", bridge.getName());
        ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        assertEquals("2 / 3", text(viewer, R.id.image_pager_indicator_txt));
        View page = viewer.findViewById(R.id.image_pager_viewpager);
        layout(page);
        final ImageView image = findShown(page, R.id.image_detail_img);
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 80);

        long t = SystemClock.uptimeMillis();
        // The down event is never followed by an up event, and 2 s of looper time passes so the
        // long press fires and opens the share dialog.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Delete in this dialog removes the file with no confirmation step.
        dialog.findViewById(R.id.share_dialog_del_del_imgBtn).performClick();
        assertFalse(bridge.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals("2 / 2", text(viewer, R.id.image_pager_indicator_txt));
    }

    @Test
    public void g6_playLocalVideo() throws Exception {
        // Row 4 is the video, the third and last media item.
        ImagePagerLocalActivity viewer = openViewer(4);
        assertEquals("3 / 3", text(viewer, R.id.image_pager_local_indicator_txt));
        View pager = viewer.findViewById(R.id.image_pager_local_viewpager);
        layout(pager);
        // The ViewPager keeps neighbouring pages as children, so the play button is taken from the
        // page on screen.
        final View play = findShown(pager, R.id.image_detail_local_play_imgBtn);
        waitFor(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(video.getPath(), intent.getStringExtra("video_path"));

        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView videoView = player.findViewById(R.id.video_player_videoView);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
        // The prepared callback is driven by hand with a new MediaPlayer, and the player starts
        // the video in it.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        assertTrue(videoView.isPlaying());
        // Completion finishes the player.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void groupingRule_titlesFollowTimeOrderAndProjectLabels() throws Exception {
        // Indices 997 and 998 on the 15th, at 8:00 and 7:00, and index 7 on the 12th extend both
        // groupings.
        watermarkPhoto(millis(2023, 11, 15, 8), 997, 0xff000000);
        watermarkPhoto(millis(2023, 11, 15, 7), 998, 0xff000000);
        watermarkPhoto(millis(2023, 11, 12, 7), 7, 0xff000000);
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView rv = grid(gallery);
        // Dates run newest first, and within the 15th the 8:00 shot comes before the 7:00 one.
        assertEquals(Arrays.asList("2023年11月15日", "#", "#", "2023年11月14日", "#", "#", "2023年11月13日", "#",
                "2023年11月12日", "#"), rowTexts(rv, R.id.gallery_title_item_txt));

        gallery.findViewById(R.id.gallery_view_mode_txt).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // an index no saved project has is unnamed; 997/998/999 are the banner, frame and edit shots
        assertEquals(Arrays.asList("横幅", "#", "相框", "#", "编辑", "#", "桥梁工程", "#", "#", "未命名", "#"),
                rowTexts(rv, R.id.gallery_title_item_txt));
    }

    @Test
    public void deletePath_viewerFallsBackToFirstPageAndClosesWhenEmpty_selectionCancels() throws Exception {
        // The viewer opens on the video, the last of three items.
        Intent intent = new Intent(app, ImagePagerLocalActivity.class).putExtra("file_name", video.getName());
        ImagePagerLocalActivity viewer = Robolectric.buildActivity(ImagePagerLocalActivity.class, intent).setup().get();
        assertEquals("3 / 3", text(viewer, R.id.image_pager_local_indicator_txt));
        // The loop deletes the page on screen each time. The first deletion removes the last page
        // and falls back to 1 / 2, then 1 / 1. The final deletion leaves nothing, and the viewer
        // finishes.
        for (int left = 2; left >= 0; left--) {
            viewer.findViewById(R.id.image_pager_local_share_del_imgBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (left > 0) {
                assertEquals("1 / " + left, text(viewer, R.id.image_pager_local_indicator_txt));
            }
        }
        // All three files in the watermark folder were deleted.
        assertEquals(0, new File(app.getWatermarkFolderPath()).list().length);
        assertTrue(viewer.isFinishing());

        watermarkPhoto(millis(2023, 11, 14, 12), 0, 0xff000000);
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView rv = grid(gallery);
        // Row 1 is the only shot under its date header, and a long click on it enters selection
        // mode.
        row(rv, 1).performLongClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_delete_txt).getVisibility());
        gallery.findViewById(R.id.gallery_cancel_txt).performClick();
        // Cancel leaves selection mode: the delete button is hidden again and the view-mode button
        // comes back.
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_delete_txt).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_view_mode_txt).getVisibility());
    }

    /** The view with this id on the pager's page that is on screen. */
    private static <T extends View> T findShown(View pager, int id) {
        android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) pager;
        for (int i = 0; i < vp.getChildCount(); i++) {
            View child = vp.getChildAt(i);
            // A page is on screen when its left edge equals the pager's scroll offset.
            if (child.getLeft() - vp.getScrollX() == 0) {
                return child.findViewById(id);
            }
        }
        // No child at the scroll offset means no page is laid out on screen.
        throw new AssertionError("no page on screen");
    }
}
