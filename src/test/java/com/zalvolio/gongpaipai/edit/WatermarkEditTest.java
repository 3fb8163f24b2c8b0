/*
 * Tests the watermark editor opened from the camera screen. They cover content and style edits,
 * row drag-and-drop, title length, reset, time formats, and the date-and-time mode. Each test
 * builds the editor from a recorded intent, or from one made by hand, and lays it out. It then
 * taps list rows, which each open a dialog; the dialog is fetched again after each tap. The AMap
 * location and weather callbacks are called straight on the editor to feed it data. Changes are
 * checked in the row texts, in the preference handler, and, for the first test, in the camera
 * screen after the result is delivered back.
 */
package com.zalvolio.gongpaipai.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.WatermarkEditActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.zalvolio.gongpaipai.TestUsers.field;
import static com.zalvolio.gongpaipai.activity.CameraFlow.layout;
import static com.zalvolio.gongpaipai.activity.CameraFlow.startCameraScreen;
import static com.zalvolio.gongpaipai.activity.CameraFlow.swipe;
import static com.zalvolio.gongpaipai.activity.CameraFlow.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1 and the rules of the watermark editor, from the camera screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WatermarkEditTest {

    // default rows: 0 project name, 1 part, 2 time, 3 address, 4 weather, 5 lat/lon, 6 angle, 7 work content ...
    static final int NAME = 0, TIME = 2, ADDRESS = 3, WEATHER = 4;

    /**
     * This JUnit rule wraps every test in the class.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * This is the application object shared with the activities, so its preference handler holds
     * what the editor saved.
     */
    private final GPPApplication app = (GPPApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by openEditor, so it is null in a test that builds the editor directly, as the
     * date-and-time test does.
     */
    private MainActivity main;

    private WatermarkEditActivity openEditor() throws Exception {
        main = startCameraScreen();
        // a tap on the watermark opens its editor
        swipe(field(main, "watermarkView"), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WatermarkEditActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is laid out at once so its list has row views before any row is tapped.
        WatermarkEditActivity editor = Robolectric.buildActivity(WatermarkEditActivity.class, intent).setup().get();
        layout(editor.getWindow().getDecorView());
        return editor;
    }

    /**
     * getChildAt counts only rows on screen, so the first visible position is subtracted. This
     * works only for a row that is currently visible.
     */
    static void tapRow(Activity editor, int position) {
        ListView list = editor.findViewById(R.id.watermark_edit_listView);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /**
     * The layout pass comes first so a row changed by the last action is rebound before its
     * content text is read.
     */
    static String rowContent(Activity editor, int position) {
        ListView list = editor.findViewById(R.id.watermark_edit_listView);
        layout(editor.getWindow().getDecorView());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.watermark_edit_item_content_txt)).getText().toString();
    }

    /**
     * Each tap opens a new dialog, so callers fetch the latest one again after every step instead
     * of keeping a reference.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The editor's saved watermark JSON, or an empty string when nothing has been saved yet.
     */
    private String json() {
        return app.getPreferenceHandler().getString("watermark_data", "");
    }

    @Test
    public void c1_editWatermarkContentAndStyle() throws Exception {
        WatermarkEditActivity editor = openEditor();

        tapRow(editor, NAME);
        ((EditText) dialog().findViewById(R.id.content_edit_dialog_content_edt)).setText("滨江大桥");
        dialog().findViewById(R.id.content_edit_dialog_confirm_txt).performClick();
        assertEquals("滨江大桥", rowContent(editor, NAME));
        // The content is written to the watermark_data preference as soon as the dialog is
        // confirmed.
        assertTrue(json().contains("滨江大桥"));
        // The confirmed project name is also added to the stored project-name history.
        assertTrue(app.getPreferenceHandler().getString("project_name_list", "").contains("滨江大桥"));

        // address: "get automatically" asks AMap; the fix comes in through its callback
        tapRow(editor, ADDRESS);
        dialog().findViewById(R.id.address_edit_dialog_auto_get_txt).performClick();
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        fix.setCity("武汉市");
        fix.setPoiName("长江工地");
        // The editor is called as the location listener directly, with a fix that has a city and a
        // place name.
        editor.onLocationChanged(fix);
        EditText address = dialog().findViewById(R.id.address_edit_dialog_content_edt);
        // The auto-filled address joins the city and the place name with a bullet. The latitude
        // and longitude are not part of it.
        assertEquals("武汉市•长江工地", address.getText().toString());
        dialog().findViewById(R.id.address_edit_dialog_confirm_txt).performClick();
        assertEquals("武汉市•长江工地", rowContent(editor, ADDRESS));

        // weather: the live weather comes in through AMap's callback
        tapRow(editor, WEATHER);
        dialog().findViewById(R.id.weather_edit_dialog_auto_get_txt).performClick();
        LocalWeatherLive live = new LocalWeatherLive();
        live.setWeather("晴");
        live.setTemperature("21");
        live.setWindDirection("东");
        live.setWindPower("3");
        // The weather callback is driven directly with a result holding this live weather.
        editor.onWeatherLiveSearched(LocalWeatherLiveResult.createPagedResult(null, live), 1000);
        dialog().findViewById(R.id.weather_edit_dialog_confirm_txt).performClick();
        String weather = rowContent(editor, WEATHER);
        // Only the start is fixed: weather, temperature with a degree sign, and wind direction.
        // What follows, such as the wind power, is not checked.
        assertTrue(weather, weather.startsWith("晴 21° 东"));

        // style: colour 3 and font 2 from their popups
        editor.findViewById(R.id.watermark_edit_color_ll).performClick();
        // Each style popup is the latest popup window shown through the application, so it is
        // fetched from the application's shadow.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.watermark_style_color_3_txt).performClick();
        editor.findViewById(R.id.watermark_edit_font_ll).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.watermark_style_font_2_txt).performClick();
        // The colour labelled 3 is stored as index 2, and the font labelled 2 is stored as index
        // 1, because the stored indices are zero-based.
        assertEquals(2, app.getPreferenceHandler().getInt("watermark_bg_index", 0));
        assertEquals(1, app.getPreferenceHandler().getInt("watermark_font_index", 0));

        // back on the camera screen the watermark shows the new contents
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The camera screen receives the editor's result by hand. The intent only names the
        // request and carries no data.
        shadowOf(main).receiveResult(new Intent(main, WatermarkEditActivity.class), Activity.RESULT_OK, null);
        // Every visible text under the camera screen's decor view is collected, so the new name
        // and address are found wherever the watermark shows them.
        List<String> shown = visibleTexts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("滨江大桥"));
        assertTrue(shown.toString(), shown.contains("武汉市•长江工地"));
    }

    /**
     * The row is taken with getChildAt(position) and no offset for the first visible row, so it
     * matches tapRow only while the list is scrolled to the top.
     */
    private static String rowTitle(Activity editor, int position) {
        ListView list = editor.findViewById(R.id.watermark_edit_listView);
        layout(editor.getWindow().getDecorView());
        return ((TextView) list.getChildAt(position).findViewById(R.id.watermark_edit_item_title_txt)).getText().toString();
    }

    /** Long-press a row, then lift the finger over another row. */
    private static void drag(Activity editor, int from, int to) {
        ListView list = editor.findViewById(R.id.watermark_edit_listView);
        layout(editor.getWindow().getDecorView());
        View row = list.getChildAt(from);
        // Both events share one down time. The lift is stamped 900 ms later so it reads as the end
        // of one long press.
        long t = SystemClock.uptimeMillis();
        // The finger goes down 5 pixels into the source row, at x 10.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        // The long-click listener is called directly so the drag starts without waiting out a
        // long-press timeout.
        list.getOnItemLongClickListener().onItemLongClick(list, row, from, from);
        int y = list.getChildAt(to).getTop() + 5;
        // The lift comes with no move events; the drop target is the row under y, 5 pixels below
        // the target row's top.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void rules_dropKeepsRowZero_resetKeepsContents_titleCut_timeFormats() throws Exception {
        WatermarkEditActivity editor = openEditor();
        // The default titles are read before any change, so later checks compare against them.
        String nameTitle = rowTitle(editor, 0), partTitle = rowTitle(editor, 1), addressTitle = rowTitle(editor, ADDRESS);

        // a drop moves the row there; row 0 neither moves nor is displaced
        drag(editor, ADDRESS, 1);
        // Moving row 3 to 1 shifts the part row from 1 to 2.
        assertEquals(addressTitle, rowTitle(editor, 1));
        assertEquals(partTitle, rowTitle(editor, 2));
        // After the first drag the part row is at 2. Dropping it on row 0 and dragging row 0 onto
        // row 2 both leave the order unchanged.
        drag(editor, 2, 0);
        drag(editor, 0, 2);
        assertEquals(nameTitle, rowTitle(editor, 0));
        assertEquals(partTitle, rowTitle(editor, 2));

        // a title is cut to watermark_title_max_length (6) when it is edited again
        tapRow(editor, NAME);
        ((EditText) dialog().findViewById(R.id.content_edit_dialog_title_edt)).setText("工程项目名称全称");
        ((EditText) dialog().findViewById(R.id.content_edit_dialog_content_edt)).setText("滨江大桥");
        dialog().findViewById(R.id.content_edit_dialog_confirm_txt).performClick();
        tapRow(editor, NAME);
        // The eight-character title comes back as its first six characters.
        assertEquals("工程项目名称", ((EditText) dialog().findViewById(R.id.content_edit_dialog_title_edt)).getText().toString());
        // Cancel closes the dialog without saving the title again.
        dialog().findViewById(R.id.content_edit_dialog_cancel_txt).performClick();

        // reset: default titles and order come back; contents and history stay
        editor.findViewById(R.id.watermark_edit_reset_txt).performClick();
        // android.R.id.button1 is the positive button of the reset confirmation.
        dialog().findViewById(android.R.id.button1).performClick();
        // The main looper is idled so work the reset posts runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nameTitle, rowTitle(editor, 0));
        assertEquals(partTitle, rowTitle(editor, 1));
        assertEquals(addressTitle, rowTitle(editor, ADDRESS));
        assertEquals("滨江大桥", rowContent(editor, NAME));
        tapRow(editor, NAME);
        android.widget.ListView history = dialog().findViewById(R.id.content_edit_dialog_history_listView);
        // The history list's first entry is the name confirmed earlier, so the reset kept the
        // history.
        assertEquals("滨江大桥", String.valueOf(history.getAdapter().getItem(0)));
        dialog().findViewById(R.id.content_edit_dialog_cancel_txt).performClick();

        // the time row offers 7 formats; the chosen one formats the row
        String[] patterns = {"\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}", "\\d{4}\\.\\d{2}\\.\\d{2} 星期.", "星期. \\d{2}:\\d{2}",
                "\\d{4}\\.\\d{2}\\.\\d{2}", "\\d{4}\\.\\d{2}\\.\\d{2} 星期. \\d{2}:\\d{2}", "星期.", "\\d{2}:\\d{2}"};
        for (int i = 0; i < patterns.length; i++) {
            tapRow(editor, TIME);
            android.app.AlertDialog formats = (android.app.AlertDialog) dialog();
            // The time row's dialog lists seven formats every time it opens.
            assertEquals(7, formats.getListView().getCount());
            // Item i formats the row to match patterns[i]; item 0 gives text such as 2024.05.06
            // 08:30.
            shadowOf(formats).clickOnItem(i);
            String time = rowContent(editor, TIME);
            assertTrue(i + ": " + time, time.matches(patterns[i]));
        }
    }

    @Test
    public void editModeDateAndTimeShowInPreviewAndResult() {
        // EditActivity opens the editor in mode 1, where the time row takes a picked date and time
        Intent intent = new Intent(app, WatermarkEditActivity.class).putExtra("watermark_edit_mode", 1);
        // The editor is built straight from an intent with watermark_edit_mode 1, without the
        // camera screen, so main stays unset.
        WatermarkEditActivity editor = Robolectric.buildActivity(WatermarkEditActivity.class, intent).setup().get();
        layout(editor.getWindow().getDecorView());
        tapRow(editor, TIME);
        android.app.AlertDialog date = (android.app.AlertDialog) dialog();
        ((android.widget.DatePicker) date.findViewById(R.id.dialog_date_picker)).updateDate(2024, 4, 6);
        date.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The time dialog appears only after the date dialog's click is processed on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog time = (android.app.AlertDialog) dialog();
        android.widget.TimePicker picker = time.findViewById(R.id.dialog_time_picker);
        // Hour 8 and minute 30 are shown zero-padded as 08:30.
        picker.setCurrentHour(8);
        picker.setCurrentMinute(30);
        time.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The picked date and time are in the result intent as soon as the time dialog is
        // confirmed, while the editor is still open.
        assertEquals("2024.05.06 08:30", shadowOf(editor).getResultIntent().getStringExtra("watermark_edit_time"));
        assertEquals("2024.05.06 08:30", rowContent(editor, TIME));
        List<String> preview = visibleTexts(editor.findViewById(R.id.watermark_edit_preview_rl));
        assertTrue(preview.toString(), preview.contains("2024.05.06 08:30"));
    }
}
