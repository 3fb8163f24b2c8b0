package com.zalvolio.gongpaipai.activity.user;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.wxapi.WXEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drives the account screens as a user would: starts, types, clicks, picks, and hands results back. */
final class AccountScreens {

    private AccountScreens() {
    }

    /** The camera hub as the guide's last page opens it, on a device that granted its permissions. */
    static ActivityController<MainActivity> main() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the screen {@code from} asked for last, checking it is {@code cls}. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Hands the result of a finished screen back to the one that started it for a result. */
    static void returnTo(Activity caller, ActivityController<?> finished) {
        Activity done = finished.get();
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a control in the dialog showing last (e.g. the register/login prompt). */
    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Waits for a single-choice list dialog (loaded from the server) and picks an item. */
    static void choose(int index) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing();
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    /** WeChat's answer to an auth request, where WeChat hands it to the app (WXEntryActivity). */
    static void weChatAnswers(String code) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        entry.onResp(resp);
    }

    /** Lets the main looper run for a while (to see that nothing arrives). */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Logs in through the login screen; returns it (finishing when the server accepted). */
    static LoginActivity logIn(ActivityController<LoginActivity> login, String phone, String password) {
        LoginActivity a = login.get();
        type(a, com.zalvolio.gongpaipai.R.id.login_phone_edt, phone);
        type(a, com.zalvolio.gongpaipai.R.id.login_password_edt, password);
        ShadowToast.reset();
        click(a, com.zalvolio.gongpaipai.R.id.login_btn);
        waitFor(() -> a.isFinishing() || toast() != null);
        return a;
    }
}
