/*
 * Checks the rules camera jobs depend on by driving MainActivity and TaskService through the
 * CameraFlow helpers. These rules are the watermark corner stored as watermark_location_index
 * after a swipe, photo names of the form <millis>_<index>.jpg, recovery after a failed capture,
 * the pending state of queued uploads, and the settings that a later activity or service start
 * reads back. Each test builds its state through preferences, app() and UI clicks, shoots with
 * shoot(main), then inspects the saved file, the preference or the SqlHelper rows.
 */
package com.zalvolio.gongpaipai.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Switch;

import com.zalvolio.camera.view.CameraGLSurfaceView;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.model.TaskConfig;
import com.zalvolio.gongpaipai.model.TaskItem;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;
import com.zalvolio.gongpaipai.service.TaskService;
import com.zalvolio.gongpaipai.util.PreferencesUtils;
import com.zalvolio.gongpaipai.util.SqlHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.field;
import static com.zalvolio.gongpaipai.TestUsers.form;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the camera jobs rest on: watermark corners, file names, the upload queue's states, kept settings. */
public class CameraRulesTest extends CameraFlow {

    /**
     * Reads the stored corner index, falling back to 0 (bottom-left) when nothing is stored. The
     * swipes below fix the mapping: 0 bottom-left, 1 top-left, 2 top-right, 3 bottom-right.
     */
    private static int corner() {
        return app().getPreferenceHandler().getInt("watermark_location_index", 0);
    }

    /** A swipe moves the watermark by its direction, a tap opens the editor; the photo carries it in that corner. */
    @Test
    public void watermarkCornerFollowsTheSwipe() throws Exception {
        MainActivity main = main();
        View watermark = field(main, "watermarkView");
        swipe(watermark, 200, -200);   // up-right: left-bottom -> right-top
        assertEquals(2, corner());
        // After the move to corner 2 (top-right), the saved photo must show more than 100 ink in
        // the rectangle x 240–480, y 0–320 and none in the bottom-left rectangle. This proves the
        // mark moved inside the image, not only on screen.
        Bitmap b = BitmapFactory.decodeFile(shoot(main).getPath());
        assertTrue(ink(b, 240, 0, 480, 320) > 100);
        assertEquals(0, ink(b, 0, 320, 240, 640));
        swipe(watermark, 0, 200);      // down: right-top -> right-bottom
        assertEquals(3, corner());
        b = BitmapFactory.decodeFile(shoot(main).getPath());
        assertTrue(ink(b, 240, 320, 480, 640) > 100);
        assertEquals(0, ink(b, 0, 0, 240, 320));
        // From bottom-right, a swipe with dx -100 and dy -200 ends at top-left, so both the
        // horizontal and the vertical part of a diagonal swipe count, even when one is twice the
        // other.
        swipe(watermark, -100, -200);  // steep up-left: right-bottom -> left-top
        assertEquals(1, corner());
        swipe(watermark, 150, 200);    // steep down-right: left-top -> right-bottom
        assertEquals(3, corner());
        swipe(watermark, -200, 0);     // left: right-bottom -> left-bottom
        assertEquals(0, corner());
        // A movement of only 5 by 5 counts as a tap: it starts WatermarkEditActivity and leaves
        // the corner at 0.
        swipe(watermark, 5, 5);
        assertEquals(WatermarkEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, corner());
    }

    /** Names are <millis>_<index of the project name>; banner and photo frame have their own marks, read back as labels. */
    @Test
    public void fileNamesCarryTheProjectIndex() throws Exception {
        List<WatermarkEdit> rows = field(main(), "watermarkEditList");
        // The PROJECT_NAME row is set to the second of the two names saved below, so the photo's
        // suffix is that name's index: 一号楼 is saved first as 0, 二号楼 second as 1, giving _1.
        for (WatermarkEdit w : rows) if (w.getId() == WatermarkEditId.PROJECT_NAME) w.setContent("二号楼");
        app().getPreferenceHandler().putValue("watermark_data", app().getJsonHandler().buildWatermarkData(rows));
        app().saveProjectName("一号楼");
        app().saveProjectName("二号楼");
        MainActivity main = main();
        File photo = shoot(main);
        // \d{13} matches a timestamp in milliseconds, the first part of the name.
        assertTrue(photo.getName(), photo.getName().matches("\\d{13}_1\\.jpg"));
        // The source folder's first entry must follow the same naming pattern.
        assertTrue(new File(app().getSrcFolderPath()).list()[0].matches("\\d{13}_1\\.jpg"));
        // Mode 3 is the photo frame; its photos take the index 998 instead of a project index, and
        // getProjectName maps 998 back to the photo_frame label.
        mode(main, 3);
        surface(main);
        File framed = shoot(main);
        assertTrue(framed.getName(), framed.getName().matches("\\d{13}_998\\.jpg"));
        List<FileItem> files = app().getAllWatermarkFiles();
        // The framed photo, shot last, comes first in getAllWatermarkFiles; the earlier project
        // photo comes second.
        assertEquals(framed.getPath(), files.get(0).getPath());
        assertEquals(app().getString(R.string.photo_frame), app().getProjectName(files.get(0).getProjectIndex()));
        assertEquals("二号楼", app().getProjectName(files.get(1).getProjectIndex()));
    }

    /** Back from the editor, the mode gallery shows the mode still in use. */
    @Test
    public void galleryShowsTheModeAfterEditing() throws Exception {
        MainActivity main = main();
        mode(main, 3);
        // Picking mode 1 starts another activity. The test answers it with RESULT_CANCELED, as if
        // the user backed out, and the gallery must still select mode 3.
        mode(main, 1);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(3, ((Gallery) main.findViewById(R.id.main_shoot_mode_gallery)).getSelectedItemPosition());
    }

    /** A frame the camera cannot deliver is reported, and the shutter works again. */
    @Test
    public void shutterComesBackAfterAFailedPicture() throws Exception {
        // An empty byte array as the camera's JPEG makes the capture fail. Expected: the failure
        // toast, the shutter enabled again, and nothing written to the watermark folder.
        JpegCamera.jpeg = new byte[0];
        MainActivity main = main();
        main.findViewById(R.id.main_take_photo_btn).performClick();
        idle();
        assertEquals(app().getString(R.string.take_picture_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.main_take_photo_btn).isEnabled());
        assertEquals(0, count(new File(app().getWatermarkFolderPath())));
    }

    /** A shot without a location fix is not queued; one the server refuses stays pending; with a fix it is stored pending. */
    @Test
    public void uploadQueueStates() throws Exception {
        login(serverRule.server, false);
        long fold = defaultFold("现场照片");
        MainActivity main = main();
        taskService = startedService(TaskService.class);
        shoot(main);
        idle();
        // Without a location fix, no task row exists in any status.
        assertEquals(0, rows(null));
        main.onLocationChanged(CameraJobsTest.fix());
        // Deleting the default fold on the server makes it refuse the next upload. The row
        // therefore stays at status "0" (pending) even after a second and another idle, and no row
        // reaches "1".
        api("userflod/deleteFold", app().getUserToken(), form("userFoldIds", "" + fold));
        shoot(main);
        idle();
        assertEquals(1, rows("0"));
        Thread.sleep(1000);
        idle();
        assertEquals(1, rows("0"));
        assertEquals(0, rows("1"));
    }

    /**
     * Counts TaskItem rows: all rows when status is null, otherwise only those with that status. A
     * null list from QueryList counts as 0.
     */
    private static int rows(String status) {
        List<TaskItem> l = status == null ? SqlHelper.getInstance(app()).QueryList(TaskItem.class, null, null)
                : SqlHelper.getInstance(app()).QueryList(TaskItem.class, "status=?", new String[]{status});
        return l == null ? 0 : l.size();
    }

    /** The capture settings and the queue settings are read back by the next screen and service. */
    @Test
    public void settingsAreKept() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.main_more_imgBtn).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        // Two clicks on flash mode end at the flash-on icon checked later. One click on shoot
        // scale gives the preview checked below, whose height is width*16/9. One click on camera
        // facing makes the next start open camera id 1.
        more.findViewById(R.id.more_dialog_flash_mode_ll).performClick();
        more.findViewById(R.id.more_dialog_flash_mode_ll).performClick();
        more.findViewById(R.id.more_dialog_shoot_scale_ll).performClick();
        ((Switch) more.findViewById(R.id.more_dialog_anti_shake_switch)).setChecked(true);
        ((Switch) more.findViewById(R.id.more_dialog_save_original_image_switch)).setChecked(false);
        more.findViewById(R.id.more_dialog_camera_facing_ll).performClick();
        startedService(TaskService.class).destroy(); // its first start stores the defaults
        // The values written after that first start are what the start at the end of the test
        // reads. TaskConfig is set to true and 3 just before that start and must come back as
        // false and 7.
        PreferencesUtils.putBoolean(app(), "autoUpload", false);
        PreferencesUtils.putInt(app(), "task_exec_time", 7);

        // A new MainActivity instance, so the checks below see what it loads at setup, not the
        // first instance's fields.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraGLSurfaceView view = surface(main);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(view.getLayoutParams().width * 16 / 9, view.getLayoutParams().height);
        main.findViewById(R.id.main_more_imgBtn).performClick();
        more = ShadowDialog.getLatestDialog();
        assertTrue(((Switch) more.findViewById(R.id.more_dialog_anti_shake_switch)).isChecked());
        assertFalse(((Switch) more.findViewById(R.id.more_dialog_save_original_image_switch)).isChecked());
        // The HD switch, never touched in this test, is expected to be on.
        assertTrue(((Switch) more.findViewById(R.id.more_dialog_hd_picture_switch)).isChecked());
        ImageView flash = more.findViewById(R.id.more_dialog_flash_mode_img);
        assertEquals(R.mipmap.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        TaskConfig.autoUpload = true;
        TaskConfig.taskTime = 3;
        taskService = startedService(TaskService.class);
        assertFalse(TaskConfig.autoUpload);
        assertEquals(7, TaskConfig.taskTime);
    }
}
