/*
 * Runs account jobs D1–D10 end to end under Robolectric, starting from MainActivity and moving
 * screen to screen. Each step clicks a view, takes the activity that click started with next, and
 * hands results back with returnTo. A rule gives each test its own stub server. The tests read SMS
 * codes from it, stage WeChat answers with weChatAnswers, and call its endpoints directly through
 * TestUsers. This lets them confirm what the screens stored both on the device and on the server.
 * Timing comes from waitFor, settle and idleFor, so the tests wait for the server's answers
 * instead of assuming them.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.TestUsers;
import com.zalvolio.gongpaipai.activity.BrowserActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.circle.SiteCircleActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupListActivity;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.ProgressWebView;
import com.zalvolio.gongpaipai.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.settle;
import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static com.zalvolio.gongpaipai.activity.user.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs D1–D10, from the camera hub through the account screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Each test gets a fresh rule instance, so registered users and sent codes are per test.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    @After
    public void forgetWeChat() {
        // Clears any staged WeChat answer after every test, so it cannot log in a later test's
        // login or register screen.
        WXEntryActivity.reset();
    }

    /** The profile dashboard, opened from the camera hub's account header. */
    private static ActivityController<UserInfoActivity> userInfo(ActivityController<MainActivity> main) {
        // The account header on the camera hub is what starts the dashboard.
        click(main.get(), R.id.user_fold_ll);
        return next(main.get(), UserInfoActivity.class);
    }

    /** The settings, opened once the dashboard's profile request has answered (a late answer would store the user again). */
    private static ActivityController<UserSettingActivity> settings(ActivityController<UserInfoActivity> userInfo) {
        settle();
        click(userInfo.get(), R.id.user_info_setting_imgBtn);
        return next(userInfo.get(), UserSettingActivity.class);
    }

    // D1
    @Test
    public void registerWithSmsCodeThenIndustryAndJob() {
        ActivityController<MainActivity> main = main();
        // Tapping the register image opens a dialog, and the button inside it starts the register
        // screen.
        click(main.get(), R.id.main_register_img);
        clickInDialog(R.id.register_login_dialog_btn);
        RegisterActivity reg = next(main.get(), RegisterActivity.class).get();
        String phone = TestUsers.newPhone();
        type(reg, R.id.register_phone_edt, phone);
        click(reg, R.id.register_get_message_code_txt);
        TextView getCode = reg.findViewById(R.id.register_get_message_code_txt);
        // The countdown starts at "120 s" and the button is disabled while it runs. Waiting for
        // "119 s" shows it counts down rather than staying fixed.
        waitFor(() -> "120 s".equals(getCode.getText().toString()));
        assertFalse(getCode.isEnabled());
        waitFor(() -> "119 s".equals(getCode.getText().toString()));
        type(reg, R.id.register_message_code_edt, serverRule.server.smsCode(phone));
        ((RadioButton) reg.findViewById(R.id.radio)).setChecked(true);
        click(reg, R.id.register_next_btn);
        waitFor(() -> reg.findViewById(R.id.register_step_2_ll).getVisibility() == View.VISIBLE);
        type(reg, R.id.register_nickname_edt, "老王");
        click(reg, R.id.register_industry_edt);
        // The pickers choose by position: industry item 1 and job item 3 come out as "市政工程 | 安全员"
        // on the camera hub below.
        choose(1);
        click(reg, R.id.register_job_edt);
        choose(3);
        type(reg, R.id.register_password_edt, "wang2024");
        type(reg, R.id.register_confirm_password_edt, "wang2024");
        click(reg, R.id.register_btn);
        waitFor(reg::isFinishing);
        assertEquals("注册成功", toast());
        User user = app().getUser_2();
        assertEquals(phone, user.getPhone());
        // The token is stored in the preferences under "user_token" as well as on the user object.
        assertEquals(user.getToken(), app().getPreferenceHandler().getString("user_token", ""));
        // Pausing and resuming the hub makes it show the newly stored user; the test asserts its
        // header only after that.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.main_register_img).getVisibility());
        assertEquals("老王", text(main.get(), R.id.main_nickname_img));
        assertEquals("市政工程 | 安全员", text(main.get(), R.id.main_industry_job_img));
    }

    // D2
    @Test
    public void logInWithPhoneAndPassword() {
        // The helper registers with null industry and job, and the hub later shows that account as
        // "房屋建筑 | 施工员".
        User user = TestUsers.register(serverRule.server, TestUsers.newPhone(), null, null);
        ActivityController<MainActivity> main = main();
        click(main.get(), R.id.main_register_img);
        clickInDialog(R.id.register_login_dialog_login_txt);
        LoginActivity login = logIn(next(main.get(), LoginActivity.class), user.getPhone(), TestUsers.PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals("登录成功", toast());
        assertEquals(user.getId(), app().getUser_2().getId());
        assertTrue(app().getUserToken().length() > 0);
        main.pause().resume();
        assertEquals(user.getNickname(), text(main.get(), R.id.main_nickname_img));
        assertEquals("房屋建筑 | 施工员", text(main.get(), R.id.main_industry_job_img));
    }

    // D3
    @Test
    public void registerWithWeChatAndBindANewPhone() {
        ActivityController<MainActivity> main = main();
        click(main.get(), R.id.main_register_img);
        clickInDialog(R.id.register_login_dialog_btn);
        ActivityController<RegisterActivity> reg = next(main.get(), RegisterActivity.class);
        click(reg.get(), R.id.register_wx_img);
        // With no WeChat answer staged, the click only shows this toast.
        assertEquals("您还没有安装微信", toast());
        weChatAnswers("wx-account-3");
        // The staged answer is picked up on resume. The register screen then finishes and opens
        // the bind screen.
        reg.pause().resume();
        waitFor(reg.get()::isFinishing); // this WeChat account has no phone yet
        BindInfoActivity bind = next(reg.get(), BindInfoActivity.class).get();
        String phone = TestUsers.newPhone();
        type(bind, R.id.bind_info_phone_edt, phone);
        click(bind, R.id.bind_info_get_message_code_txt);
        waitFor(() -> "120 s".equals(text(bind, R.id.bind_info_get_message_code_txt)));
        type(bind, R.id.bind_info_message_code_edt, serverRule.server.smsCode(phone));
        click(bind, R.id.bind_info_confirm_1_btn);
        // Step 2 appears because the phone is new and still needs industry, job and password.
        waitFor(() -> bind.findViewById(R.id.bind_info_step_2_ll).getVisibility() == View.VISIBLE); // a new phone
        click(bind, R.id.bind_info_industry_edt);
        choose(0);
        click(bind, R.id.bind_info_job_edt);
        choose(0);
        type(bind, R.id.bind_info_password_edt, "wxpass66");
        type(bind, R.id.bind_info_confirm_password_edt, "wxpass66");
        click(bind, R.id.bind_info_confirm_2_btn);
        waitFor(bind::isFinishing);
        assertEquals("绑定成功", toast());
        long id = app().getUser_2().getId();
        assertEquals(phone, app().getUser_2().getPhone());

        // after a logout the login screen waits for a new WeChat answer, which logs straight in
        app().logout();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The earlier WeChat answer has been used, so a second of idle time passes without a
        // login.
        idleFor(1000);
        assertNull(app().getUser_2());
        click(login.get(), R.id.login_wx_img);
        // A fresh answer for the same WeChat account, picked up on resume, logs straight in to the
        // user created by the bind.
        weChatAnswers("wx-account-3");
        login.pause().resume();
        waitFor(login.get()::isFinishing);
        assertEquals(id, app().getUser_2().getId());
        app().logout();
        // The password set on the bind screen also works for an ordinary phone login.
        assertTrue(logIn(Robolectric.buildActivity(LoginActivity.class).setup(), phone, "wxpass66").isFinishing());
    }

    // D4
    @Test
    public void resetAForgottenPassword() {
        User user = TestUsers.register(serverRule.server, TestUsers.newPhone(), null, null);
        ActivityController<MainActivity> main = main();
        click(main.get(), R.id.main_register_img);
        clickInDialog(R.id.register_login_dialog_login_txt);
        // The login controller is kept so it can be reused for the login with the new password.
        ActivityController<LoginActivity> login = next(main.get(), LoginActivity.class);
        click(login.get(), R.id.login_forget_password_txt);
        PasswordForgetActivity forget = next(login.get(), PasswordForgetActivity.class).get();
        type(forget, R.id.password_forget_phone_edt, user.getPhone());
        click(forget, R.id.password_forget_get_message_code_txt);
        waitFor(() -> "120 s".equals(text(forget, R.id.password_forget_get_message_code_txt)));
        type(forget, R.id.password_forget_message_code_edt, serverRule.server.smsCode(user.getPhone()));
        type(forget, R.id.password_forget_password_edt, "newpass77");
        type(forget, R.id.password_forget_confirm_password_edt, "newpass77");
        click(forget, R.id.password_forget_save_btn);
        waitFor(forget::isFinishing);
        assertEquals("保存成功", toast());
        // The reset password works on the same login screen once the forgot-password screen has
        // closed.
        assertTrue(logIn(login, user.getPhone(), "newpass77").isFinishing());
        assertEquals(user.getId(), app().getUser_2().getId());
    }

    // D5
    @Test
    public void changePasswordThenLogInAgain() {
        User user = TestUsers.loggedIn(serverRule.server);
        ActivityController<MainActivity> main = main();
        ActivityController<UserInfoActivity> info = userInfo(main);
        // The settle inside settings keeps a late profile answer from storing the user again after
        // the password change clears it.
        ActivityController<UserSettingActivity> setting = settings(info);
        click(setting.get(), R.id.user_setting_update_password_ll);
        ActivityController<PasswordUpdateActivity> update = next(setting.get(), PasswordUpdateActivity.class);
        type(update.get(), R.id.password_update_old_edt, TestUsers.PASSWORD);
        type(update.get(), R.id.password_update_new_edt, "changed88");
        type(update.get(), R.id.password_update_confirm_edt, "changed88");
        click(update.get(), R.id.password_update_save_btn);
        waitFor(update.get()::isFinishing);
        // Handing the result back to the settings makes them clear the stored user and close. The
        // hub then opens the login screen.
        returnTo(setting.get(), update);
        assertNull(app().getUser_2());
        assertTrue(setting.get().isFinishing());
        returnTo(info.get(), setting);
        returnTo(main.get(), info);
        ActivityController<LoginActivity> login = next(main.get(), LoginActivity.class);
        // The old password is refused and the screen stays open. The same controller then logs in
        // with the new one.
        assertFalse(logIn(login, user.getPhone(), TestUsers.PASSWORD).isFinishing());
        assertEquals("手机号或密码错误", toast());
        assertTrue(logIn(login, user.getPhone(), "changed88").isFinishing());
        // The change invalidates the token issued before it, so the server now refuses it with
        // 401.
        assertTrue(refused("http://api.example/client/user/detail", user.getToken()));
    }

    // D6
    @Test
    public void logOut() {
        User user = TestUsers.loggedIn(serverRule.server);
        ActivityController<MainActivity> main = main();
        ActivityController<UserInfoActivity> info = userInfo(main);
        ActivityController<UserSettingActivity> setting = settings(info);
        click(setting.get(), R.id.user_setting_logout_ll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(setting.get()::isFinishing);
        assertNull(app().getUser_2());
        // The default passed is true, so this passes only if logout actually stored false for auto
        // login.
        assertFalse(app().getPreferenceHandler().getBoolean("auto_login", true));
        returnTo(info.get(), setting);
        returnTo(main.get(), info);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.main_register_img).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.main_user_info_ll).getVisibility());
        // After logout the hub has started the login screen; next takes it so the test knows it
        // was started.
        next(main.get(), LoginActivity.class);
        assertTrue(refused("http://api.example/client/user/detail", user.getToken()));
    }

    // D7
    @Test
    public void profileDashboard() {
        User user = TestUsers.loggedIn(serverRule.server);
        // The new user is registered with the first user's own invite code, which makes the first
        // user's invite total 1 once user/detail answers.
        TestUsers.register(serverRule.server, TestUsers.newPhone(), null, user.getSelfCode());
        UserInfoActivity info = userInfo(main()).get();
        assertEquals(user.getNickname(), text(info, R.id.user_info_nickname_txt));
        waitFor(() -> app().getUser_2().getInviteTol() == 1); // user/detail came back
        assertEquals("房屋建筑 | 施工员", text(info, R.id.user_info_industry_job_txt));
        assertEquals(user.getSelfCode(), text(info, R.id.user_info_invite_code_txt));
        assertTrue(text(info, R.id.user_info_invite_record_txt).contains("1"));
        assertTrue(text(info, R.id.user_info_invite_ranking_txt).contains("1"));
        // A new account shows no used storage out of 1024MB, and no projects.
        assertEquals("个人容量  0.00MB/1024MB", text(info, R.id.user_info_fold_size_txt));
        assertEquals("0", text(info, R.id.user_info_project_count_txt));

        // A LinkedHashMap keeps the click order. Two different views both lead to
        // CloudAlbumActivity.
        Map<Integer, Class<?>> links = new LinkedHashMap<>();
        links.put(R.id.user_info_setting_imgBtn, UserSettingActivity.class);
        links.put(R.id.walletinfo_ll, WalletInfoActivity.class);
        links.put(R.id.user_info_month_report_ll, MonthReportActivity.class);
        links.put(R.id.user_info_project_group_ll, ProjectGroupListActivity.class);
        links.put(R.id.user_info_message_notice_ll, MessageNoticeActivity.class);
        links.put(R.id.user_info_site_circle_ll, SiteCircleActivity.class);
        links.put(R.id.project_file_layout, CloudAlbumActivity.class);
        links.put(R.id.user_fold, CloudAlbumActivity.class);
        links.put(R.id.user_info_act_vip_img, ActVipActivity.class);
        links.put(R.id.user_info_invite_code_ll, InviteFriendActivity.class);
        links.put(R.id.user_info_invite_record_ll, InviteRecordActivity.class);
        links.put(R.id.user_info_invite_ranking_ll, InviteRankingActivity.class);
        links.put(R.id.user_info_my_vip_ll, BuyVipActivity.class);
        links.put(R.id.user_info_my_data_ll, BuyDataPackageActivity.class);
        links.put(R.id.user_info_feedback_ll, FeedbackActivity.class);
        for (Map.Entry<Integer, Class<?>> link : links.entrySet()) {
            click(info, link.getKey());
            // getNextStartedActivity takes the intent out of the queue, so each pass sees only the
            // activity its own click started.
            assertEquals(link.getValue().getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // D8
    @Test
    public void changeAvatarNicknameIndustryAndJob() throws Exception {
        TestUsers.loggedIn(serverRule.server);
        ActivityController<MainActivity> main = main();
        ActivityController<UserInfoActivity> info = userInfo(main);
        ActivityController<UserSettingActivity> setting = settings(info);
        UserSettingActivity s = setting.get();
        // Without this wait, a refresh answered after an edit could put the old nickname or
        // industry back on the screen.
        TestUsers.settle();   // the screens' own user/detail refreshes answer first

        click(s, R.id.user_setting_nickname_ll);
        ActivityController<NicknameEditActivity> nick = next(s, NicknameEditActivity.class);
        // The surrounding spaces are trimmed, so the settings show "张工".
        type(nick.get(), R.id.nickname_edit_edt, " 张工 ");
        click(nick.get(), R.id.nickname_edit_save_btn);
        waitFor(nick.get()::isFinishing);
        returnTo(s, nick);
        waitFor(() -> "张工".equals(text(s, R.id.user_setting_nickname_txt)));

        click(s, R.id.user_setting_industry_ll);
        // Industry item 4 is "装饰装修" and job item 5 is "监理", as the waits below confirm.
        choose(4);
        waitFor(() -> "装饰装修".equals(text(s, R.id.user_setting_industry_txt)));
        click(s, R.id.user_setting_job_ll);
        choose(5);
        waitFor(() -> "监理".equals(text(s, R.id.user_setting_job_txt)));

        // the gallery picks a picture, the crop screen writes its output where it was asked to
        String placeholder = app().getUser_2().getHeadImg();                 // a new account's avatar
        click(s, R.id.user_setting_icon_ll);
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is a gallery content URI, and the screen replies by starting a crop
        // request.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(s).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request carries its output location. The test writes a 256×256 JPEG at quality
        // 90 there, in place of the crop screen.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap face = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            f.write(jpeg.toByteArray());
        }
        // The crop result carries no data, so the screen must read the file it asked for.
        shadowOf(s).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(() -> !placeholder.equals(app().getUser_2().getHeadImg()));
        // The cropped file is removed once the avatar has changed.
        assertFalse(new File(out.getPath()).exists());

        // the changes come back from the server in user/detail
        User fresh = GsonUtil.parserJsonToBean(TestUsers.callJson("http://api.example/client/user/detail", app().getUserToken(), ""), User.class);
        assertEquals("张工", fresh.getNickname());
        assertEquals("装饰装修", fresh.getIndustry());
        assertEquals("监理", fresh.getJob());
        assertEquals(app().getUser_2().getHeadImg(), fresh.getHeadImg());
        // The served avatar has exactly the byte count of the JPEG written above, so it was
        // uploaded and served unchanged.
        assertEquals(jpeg.size(), new URL(fresh.getHeadImg()).openConnection().getContentLength()); // served back
    }

    // D9
    @Test
    public void bindWeChatToTheLoggedInAccount() {
        User user = TestUsers.loggedIn(serverRule.server);
        ActivityController<MainActivity> main = main();
        ActivityController<UserInfoActivity> info = userInfo(main);
        ActivityController<UserSettingActivity> setting = settings(info);
        // The row reads "未绑定" before the bind and "已绑定" after it, and is then disabled so the
        // account cannot be bound twice.
        assertEquals("未绑定", text(setting.get(), R.id.user_setting_bind_wx_txt));
        click(setting.get(), R.id.user_setting_bind_wx_ll);
        assertEquals("您还没有安装微信", toast());
        weChatAnswers("wx-account-9");
        // The staged answer is picked up when the settings resume.
        setting.pause().resume();
        waitFor(() -> "已绑定".equals(text(setting.get(), R.id.user_setting_bind_wx_txt)));
        assertFalse(setting.get().findViewById(R.id.user_setting_bind_wx_ll).isEnabled());

        // log out: the login screen that opens does not reuse WeChat's used answer
        click(setting.get(), R.id.user_setting_logout_ll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(setting.get()::isFinishing);
        returnTo(info.get(), setting);
        returnTo(main.get(), info);
        ActivityController<LoginActivity> login = next(main.get(), LoginActivity.class);
        // A second of idle time shows the login screen does not use the WeChat answer the bind
        // already used.
        idleFor(1000);
        assertNull(app().getUser_2());
        assertFalse(login.get().isFinishing());

        // a new WeChat login with that account logs in to the bound user
        weChatAnswers("wx-account-9");
        login.pause().resume();
        waitFor(login.get()::isFinishing);
        assertEquals(user.getId(), app().getUser_2().getId());
    }

    // D10
    @Test
    public void readTheAgreementAndPrivacyPages() throws Exception {
        ActivityController<MainActivity> main = main();
        click(main.get(), R.id.main_register_img);
        clickInDialog(R.id.register_login_dialog_btn);
        RegisterActivity reg = next(main.get(), RegisterActivity.class).get();
        TextView p = reg.findViewById(R.id.p_text);
        // The agreement line holds two clickable spans: the first opens the user agreement and the
        // second the privacy policy, matching the pages and titles arrays.
        ClickableSpan[] links = ((Spanned) p.getText()).getSpans(0, p.getText().length(), ClickableSpan.class);
        String[] pages = {"user_agreement.html", "privacy_policy.html"};
        String[] titles = {"用户协议", "隐私政策"};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(p);
            BrowserActivity browser = next(reg, BrowserActivity.class).get();
            ProgressWebView web = browser.findViewById(R.id.browser_webView);
            // Each link opens the browser screen on the asset file of the same name.
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            String html;
            try (Scanner sc = new Scanner(app().getAssets().open(pages[i]), "UTF-8")) {
                // The "\A" delimiter matches only at the start of the input, so next() returns the
                // whole file as one token.
                html = sc.useDelimiter("\\A").next();
            }
            // "(?s)" lets "." match line breaks, and the lazy group keeps only the text between
            // the first title tags.
            String title = html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
            assertEquals(titles[i], title);
            // Robolectric does not render pages, so the title is passed to the page's chrome
            // client by hand, and the browser screen must put it in its title bar.
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, title); // the page's title, as the renderer reports it
            assertEquals(titles[i], text(browser, R.id.browser_title_txt));
        }
    }

    /** Whether the server refuses this token (401) on a logged-in call. */
    private static boolean refused(String url, String token) {
        // callJson signals a failed call with an AssertionError.
        try {
            TestUsers.callJson(url, token, "");
            // A call that succeeds means the token is still accepted.
            return false;
        } catch (AssertionError e) {
            // Only a 401 counts as refused. Any other failure returns false, so a server fault
            // cannot pass for a revoked token.
            return e.getMessage().contains(": 401 ");
        }
    }
}
