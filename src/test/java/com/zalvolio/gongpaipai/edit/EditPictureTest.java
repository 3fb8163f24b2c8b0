/*
 * Covers adding a watermark and a tag to a picture from the device and picking one or several
 * pictures from the media list. Real bitmaps are needed here, so the tests run under NATIVE
 * graphics and pixels can be read back. In the first test, a JPEG is written to the cache and
 * listed as device media. The edit screen opens from the camera screen, and the picker result is
 * passed back to it by hand. The test then saves and checks the output file's name and pixels. The
 * second test starts the picker in multiple mode, taps ten items, and checks that only the first
 * nine are sent.
 */
package com.zalvolio.gongpaipai.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.activity.EditActivity;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.SystemPicActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static com.zalvolio.gongpaipai.activity.CameraFlow.deviceHolds;
import static com.zalvolio.gongpaipai.activity.CameraFlow.layout;
import static com.zalvolio.gongpaipai.activity.CameraFlow.mode;
import static com.zalvolio.gongpaipai.activity.CameraFlow.startCameraScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C4 (add watermark and tag to a picture) and C5 (pick pictures from the device's media store). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPictureTest {

    /**
     * This JUnit rule wraps every test in the class.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    private final GPPApplication app = (GPPApplication) RuntimeEnvironment.getApplication();

    /**
     * Writes a solid-colour 800x600 image as a JPEG and returns its path. Because JPEG is lossy,
     * pixel checks later allow a tolerance.
     */
    private static String picture(String name, int color) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 95 keeps the colour close enough that the later checks, with a tolerance of
            // 12 and 40 per channel, hold.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f.getPath();
    }

    /**
     * Takes the activity the caller last started, checks that it is the picker, and returns the
     * picker built and laid out with its grid filled.
     */
    private static Activity pickerFor(Activity caller) throws Exception {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(SystemPicActivity.class.getName(), intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(SystemPicActivity.class, intent).setup().get();
        final GridView grid = picker.findViewById(R.id.system_pic_gridView);
        // The grid's adapter is not necessarily set when setup returns, so the test waits for it
        // before the layout pass that creates the grid's child views.
        waitFor(() -> grid.getAdapter() != null);
        layout(picker.getWindow().getDecorView());
        return picker;
    }

    @Test
    public void c4_addWatermarkAndTagToPicture_c5_singlePick() throws Exception {
        String site = picture("site.jpg", 0xff2060c0);
        // The blue site picture is listed first, so grid item 0 is the picture whose blue the
        // saved output is checked against.
        deviceHolds(site, picture("older.jpg", 0xff000000));
        MainActivity main = startCameraScreen();
        // The wheel is kept so its selection can be checked after the edit screen returns.
        android.widget.Gallery wheel = main.findViewById(R.id.main_shoot_mode_gallery);
        mode(main, 3);
        // Selecting index 3 and then index 1 starts EditActivity, as the next assertion checks.
        mode(main, 1);
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editIntent.getComponent().getClassName());

        // the edit screen opens the picker at once (C5, single): a tap returns that picture
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent).setup().get();
        // The edit screen starts the picker during setup, so the picker intent is already recorded
        // here.
        Activity picker = pickerFor(edit);
        GridView grid = picker.findViewById(R.id.system_pic_gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are copied into the edit screen by hand, since
        // the two activities were built separately.
        shadowOf(edit).receiveResult(new Intent(edit, SystemPicActivity.class), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        layout(edit.getWindow().getDecorView());
        final android.widget.ImageView image = edit.findViewById(R.id.edit_img);
        // The picked picture reaches the ImageView only after it is loaded, so the test waits for
        // a drawable before laying out again at the picture's size.
        waitFor(() -> image.getDrawable() != null);
        layout(edit.getWindow().getDecorView());

        edit.findViewById(R.id.edit_bottom_watermark_imgBtn).performClick();
        edit.findViewById(R.id.edit_bottom_tag_imgBtn).performClick();
        GridView tags = ShadowDialog.getLatestDialog().findViewById(R.id.tag_dialog_gridView);
        // No view is passed; the tag is chosen by position 2 alone.
        tags.performItemClick(null, 2, 2);
        layout(edit.getWindow().getDecorView());
        edit.findViewById(R.id.edit_save_txt).performClick();
        // Saving ends with the edit screen finishing, so the wait ends once the file is written
        // and the result is set.
        waitFor(() -> edit.isFinishing());

        String out = shadowOf(edit).getResultIntent().getStringExtra("path");
        // The output is expected as a number, an underscore and 999, in the WatermarkFiles folder.
        assertTrue(out, out.matches(".*/WatermarkFiles/\\d+_999\\.jpg"));
        Bitmap saved = BitmapFactory.decodeStream(new java.io.FileInputStream(out));
        // The saved picture keeps the source width of 800.
        assertEquals(800, saved.getWidth());
        int blue = saved.getPixel(400, 300);
        // the picture stays in the middle; the watermark (bottom left) and the tag (top right) cover its corners
        assertTrue(Math.abs(((blue >> 16) & 0xff) - 0x20) < 12 && Math.abs((blue & 0xff) - 0xc0) < 12);
        // This is the bottom-left quarter, x 0 to 400 and y 300 to 600, which is 200 by 150 =
        // 30000 samples at step 2. More than 100 off-blue samples shows something was drawn there.
        assertTrue(changed(saved, 0, 300, 400, 600) > 100);
        assertTrue(changed(saved, 400, 0, 800, 300) > 100);
        // This is the centre band 200 by 100, which is 100 by 50 = 5000 samples. None may differ,
        // so neither overlay reaches the middle.
        assertEquals(0, changed(saved, 300, 250, 500, 350));

        // back on the camera screen, the mode wheel shows the photo-frame mode it left
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // After the edit screen returns, the wheel is back on index 3, the mode selected before
        // index 1.
        assertEquals(3, wheel.getSelectedItemPosition());
    }

    /** How many pixels of the region are not the picture's own blue. */
    private static int changed(Bitmap b, int left, int top, int right, int bottom) {
        // The count covers half-open ranges [left, right) and [top, bottom), sampling every second
        // pixel on each axis, so a 400x300 region gives 200 * 150 = 30000 samples.
        int n = 0;
        for (int x = left; x < right; x += 2) {
            for (int y = top; y < bottom; y += 2) {
                int p = b.getPixel(x, y);
                // A pixel counts as changed when its red differs from 0x20 or its blue differs
                // from 0xc0 by more than 40. That margin is wider than the centre check's 12, so
                // JPEG noise alone does not count.
                if (Math.abs(((p >> 16) & 0xff) - 0x20) > 40 || Math.abs((p & 0xff) - 0xc0) > 40) n++;
            }
        }
        return n;
    }

    @Test
    public void c5_multiplePickUpToNine() throws Exception {
        // These ten paths are only listed as media, in order p0 to p9. No files are written for
        // them.
        String[] ten = new String[10];
        for (int i = 0; i < ten.length; i++) {
            ten[i] = "/sdcard/DCIM/Camera/p" + i + ".jpg";
        }
        deviceHolds(ten);
        // A bare Activity serves as the caller, so the picker is tested without the edit screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Mode 1 is the multiple-pick mode checked here, and request code 7 is only used to start
        // the picker for a result.
        caller.startActivityForResult(new Intent(caller, SystemPicActivity.class).putExtra("system_pic_mode", 1), 7);
        Activity picker = pickerFor(caller);
        GridView grid = picker.findViewById(R.id.system_pic_gridView);
        for (int i = 0; i < 10; i++) {
            // All ten items are tapped. The tenth tap comes after the limit of nine and leaves the
            // selection unchanged.
            grid.performItemClick(null, i, i);
        }
        TextView send = picker.findViewById(R.id.system_pic_send_txt);
        // The send button shows the count as picked/limit, which here is 9/9.
        assertEquals("发送9/9", send.getText().toString());
        send.performClick();
        // The result holds p0 to p8 in tap order, so the tenth path is left out.
        assertArrayEquals(Arrays.copyOf(ten, 9), shadowOf(picker).getResultIntent().getStringArrayExtra("system_pic_path_list"));
    }
}
