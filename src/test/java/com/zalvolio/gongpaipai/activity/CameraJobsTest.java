/*
 * Robolectric tests that drive the camera screens against the stub server and check what each
 * action leaves behind. Most tests build MainActivity through `main()`; B14 also drives
 * TaskActivity, and B16 drives the group CameraActivity. Each test then checks saved files,
 * preference values, dialogs, toasts, started intents or server queries. The tests share state
 * through `app()`, which holds preferences, folder paths and the logged-in user, and through the
 * inherited `serverRule` and `taskService` fields. Where a test needs a login, `login` is called
 * before `main()`, and B3 and B8 build a fresh MainActivity after logging in so the new screen
 * reflects the account.
 */
package com.zalvolio.gongpaipai.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.group.CameraActivity;
import com.zalvolio.gongpaipai.model.TaskItem;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;
import com.zalvolio.gongpaipai.service.SensorService;
import com.zalvolio.gongpaipai.service.TaskService;
import com.zalvolio.gongpaipai.util.PreferencesUtils;
import com.zalvolio.gongpaipai.util.SqlHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.field;
import static com.zalvolio.gongpaipai.TestUsers.form;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Camera jobs B1–B10, B12–B16, from MainActivity (B16 from the group camera), against the stub server. */
public class CameraJobsTest extends CameraFlow {

    /**
     * Reads a view's text as a String; the cast throws ClassCastException if the id is not a
     * TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** B1: the shutter saves the photo with the watermark composited bottom-left, and the original. */
    @Test
    public void b1TakesAWatermarkedPhoto() throws Exception {
        MainActivity main = main();
        File photo = shoot(main);
        // The `_0` suffix marks a plain photo; B3 and B4 expect `_997` for banner and `_998` for
        // photo-frame shots, each after 13 digits.
        assertTrue(photo.getName(), photo.getName().matches("\\d{13}_0\\.jpg"));
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        // A 480×640 result means the saved photo is portrait and keeps the preview frame size.
        assertEquals(480, b.getWidth());
        assertEquals(640, b.getHeight());
        // The rectangle from (0,320) to (240,640) is the bottom-left quarter of the 480×640 frame,
        // where the watermark must leave marks.
        assertTrue(ink(b, 0, 320, 240, 640) > 100);
        // The top-right quarter, from (240,0) to (480,320), must stay blank, so the watermark has
        // not spread beyond its corner.
        assertEquals(0, ink(b, 240, 0, 480, 320));
        // Exactly one original lands in the source folder, because save-original defaults to on
        // (B5 turns it off and expects none).
        String[] src = new File(app().getSrcFolderPath()).list();
        assertEquals(1, src.length);
        // The original is checked over its whole 480×640 area and must carry no watermark.
        assertEquals(0, ink(BitmapFactory.decodeFile(app().getSrcFolderPath() + "/" + src[0]), 0, 0, 480, 640));
        // The shutter button must be enabled again once the save finishes, or a second shot would
        // be blocked.
        assertTrue(main.findViewById(R.id.main_take_photo_btn).isEnabled());
    }

    /** B2: video mode, start and stop: an mp4 lands in WatermarkFiles. */
    @Test
    public void b2RecordsAVideo() throws Exception {
        MainActivity main = main();
        mode(main, 0);
        surface(main);
        main.findViewById(R.id.main_recording_start_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_recording_stop_btn).getVisibility());
        // A real wall-clock pause, not looper time, so the recording runs for some time before it
        // is stopped.
        Thread.sleep(300);
        main.findViewById(R.id.main_recording_stop_btn).performClick();
        // Advancing the main looper 600 ms lets work posted by the stop click run before the
        // folder is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // Takes the newest file in the watermark folder, so the video from this run is the one
        // checked.
        File video = newest(new File(app().getWatermarkFolderPath()));
        assertTrue(video.getName(), video.getName().matches("\\d{13}_0\\.mp4"));
        assertTrue(video.length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_recording_start_btn).getVisibility());
    }

    /** B3: banner mode needs a login (and VIP); a VIP user's banner photo is saved as _997. */
    @Test
    public void b3BannerPhotoIsVipGated() throws Exception {
        MainActivity main = main();
        // Index 4 in the mode gallery is banner mode; picking it while logged out must open the
        // login dialog.
        mode(main, 4);
        assertNotNull(((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.register_login_dialog_btn));
        // The refused choice sends the gallery back to position 2 instead of leaving banner mode
        // selected.
        assertEquals(2, ((android.widget.Gallery) main.findViewById(R.id.main_shoot_mode_gallery)).getSelectedItemPosition());
        // The `true` argument sets up the VIP account that the method's doc comment says banner
        // mode needs.
        login(serverRule.server, true);
        // A new MainActivity is built so it reads the logged-in state; the old one still reflects
        // the logged-out state.
        main = main();
        mode(main, 4);
        surface(main);
        File photo = shoot(main);
        assertTrue(photo.getName(), photo.getName().matches("\\d{13}_997\\.jpg"));
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        // The banner sits at the top: rows 0–200 must have marks, and rows 400–640 (next line)
        // must be blank.
        assertTrue(ink(b, 0, 0, 480, 200) > 100);
        assertEquals(0, ink(b, 0, 400, 480, 640));
    }

    /** B4: photo-frame mode puts the photo in a frame with the checked rows below: _998. */
    @Test
    public void b4PhotoFramePhoto() throws Exception {
        MainActivity main = main();
        mode(main, 3);
        // Entering photo-frame mode shows a hint toast, which is checked before the shutter is
        // used.
        assertEquals(app().getString(R.string.photo_frame_click_hint), ShadowToast.getTextOfLatestToast());
        surface(main);
        File photo = shoot(main);
        assertTrue(photo.getName(), photo.getName().matches("\\d{13}_998\\.jpg"));
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        // The frame adds margins and rows, so both sides must exceed the 480×640 photo size.
        assertTrue(b.getWidth() > 480 && b.getHeight() > 640);
        // Selecting photo-frame mode again while it is active opens the frame editor instead of
        // re-entering the mode.
        mode(main, 3);
        assertEquals(PhotoFrameEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** B5: the "more" dialog changes flash, facing, scale, HD and save-original; each is kept. */
    @Test
    public void b5CaptureSettings() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.main_more_imgBtn).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        // A single click moves the flash setting from its default to "auto"; the preference is
        // checked at once.
        more.findViewById(R.id.more_dialog_flash_mode_ll).performClick();
        assertEquals("auto", app().getPreferenceHandler().getString("flash_mode", ""));
        // One click on scale stores `shoot_scale` as 1.
        more.findViewById(R.id.more_dialog_shoot_scale_ll).performClick();
        assertEquals(1, app().getPreferenceHandler().getInt("shoot_scale", 0));
        ((Switch) more.findViewById(R.id.more_dialog_save_original_image_switch)).setChecked(false);
        ((Switch) more.findViewById(R.id.more_dialog_hd_picture_switch)).setChecked(false);
        // Unchecking a switch writes its preference immediately; the default of true passed here
        // would make a missed write fail.
        assertFalse(app().getPreferenceHandler().getBoolean("hd_picture", true));
        surface(main);
        File photo = shoot(main);
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        // With HD off the photo stays 480 wide.
        assertEquals(480, b.getWidth());
        // Save-original was switched off above, so the shot leaves no file in the source folder.
        assertEquals(0, count(new File(app().getSrcFolderPath())));
        // Switching facing only takes effect when the preview surface is prepared again on the
        // next line, and the camera reopened then must be id 1.
        more.findViewById(R.id.more_dialog_camera_facing_ll).performClick();
        surface(main);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, app().getPreferenceHandler().getInt("camera_facing", 0));
    }

    /** B6: tap to focus, pinch zoom, swipe exposure, swipe the watermark to another corner, zoom button. */
    @Test
    public void b6Gestures() throws Exception {
        MainActivity main = main();
        // Looks up the GL preview in the view tree by its class, since the gestures go to that
        // view.
        View preview = find(main.getWindow().getDecorView(), com.zalvolio.camera.view.CameraGLSurfaceView.class);
        Camera camera = camera(main);
        // Pressing at (100,100) must request autofocus with exactly one focus area at the touch
        // point.
        touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        // Firing the focus callback finishes the focus step, so the moves that follow are read as
        // exposure and zoom gestures.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Camera.Parameters p = camera.getParameters();
        // Sets zoom and exposure limits (zoom up to 10, exposure from -4 to 4) so the gestures
        // below have a range to move in.
        p.set("max-zoom", 10);
        p.set("max-exposure-compensation", 4);
        p.set("min-exposure-compensation", -4);
        camera.setParameters(p);
        // One finger moving from y=100 to y=40 is a 60-pixel upward swipe, and the test expects
        // exposure compensation to rise to 1.
        move(preview, 100, 40);
        assertEquals(1, camera.getParameters().getExposureCompensation());
        // Two pointers at x=50 and x=150 are 100 px apart; the next move spreads them to x=20 and
        // x=180, 160 px apart, and this pinch-out must set zoom to 2.
        move(preview, 50, 100, 150, 100);
        move(preview, 20, 100, 180, 100);
        assertEquals(2, camera.getParameters().getZoom());
        touch(preview, MotionEvent.ACTION_UP, 100, 100);
        // Dragging the watermark 200 right and 200 up must move it to corner index 2 and store
        // that in preferences.
        swipe(field(main, "watermarkView"), 200, -200);
        assertEquals(2, app().getPreferenceHandler().getInt("watermark_location_index", 0));
        // Each zoom-button press steps the watermark zoom index; going from 0 to 1 shows the
        // "1.2x" toast.
        main.findViewById(R.id.main_watermark_zoom_imgBtn).performClick();
        assertEquals(1, app().getPreferenceHandler().getInt("watermark_zoom_index", 0));
        assertEquals("1.2x", ShadowToast.getTextOfLatestToast());
    }

    /** B7: the share dialog hands on to WeChat, QQ and the SMS app. */
    @Test
    public void b7SharesTheApp() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.main_more_imgBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.more_dialog_share_friend_lv).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.share_dialog_wx_imgBtn).performClick();
        // The test environment has no WeChat app installed, so the share ends in the not-installed
        // toast.
        assertEquals(app().getString(R.string.wx_not_installed_hint), ShadowToast.getTextOfLatestToast());
        // The more dialog and share dialog are opened again before each target, so getLatestDialog
        // returns a fresh share dialog.
        main.findViewById(R.id.main_more_imgBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.more_dialog_share_friend_lv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_qq_imgBtn).performClick();
        assertEquals(app().getString(R.string.qq_not_installed_hint), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.main_more_imgBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.more_dialog_share_friend_lv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_sms_imgBtn).performClick();
        // SMS sharing starts an ACTION_SENDTO intent whose `sms_body` must end with the app's
        // package name.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith("pkgname=com.zalvolio.gongpaipai"));
    }

    /** B8: logged out the header offers sign-up; logged in it shows the user. */
    @Test
    public void b8AccountHeader() throws Exception {
        MainActivity main = main();
        // While logged out the user-info block is gone and the register icon is shown instead.
        assertEquals(View.GONE, main.findViewById(R.id.main_user_info_ll).getVisibility());
        main.findViewById(R.id.main_register_img).performClick();
        // The login button in the register dialog must start RegisterActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.register_login_dialog_btn).performClick();
        assertEquals(com.zalvolio.gongpaipai.activity.user.RegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        login(serverRule.server, true);
        main = main();
        assertEquals(View.GONE, main.findViewById(R.id.main_register_img).getVisibility());
        // The nickname is "用户" plus the phone number from index 7 on; for an 11-digit number that
        // is its last four digits.
        assertEquals("用户" + app().getUser_2().getPhone().substring(7), text(main, R.id.main_nickname_img));
        // Industry and job come from the account the stub server returns, joined with " | ".
        assertEquals("房屋建筑 | 施工员", text(main, R.id.main_industry_job_img));
        // The VIP badge shows because this login passed `true`.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_user_vip_img).getVisibility());
    }

    /** B9: the default-target popup creates a folder and a team and sets either as the default. */
    @Test
    public void b9DefaultUploadTarget() throws Exception {
        // Logs in as a non-VIP user before the screen is built, since the popup acts for the
        // logged-in user.
        login(serverRule.server, false);
        MainActivity main = main();
        // With no default folder or team set, the label reads "未设置".
        assertEquals("未设置", text(main, R.id.user_file));
        main.findViewById(R.id.user_file).performClick();
        // The popup is reached through the activity's `popupWindow` field, which the click above
        // has filled.
        main.popupWindow.getContentView().findViewById(R.id.create_fold).performClick();
        confirmName("现场照片");
        // Creating a folder goes through the server, so the test waits until the user's folder
        // list holds one entry.
        until(() -> app().getUser_2().getFolds() != null && app().getUser_2().getFolds().size() == 1);
        // The first `item_img` found in the popup is the new folder, and clicking it makes that
        // folder the default.
        main.popupWindow.getContentView().findViewById(R.id.item_img).performClick();
        until(() -> app().getUser_2().getDefaultFold() != null);
        assertEquals("现场照片", text(main, R.id.user_file));

        // The same popup is still open and is used to create a team next.
        main.popupWindow.getContentView().findViewById(R.id.create_team).performClick();
        confirmName("一号楼");
        until(() -> app().getUser_2().getTeamVOList() != null && app().getUser_2().getTeamVOList().size() == 1);
        View grid = main.popupWindow.getContentView().findViewById(R.id.project_folders);
        // The search is limited to the `project_folders` grid because `item_img` also appears in
        // the folder grid, which the lookup at the popup root would hit first.
        grid.findViewById(R.id.item_img).performClick();
        until(() -> app().getUser_2().getDefaultTeamName() != null);
        // Choosing a team as default clears the default folder, so only one target is active and
        // the label shows the team name.
        assertNull(app().getUser_2().getDefaultFold());
        assertEquals("一号楼", text(main, R.id.user_file));
    }

    /**
     * Fills in the name in the latest dialog, which must be the name-entry AlertDialog or the cast
     * fails, then confirms it and runs queued work so the request is sent before waiting starts.
     */
    private static void confirmName(String name) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.project_group_name_dialog_edt)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** B10: messages, thumbnail, month report and cloud album open their screens. */
    @Test
    public void b10OpensOtherAreas() throws Exception {
        login(serverRule.server, false);
        MainActivity main = main();
        main.findViewById(R.id.message_layout).performClick();
        // The message area opens the project group list.
        assertEquals(com.zalvolio.gongpaipai.activity.group.ProjectGroupListActivity.class.getName(), next(main));
        main.findViewById(R.id.main_thumbnail_img).performClick();
        assertEquals(LocalGalleryFrgmentActivity.class.getName(), next(main));
        main.findViewById(R.id.main_month_report_img).performClick();
        Intent report = shadowOf(main).getNextStartedActivity();
        // The month report is opened with `month_report_from` set to 2, and its entry icon is
        // hidden after the click.
        assertEquals(2, report.getIntExtra("month_report_from", 0));
        assertEquals(View.GONE, main.findViewById(R.id.main_month_report_img).getVisibility());
        main.findViewById(R.id.user_info_foldImgBtn).performClick();
        // The cloud album button opens its screen with type "fold".
        assertEquals("fold", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
    }

    /**
     * Returns the class name of the next activity started; it throws NullPointerException if no
     * activity was started.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** B12: each capture is recorded, and the records go to the server at the next start. */
    @Test
    public void b12ShootRecordsAreSynced() throws Exception {
        login(serverRule.server, false);
        shoot(main());
        // Each capture is saved locally as JSON in `shoot_record_data`, with type PICTURE for a
        // photo.
        assertTrue(app().getPreferenceHandler().getString("shoot_record_data", "").contains("\"type\":\"PICTURE\""));
        // Building MainActivity again starts the sync, and the stored records are cleared once
        // they reach the server.
        main();
        until(() -> app().getPreferenceHandler().getString("shoot_record_data", "").isEmpty());
        // The server's month report must count exactly the one shot taken above.
        assertEquals(1, api("userTakeRecord/monthReport", app().getUserToken(), form()).getAsJsonObject("data").get("takeNum").getAsInt());
    }

    /** B13: a capture is broadcast, stored by TaskService and uploaded to the default folder on its timer. */
    @Test
    public void b13UploadQueue() throws Exception {
        login(serverRule.server, false);
        // Creates a folder on the server and makes it the default; its id is final so the lambdas
        // below can use it.
        final long fold = defaultFold("现场照片");
        MainActivity main = main();
        // The started service is stored in the inherited `taskService` field.
        taskService = startedService(TaskService.class);
        // A location fix is delivered before the shot.
        main.onLocationChanged(fix());
        File photo = shoot(main);
        // Waits first until the server lists one file in the default folder, then until the local
        // task is marked done.
        until(() -> api("userFile/pageFile", app().getUserToken(), form("userFoldId", "" + fold, "page", "0", "size", "20"))
                .getAsJsonObject("data").getAsJsonArray("content").size() == 1);
        until(() -> done() == 1);
        // Query returns the one row with status "1", whose path, folder name and folder id must
        // match the shot and the default folder.
        TaskItem t = SqlHelper.getInstance(app()).Query(TaskItem.class, "status=?", new String[]{"1"});
        assertEquals(photo.getPath(), t.getFilePath());
        assertEquals("现场照片", t.getCloudFoldName());
        assertEquals(String.valueOf(fold), t.getCloudFoldId());
    }

    /**
     * Builds a GPS fix at latitude 31.2304, longitude 121.4737 with city 上海市, which B13 and B14
     * feed to MainActivity before shooting.
     */
    static AMapLocation fix() {
        AMapLocation l = new AMapLocation(LocationManager.GPS_PROVIDER);
        l.setLatitude(31.2304);
        l.setLongitude(121.4737);
        l.setCity("上海市");
        return l;
    }

    /**
     * Counts tasks with status "1", the state these tests treat as uploaded; a null list counts as
     * zero.
     */
    static int done() {
        List<TaskItem> l = SqlHelper.getInstance(app()).QueryList(TaskItem.class, "status=?", new String[]{"1"});
        return l == null ? 0 : l.size();
    }

    /** B14: TaskActivity changes the queue settings, uploads a task now and deletes one. */
    @Test
    public void b14ManagesTheUploadQueue() throws Exception {
        login(serverRule.server, false);
        final long fold = defaultFold("现场照片");
        MainActivity main = main();
        taskService = startedService(TaskService.class);
        // Registers the TaskService binder so that TaskActivity binding to it gets the started
        // instance instead of nothing.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TaskService.class),
                taskService.get().onBind(null));
        // setup() takes TaskActivity through create, start and resume, and `idle()` then lets its
        // binding and list load finish.
        ActivityController<TaskActivity> c = Robolectric.buildActivity(TaskActivity.class).setup();
        TaskActivity tasks = c.get();
        idle();
        tasks.findViewById(R.id.task_setting_imgBtn).performClick();
        android.app.AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) settings.findViewById(R.id.second_edit_text)).setText("5");
        ((Switch) settings.findViewById(R.id.auto_upload_switch)).setChecked(false);
        ((Switch) settings.findViewById(R.id.delete_source_file_switch)).setChecked(true);
        // Saving stores a 5-second interval, auto-upload off and delete-source on, and each
        // preference is checked at once.
        settings.findViewById(R.id.save_btn).performClick();
        assertEquals(5, PreferencesUtils.getInt(app(), "task_exec_time"));
        assertFalse(PreferencesUtils.getBoolean(app(), "autoUpload"));
        assertTrue(PreferencesUtils.getBoolean(app(), "deletesource"));

        main.onLocationChanged(fix());
        final File first = shoot(main);
        shoot(main);
        // 2.1 s of looper time lets the task list refresh with the two new tasks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        RecyclerView list = tasks.findViewById(R.id.task_recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // A 3.5 s real pause plus idling covers more than the 5-second interval's worth of waiting
        // in total; with auto-upload off, no task may upload.
        Thread.sleep(3500);
        idle();
        assertEquals(0, done());

        // The RecyclerView is laid out so getChildAt returns its rows.
        layout(list);
        list.getChildAt(0).performLongClick();
        // Item 0 in the long-press menu uploads the task at once; afterwards one task is left in
        // the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> done() == 1);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        TaskItem up = SqlHelper.getInstance(app()).Query(TaskItem.class, "status=?", new String[]{"1"});
        // Delete-source is on, so the uploaded task's local file must be gone.
        assertFalse(new File(up.getFilePath()).exists());

        layout(list);
        list.getChildAt(0).performLongClick();
        // Item 1 deletes the remaining task, and the empty-list text shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.task_empty_txt).getVisibility());
        // Destroying the activity ends the binding made above.
        c.destroy();
    }

    /** B15: the compass angle from SensorService shows in the watermark. */
    @Test
    public void b15CompassAngle() throws Exception {
        // Turns on the angle row with "--" as content and saves the rows to `watermark_data`
        // before the screen is built, so the watermark shows the angle.
        List<WatermarkEdit> rows = field(main(), "watermarkEditList");
        for (WatermarkEdit w : rows) if (w.getId() == WatermarkEditId.ANGLE) {
            w.setCheck(true);
            w.setContent("--");
        }
        app().getPreferenceHandler().putValue("watermark_data", app().getJsonHandler().buildWatermarkData(rows));
        SensorManager sm = (SensorManager) app().getSystemService(android.content.Context.SENSOR_SERVICE);
        // An accelerometer and a magnetic sensor are added so SensorService has both sensors to
        // use.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        // Clearing the started services makes the lookup below find the SensorService started by
        // this MainActivity.
        shadowOf(app()).clearStartedServices();
        MainActivity main = main();
        SensorService sensor = startedService(SensorService.class).get();
        // the device lies flat, pointing east: magnetic north is on its left
        sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[]{-20, 0, -40}).build());
        // A real 1.1 s gap separates the magnetic reading from the accelerometer reading.
        Thread.sleep(1100);
        // Gravity of 9.8 on the z axis alone means the device lies flat.
        sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, 0, 9.8f}).build());
        idle();
        String angle = ((TextView) field(main, "angleTextView")).getText().toString();
        // With that heading, the angle text must contain the localized word for east.
        assertTrue(angle, angle.contains(app().getString(R.string.east)));
    }

    /** B16: the group camera returns the captured path to its caller (and survives an edit returned without data). */
    @Test
    public void b16GroupCameraReturnsThePath() throws Exception {
        // B16 runs the group CameraActivity instead of MainActivity.
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class).setup().get();
        surface(cam);
        // Mode 1 starts another activity, whose result is then delivered as RESULT_OK with null
        // data.
        mode(cam, 1);
        shadowOf(cam).receiveResult(shadowOf(cam).getNextStartedActivity(), Activity.RESULT_OK, null);
        // A null-data result must not finish the camera, so shooting still works afterwards.
        assertFalse(cam.isFinishing());
        surface(cam);
        File photo = shoot(cam);
        // After the shot the camera finishes with RESULT_OK, and the first entry of
        // `system_pic_path_list` is the saved photo's path.
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        assertEquals(photo.getPath(), shadowOf(cam).getResultIntent().getStringArrayExtra("system_pic_path_list")[0]);
    }
}
