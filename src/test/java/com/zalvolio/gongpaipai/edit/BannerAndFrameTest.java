/*
 * Drives the camera screen's mode wheel into two editors under Robolectric and checks what each
 * one stores and shows. Each test starts the camera screen and picks a mode. It takes the intent
 * the screen recorded as started and builds that activity by hand. It then works the editor's
 * views and dialogs and checks the shared preference handler. The banner test also hands the
 * result back to the camera screen. It then checks that the banner view shows the new title.
 */
package com.zalvolio.gongpaipai.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.TestUsers;
import com.zalvolio.gongpaipai.activity.BannerEditActivity;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.PhotoFrameEditActivity;
import com.zalvolio.gongpaipai.model.user.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.zalvolio.gongpaipai.TestUsers.field;
import static com.zalvolio.gongpaipai.activity.CameraFlow.layout;
import static com.zalvolio.gongpaipai.activity.CameraFlow.mode;
import static com.zalvolio.gongpaipai.activity.CameraFlow.startCameraScreen;
import static com.zalvolio.gongpaipai.activity.CameraFlow.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C2 (banner editor) and C3 (photo-frame theme), from the camera screen's mode wheel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BannerAndFrameTest {

    /**
     * This JUnit rule wraps every test in the class.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * This is the same application object the activities use, so the user set here and the
     * preferences read here are the ones the screens see.
     */
    private final GPPApplication app = (GPPApplication) RuntimeEnvironment.getApplication();

    /** Taps an item of the support-library list dialog on screen. */
    static void chooseItem(int position) {
        // The cast to the support-library AlertDialog means this helper only works when the most
        // recent dialog is of that type; any other dialog type throws ClassCastException.
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view comes from the adapter rather than from getChildAt, so the dialog needs no
        // layout pass, and the position is also passed as the item id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    @Test
    public void c2_editBanner() throws Exception {
        // banner mode is for a signed-in VIP
        User vip = new User();
        // The user is set on the application before the camera screen starts, so the screen reads
        // this VIP user when it is created.
        vip.setVipStatus(2);
        app.setUser(vip);
        MainActivity main = startCameraScreen();
        // Index 4 on the wheel is the mode whose banner view starts BannerEditActivity when
        // tapped, as the next assertion checks.
        mode(main, 4);
        TestUsers.<View>field(main, "bannerView").performClick();
        // Robolectric records started activities instead of launching them, so the editor is built
        // from this intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BannerEditActivity.class.getName(), intent.getComponent().getClassName());

        Activity editor = Robolectric.buildActivity(BannerEditActivity.class, intent).setup().get();
        // A layout pass is needed so the ListView has child views and getChildAt(0) returns a row.
        layout(editor.getWindow().getDecorView());
        ListView rows = editor.findViewById(R.id.banner_edit_listView);
        // Row 0 is the row whose content is the banner title, as the title assertion below shows.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content_edit_dialog_content_edt)).setText("安全生产月");
        ShadowDialog.getLatestDialog().findViewById(R.id.content_edit_dialog_confirm_txt).performClick();
        assertEquals("安全生产月", ((TextView) editor.findViewById(R.id.banner_edit_title_txt)).getText().toString());

        editor.findViewById(R.id.banner_edit_font_size_ll).performClick();
        // The second item of the font-size dialog is stored as index 1, so the index is
        // zero-based.
        chooseItem(1);
        assertEquals(1, app.getPreferenceHandler().getInt("banner_zoom_index", 0));
        // The title is already written to the banner_data preference while the editor is still
        // open.
        assertTrue(app.getPreferenceHandler().getString("banner_data", "").contains("安全生产月"));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The result goes back to the camera screen by hand, because the editor was built outside
        // the camera screen's own start.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(visibleTexts(field(main, "bannerView")).contains("安全生产月"));
    }

    @Test
    public void c3_choosePhotoFrameTheme() throws Exception {
        MainActivity main = startCameraScreen();
        mode(main, 3);
        // Selecting index 3 a second time, while it is already selected, is the step this test
        // uses to start PhotoFrameEditActivity.
        mode(main, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoFrameEditActivity.class.getName(), intent.getComponent().getClassName());

        Activity frame = Robolectric.buildActivity(PhotoFrameEditActivity.class, intent).setup().get();
        TextView preview = frame.findViewById(R.id.photo_frame_edit_vertical_txt);
        // The text itself is the failure message, so a mismatch shows what the preview held.
        assertTrue(preview.getText().toString(), preview.getText().toString().contains("工程名称: 点击编辑"));
        frame.findViewById(R.id.photo_frame_edit_theme_ll).performClick();
        // Theme item 1 is stored as index 1 and turns both the vertical and horizontal previews
        // white.
        chooseItem(1);
        assertEquals(1, app.getPreferenceHandler().getInt("photo_frame_theme_index", 0));
        assertEquals(Color.WHITE, preview.getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) frame.findViewById(R.id.photo_frame_edit_horizontal_txt)).getCurrentTextColor());
    }
}
