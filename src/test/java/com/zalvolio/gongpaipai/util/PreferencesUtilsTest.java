/*
 * Pins the values PreferencesUtils returns for keys that were never stored: a null string, a
 * non-positive int and false. It also checks that one value of each type written under those same
 * keys reads back unchanged. The first test relies on nothing having been stored under these keys
 * yet. The int check accepts any value up to 0, so a default of 0 or -1 both pass.
 */
package com.zalvolio.gongpaipai.util;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * B14: TaskService tells a first start from a saved setting by getString(...) == null and getInt(...) <= 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesUtilsTest {

    @Test
    public void absentValuesAreNullOrNotPositive() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(PreferencesUtils.getString(context, "autoUploadstr"));
        assertTrue(PreferencesUtils.getInt(context, "task_exec_time") <= 0);
        assertFalse(PreferencesUtils.getBoolean(context, "autoUpload"));
    }

    @Test
    public void savedValuesAreReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtils.putString(context, "autoUploadstr", "autoUploadstr");
        PreferencesUtils.putInt(context, "task_exec_time", 30);
        PreferencesUtils.putBoolean(context, "autoUpload", true);
        assertEquals("autoUploadstr", PreferencesUtils.getString(context, "autoUploadstr"));
        assertEquals(30, PreferencesUtils.getInt(context, "task_exec_time"));
        assertTrue(PreferencesUtils.getBoolean(context, "autoUpload"));
    }
}
