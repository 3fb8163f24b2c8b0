package com.zalvolio.gongpaipai;

import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: registers users through the stub server's endpoints with the app's HttpClient. */
public final class ServerUser {

    private ServerUser() {
    }

    /** Registers a user (SMS code, then the full registration) and logs the app in as that user. */
    public static User login(StubServer server, String phone, String nickname) {
        User user = register(server, phone, nickname);
        ((GPPApplication) RuntimeEnvironment.getApplication()).login(user);
        return user;
    }

    /** Registers a user on the server without touching the app's login state. */
    public static User register(StubServer server, String phone, String nickname) {
        Map<String, String> p = new HashMap<>();
        p.put("phone", phone);
        p.put("type", "0");
        call("http://api.example/client/code/msgCode", null, p);
        p.put("msgCode", server.smsCode(phone));
        p.put("nickname", nickname);
        p.put("industry", "房屋建筑");
        p.put("job", "施工员");
        p.put("password", "123456");
        return GsonUtil.parserJsonToBean(call("http://api.example/client/login/msgCodeLogin2", null, p), User.class);
    }

    /** POST form through the app's HttpClient; returns the reply's data, or throws on an error reply. */
    public static String call(String url, String token, Map<String, String> params) {
        return send(url, token, params, true);
    }

    /** POST json (the body is params as Gson writes it). */
    public static String callJson(String url, String token, Object params) {
        return send(url, token, params, false);
    }

    @SuppressWarnings("unchecked")
    private static String send(String url, String token, Object params, boolean form) {
        final String[] out = new String[2];
        HttpCallBack cb = new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                out[0] = json == null ? "" : json;
            }

            @Override
            public void onHttpFailure(HttpError error) {
                out[1] = error.getCode() + " " + error.getMessage();
            }
        };
        HttpClient client = HttpClient.getInstance(RuntimeEnvironment.getApplication());
        if (form) client.post(url, token, (Map<String, String>) params, cb);
        else client.post(url, token, params, cb);
        await(() -> out[0] != null || out[1] != null);
        if (out[1] != null) throw new AssertionError(url + ": " + out[1]);
        return out[0];
    }

    public interface Condition {
        boolean met();
    }

    /** Idles the main looper until the condition holds (OkHttp answers on its own threads). */
    public static void await(Condition c) {
        for (int i = 0; i < 250 && !c.met(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        if (!c.met()) throw new AssertionError("timed out");
    }
}
