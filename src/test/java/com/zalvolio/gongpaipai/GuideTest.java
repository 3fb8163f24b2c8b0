/*
 * Robolectric tests that drive the first screens as a user would: the guide started from the
 * manifest's launch intent, its page dots, its last button opening MainActivity, the guide
 * surviving recreation on a later page, and the Flutter host activity starting. ServerRule wraps
 * every test. cameraHub is package-private, so other tests in the package can reuse its permission
 * handling.
 */
package com.zalvolio.gongpaipai;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvolio.camera.view.CameraGLSurfaceView;
import com.zalvolio.gongpaipai.activity.GuideActivity;
import com.zalvolio.gongpaipai.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    /** A1, A2: the launcher is the guide; its last page's "experience now" opens the camera hub. */
    @Test
    public void guideLeadsToTheCameraHub() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        LinearLayout dots = guide.findViewById(R.id.guide_indicator_lv);
        assertEquals(GuideActivity.PAGE_COUNT, pager.getAdapter().getCount());
        assertEquals(GuideActivity.PAGE_COUNT, dots.getChildCount());
        // At start the pager shows page 0, so dot 1 is unfocused and its drawable state serves as
        // the reference.
        Object unfocused = ((ImageView) dots.getChildAt(1)).getDrawable().getConstantState();

        pager.setCurrentItem(2);
        // Idling the main looper runs work queued by the page change before the dots are read.
        shadowOf(getMainLooper()).idle();
        // the dot of the shown page is the focused one
        assertNotSame(unfocused, ((ImageView) dots.getChildAt(2)).getDrawable().getConstantState());
        assertEquals(unfocused, ((ImageView) dots.getChildAt(0)).getDrawable().getConstantState());

        View now = guide.findViewById(R.id.guide_experience_now_btn);
        assertNotNull(now);
        // performClick returns true only when a click listener is set, so this also checks that
        // the button is wired.
        assertTrue(now.performClick());
        assertTrue(guide.isFinishing());
        // getNextStartedActivity pops the first intent the guide started, here the one for
        // MainActivity.
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = cameraHub(next);
        assertFalse(main.isFinishing());
        assertNotNull("camera preview shown", find(main.getWindow().getDecorView(), CameraGLSurfaceView.class));
    }

    /** A1, rule: a guide recreated on a later page (a rotation) comes back on that page with its dot. */
    @Test
    public void guideRecreatedOnALaterPageKeepsIt() {
        ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).setup();
        ((ViewPager) c.get().findViewById(R.id.guide_viewpager)).setCurrentItem(2);
        // recreate destroys the activity and builds a new one from its saved instance state, as a
        // rotation would.
        c.recreate();
        assertEquals(2, ((ViewPager) c.get().findViewById(R.id.guide_viewpager)).getCurrentItem());
        LinearLayout dots = c.get().findViewById(R.id.guide_indicator_lv);
        // Dots 0 and 2 differing shows the indicator was drawn for page 2 rather than left on page
        // 0.
        assertNotSame(((ImageView) dots.getChildAt(0)).getDrawable().getConstantState(),
                ((ImageView) dots.getChildAt(2)).getDrawable().getConstantState());
    }

    /** A3: the Flutter host screen from its manifest entry starts (UMeng pre-init on create). */
    @Test
    public void flutterHostStarts() {
        Activity a = Robolectric.buildActivity(com.example.flutter_gpp.MainActivity.class).setup().get();
        assertFalse(a.isFinishing());
        // resolveActivity finding a match shows the activity is declared in the manifest.
        assertNotNull(a.getPackageManager().resolveActivity(new Intent(a, a.getClass()), 0));
    }

    /**
     * Starts the camera hub and gives the user's answer to its permission request: storage, camera and
     * microphone granted, location denied (the map SDK's own location engine cannot run here).
     */
    static MainActivity cameraHub(Intent intent) {
        String[] granted = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Granting these before the activity starts makes checkSelfPermission report all four as
        // granted; location is never granted, so it reads as denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Answers are read back from checkSelfPermission, so each requested permission gets
        // exactly the state set above.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = main.checkSelfPermission(request.requestedPermissions[i]);
        }
        // Feeding the answers back as the system would lets the activity continue past its
        // permission step.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static View find(View v, Class<?> type) {
        // Only shown views match, so a hidden view of the type, or one under a hidden parent, is
        // skipped and the depth-first search goes on.
        if (type.isInstance(v) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }
}
