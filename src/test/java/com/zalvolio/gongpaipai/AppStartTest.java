/*
 * Robolectric test that checks, in one method, that the running application is a GPPApplication
 * whose static context is its application context, that initFolder creates the watermark, source
 * and download folders, and that the manifest's launcher is GuideActivity.
 */
package com.zalvolio.gongpaipai;

import android.content.Intent;

import com.zalvolio.gongpaipai.activity.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A1: the application starts with its SDKs (behind the network guard) and the launcher comes from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndMakesItsFoldersWhenAsked() {
        GPPApplication app = (GPPApplication) RuntimeEnvironment.getApplication();
        assertEquals(app.getApplicationContext(), GPPApplication.getContext());

        // initFolder is called explicitly before the checks, so the test does not rely on startup
        // having made the folders.
        app.initFolder();
        assertTrue(new File(app.getWatermarkFolderPath()).isDirectory());
        assertTrue(new File(app.getSrcFolderPath()).isDirectory());
        assertTrue(new File(app.getDownloadFolderPath()).isDirectory());
        assertTrue(app.getWatermarkFolderPath().contains("GPP"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());
    }
}
