package com.zalvolio.gongpaipai.group;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Users registered through the stub server, and the other side's calls (what another member's app sends). */
final class GroupUsers {

    private GroupUsers() {
    }

    static GPPApplication app() {
        return (GPPApplication) RuntimeEnvironment.getApplication();
    }

    /** Registers with an SMS code the server issues, as RegisterActivity does. */
    static User register(StubServer server, String phone, String nickname) {
        call("http://server.example/client/code/msgCode", null, map("type", "0", "phone", phone));
        User u = GsonUtil.parserJsonToBean(call("http://server.example/client/login/msgCodeLogin2", null,
                map("phone", phone, "msgCode", server.smsCode(phone), "nickname", nickname,
                        "industry", "房屋建筑", "job", "施工员", "password", "pw123456")), User.class);
        return u;
    }

    /** A form POST as the given user's app; returns the reply's data, or fails the test. */
    static String call(String url, String token, Map<String, String> params) {
        final String[] out = new String[1];
        final HttpError[] err = new HttpError[1];
        HttpClient.getInstance(app()).post(url, token, params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                out[0] = json;
            }

            @Override
            public void onHttpFailure(HttpError error) {
                err[0] = error;
            }
        });
        await(() -> out[0] != null || err[0] != null);
        if (err[0] != null) throw new AssertionError(url + ": " + err[0].getCode() + " " + err[0].getMessage());
        return out[0];
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Idles the main looper (where OkHttp's callbacks land) until the condition holds. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
