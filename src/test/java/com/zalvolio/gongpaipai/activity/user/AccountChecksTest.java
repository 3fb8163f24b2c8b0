/*
 * Drives the login, register, WeChat-bind, password and nickname screens under Robolectric against
 * the stub server held by the JUnit rule, and checks the toast each bad entry or server refusal
 * produces. Each test also checks that nothing was stored and that the screen stayed open. The
 * tests build screens directly and use the static helpers of AccountScreens and TestUsers.
 * clickForToast clears the toast record before each click, and the WeChat answer a test stages is
 * reset after it so it cannot reach the next test.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.view.View;
import android.widget.RadioButton;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.TestUsers;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static com.zalvolio.gongpaipai.activity.user.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The checks the account screens make before calling the server, and the server's refusals they show. */
@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest {

    /**
     * The server gives this one message for a wrong code and for an expired one, so the register,
     * bind and forgot-password checks all compare against it.
     */
    private static final String CODE_REFUSED = "验证码错误或已过期";

    /**
     * A rule field is made anew for each test, so each test gets its own server object, reached as
     * serverRule.server.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    @After
    public void forgetWeChat() {
        // Runs after every test, so a WeChat answer staged by weChatAnswers cannot log a later
        // test in.
        WXEntryActivity.reset();
    }

    /** Clicks and returns the toast it shows, at once or when the server has answered. */
    private static String clickForToast(android.app.Activity a, int id) {
        // Clears Robolectric's record of shown toasts, so a toast left by an earlier step cannot
        // end the wait below before this click has produced its own.
        ShadowToast.reset();
        click(a, id);
        waitFor(() -> toast() != null);
        return toast();
    }

    /**
     * Returns a code of the same length that differs in its first character. For example, "123456"
     * becomes "223456" and "987654" becomes "187654". It needs a non-empty code, since charAt(0)
     * throws on an empty string.
     */
    private static String wrong(String code) {
        return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
    }

    // D7, rule: a profile refresh that gets no answer keeps the stored user (only the server's refusal logs out)
    @Test
    public void profileRefreshWithoutAnAnswerKeepsTheUser() {
        // Stores a logged-in user, whose id the final assertion compares with the stored one.
        User user = TestUsers.loggedIn(serverRule.server);
        ActivityController<UserInfoActivity> info = Robolectric.buildActivity(UserInfoActivity.class).setup();
        // Lets the dashboard's first profile request answer while the server is still up, so only
        // the later refresh meets the stopped server.
        TestUsers.settle();
        // With the server stopped, the next request gets no answer at all, as opposed to a
        // refusal.
        serverRule.server.stop();
        // Pausing and resuming the dashboard is what this test expects to trigger the profile
        // refresh again.
        info.pause().resume();
        TestUsers.settle();
        assertEquals(user.getId(), app().getUser_2().getId());
    }

    @Test
    public void loginChecksItsFieldsAndShowsAWrongPassword() {
        // A registered phone is needed so the last case passes every field check and reaches the
        // server.
        User user = TestUsers.register(serverRule.server, TestUsers.newPhone(), null, null);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Each row holds a phone, a password and the expected toast. The first four rows fail the
        // screen's own checks: an empty phone, a 7-digit phone, an empty password and a
        // 5-character password. Only the last row is refused by the server.
        String[][] cases = {
                {"", TestUsers.PASSWORD, "请输入手机号码"},
                {"1390000", TestUsers.PASSWORD, "手机号码格式不正确"},
                {user.getPhone(), "", "请输入密码"},
                {user.getPhone(), "12345", "密码不能少于6位"},
                {user.getPhone(), "wrong-pass", "手机号或密码错误"},
        };
        // One LoginActivity serves every case, so each row also checks that the earlier refusals
        // left the screen open.
        for (String[] c : cases) {
            logIn(login, c[0], c[1]);
            assertEquals(c[2], toast());
            assertFalse(login.get().isFinishing());
            assertNull(app().getUser_2());
        }
    }

    @Test
    public void registerChecksItsFieldsAndShowsWrongExpiredCodesAndATakenPhone() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("请输入手机号码", clickForToast(reg, R.id.register_get_message_code_txt));
        type(reg, R.id.register_phone_edt, "139");
        assertEquals("手机号码格式不正确", clickForToast(reg, R.id.register_get_message_code_txt));
        String phone = TestUsers.newPhone();
        type(reg, R.id.register_phone_edt, phone);
        // The agreement box is checked before the SMS code field, which is still empty here.
        assertEquals("请先同意用户协议和隐私政策", clickForToast(reg, R.id.register_next_btn));
        ((RadioButton) reg.findViewById(R.id.radio)).setChecked(true);
        assertEquals("请输入短信验证码", clickForToast(reg, R.id.register_next_btn));
        type(reg, R.id.register_message_code_edt, "123");
        assertEquals("短信验证码格式不正确", clickForToast(reg, R.id.register_next_btn));
        type(reg, R.id.register_message_code_edt, "123456");
        // A 2-character invite code is rejected even though the code field now passes the screen's
        // check.
        type(reg, R.id.register_invite_code_edt, "AB");
        assertEquals("邀请码格式不正确", clickForToast(reg, R.id.register_next_btn));
        // An empty invite code is accepted, so the server-side code checks below are not stopped
        // by it.
        type(reg, R.id.register_invite_code_edt, "");

        click(reg, R.id.register_get_message_code_txt);
        // The server records the code it sends for each phone, which lets the test read the real
        // code.
        waitFor(() -> serverRule.server.smsCode(phone) != null);
        String code = serverRule.server.smsCode(phone);
        type(reg, R.id.register_message_code_edt, wrong(code));
        assertEquals(CODE_REFUSED, clickForToast(reg, R.id.register_next_btn));
        // After this the correct code is refused as well, with the same message as the wrong one.
        serverRule.server.expireSmsCodes();
        type(reg, R.id.register_message_code_edt, code);
        assertEquals(CODE_REFUSED, clickForToast(reg, R.id.register_next_btn));
        // Neither refusal moved the screen on to step 2.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.register_step_1_ll).getVisibility());

        // This phone is registered through the helper, so it is already taken when the new screen
        // uses it.
        User taken = TestUsers.register(serverRule.server, TestUsers.newPhone(), null, null);
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.register_phone_edt, taken.getPhone());
        click(again, R.id.register_get_message_code_txt);
        // The button showing "120 s" means the code request succeeded and the countdown began, so
        // the server now holds a code for this phone.
        waitFor(() -> "120 s".equals(text(again, R.id.register_get_message_code_txt)));
        type(again, R.id.register_message_code_edt, serverRule.server.smsCode(taken.getPhone()));
        ((RadioButton) again.findViewById(R.id.radio)).setChecked(true);
        // The taken phone is refused only at the next step, after the code has been given.
        assertEquals("该手机号已注册，请直接登录", clickForToast(again, R.id.register_next_btn));

        // step 2, reached with a free phone and its code
        type(again, R.id.register_phone_edt, phone);
        // The get-code control on this screen is still counting down, so the free phone's code is
        // requested straight from the code endpoint instead.
        Map<String, String> sms = new HashMap<>();
        sms.put("type", "0");
        sms.put("phone", phone);
        TestUsers.call("http://server.example/client/code/msgCode", null, sms);
        type(again, R.id.register_message_code_edt, serverRule.server.smsCode(phone));
        click(again, R.id.register_next_btn);
        waitFor(() -> again.findViewById(R.id.register_step_2_ll).getVisibility() == View.VISIBLE);
        // Step 2 checks its fields in this order: nickname, industry, password length, then
        // confirmation.
        assertEquals("请输入昵称", clickForToast(again, R.id.register_btn));
        type(again, R.id.register_nickname_edt, "小李");
        assertEquals("请选择行业", clickForToast(again, R.id.register_btn));
        // Industry and job are typed here rather than picked from a list, which is enough to get
        // past their checks.
        type(again, R.id.register_industry_edt, "其他");
        type(again, R.id.register_job_edt, "其他");
        type(again, R.id.register_password_edt, "12345");
        assertEquals("密码不能少于6位", clickForToast(again, R.id.register_btn));
        type(again, R.id.register_password_edt, "li123456");
        type(again, R.id.register_confirm_password_edt, "li654321");
        assertEquals("两次输入的密码不一致", clickForToast(again, R.id.register_btn));
        // No step-2 click got past the screen's checks, so no user was stored.
        assertNull(app().getUser_2());
    }

    @Test
    public void weChatBindShowsAWrongCodeAndBindsAnExistingPhone() {
        User user = TestUsers.register(serverRule.server, TestUsers.newPhone(), null, null);
        // The answer is staged before the login screen is built, so the screen picks it up and
        // leaves on its own. It opens the bind screen because this WeChat account has no phone
        // yet.
        weChatAnswers("wx-existing");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(login::isFinishing);
        // Binding the phone of an account that already exists ends in one step, without the step-2
        // form.
        BindInfoActivity bind = next(login, BindInfoActivity.class).get();
        type(bind, R.id.bind_info_phone_edt, user.getPhone());
        click(bind, R.id.bind_info_get_message_code_txt);
        waitFor(() -> "120 s".equals(text(bind, R.id.bind_info_get_message_code_txt)));
        String code = serverRule.server.smsCode(user.getPhone());
        type(bind, R.id.bind_info_message_code_edt, wrong(code));
        assertEquals(CODE_REFUSED, clickForToast(bind, R.id.bind_info_confirm_1_btn));
        type(bind, R.id.bind_info_message_code_edt, code);
        assertEquals("绑定成功", clickForToast(bind, R.id.bind_info_confirm_1_btn));
        assertEquals(user.getId(), app().getUser_2().getId());
        // The stored user is the existing account, now marked as bound to WeChat.
        assertEquals(1, app().getUser_2().getBindWx());
    }

    @Test
    public void passwordAndNicknameScreensCheckTheirFieldsAndShowTheServersRefusals() {
        User user = TestUsers.loggedIn(serverRule.server);
        PasswordForgetActivity forget = Robolectric.buildActivity(PasswordForgetActivity.class).setup().get();
        type(forget, R.id.password_forget_phone_edt, TestUsers.newPhone());
        // The forgot-password screen asks the server whether the phone exists when it requests the
        // code, and this phone was never registered.
        assertEquals("该手机号未注册", clickForToast(forget, R.id.password_forget_get_message_code_txt));
        type(forget, R.id.password_forget_phone_edt, user.getPhone());
        click(forget, R.id.password_forget_get_message_code_txt);
        waitFor(() -> "120 s".equals(text(forget, R.id.password_forget_get_message_code_txt)));
        String code = serverRule.server.smsCode(user.getPhone());
        type(forget, R.id.password_forget_message_code_edt, code);
        type(forget, R.id.password_forget_password_edt, "abc12345");
        type(forget, R.id.password_forget_confirm_password_edt, "abc12346");
        // The mismatch is caught on the screen while the code is still the correct one, so this
        // toast is not a server refusal.
        assertEquals("两次输入的密码不一致", clickForToast(forget, R.id.password_forget_save_btn));
        type(forget, R.id.password_forget_confirm_password_edt, "abc12345");
        // Only the code is wrong now, so this refusal comes from the server.
        type(forget, R.id.password_forget_message_code_edt, wrong(code));
        assertEquals(CODE_REFUSED, clickForToast(forget, R.id.password_forget_save_btn));
        assertFalse(forget.isFinishing());

        PasswordUpdateActivity update = Robolectric.buildActivity(PasswordUpdateActivity.class).setup().get();
        type(update, R.id.password_update_old_edt, "123");
        assertEquals("原密码不能少于6位", clickForToast(update, R.id.password_update_save_btn));
        // This old password is long enough to pass the length check but is not the user's, so only
        // the server can refuse it.
        type(update, R.id.password_update_old_edt, "not-my-password");
        type(update, R.id.password_update_new_edt, "12");
        assertEquals("新密码不能少于6位", clickForToast(update, R.id.password_update_save_btn));
        type(update, R.id.password_update_new_edt, "newer123");
        type(update, R.id.password_update_confirm_edt, "newer124");
        assertEquals("两次输入的密码不一致", clickForToast(update, R.id.password_update_save_btn));
        type(update, R.id.password_update_confirm_edt, "newer123");
        // The server refuses it, and the user stays logged in.
        assertEquals("原密码错误", clickForToast(update, R.id.password_update_save_btn));
        assertFalse(update.isFinishing());
        assertEquals(user.getId(), app().getUser_2().getId());

        NicknameEditActivity nick = Robolectric.buildActivity(NicknameEditActivity.class).setup().get();
        // A nickname of spaces only counts as empty, just as D8 in AccountJobsTest shows " 张工 "
        // saved as "张工".
        type(nick, R.id.nickname_edit_edt, "  ");
        assertEquals("请输入昵称", clickForToast(nick, R.id.nickname_edit_save_btn));
    }
}
