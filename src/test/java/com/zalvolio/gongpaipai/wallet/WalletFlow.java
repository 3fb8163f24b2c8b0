package com.zalvolio.gongpaipai.wallet;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Users, groups and money for the red-packet and wallet tests, made through the stub server's own endpoints. */
final class WalletFlow {

    private WalletFlow() {
    }

    static GPPApplication app() {
        return (GPPApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The AMap location SDK's own thread fails under Robolectric (a class of the device's GNSS
     * library is missing) and the SDKs' crash handlers would then end the test JVM: log it instead.
     */
    static void keepSdkThreadsFromEndingTheJvm() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("[test] " + t.getName() + ": " + e));
    }

    /** Idles the main looper until the condition holds (OkHttp answers on its own threads). */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static String post(String path, String token, Object body) throws Exception {
        final String[] out = new String[1];
        final HttpError[] err = new HttpError[1];
        HttpCallBack cb = new HttpCallBack() {
            @Override
            public void onHttpSuccess(String data) {
                out[0] = data;
            }

            @Override
            public void onHttpFailure(HttpError error) {
                err[0] = error;
            }
        };
        String url = "http://api.example/client/" + path;
        if (body instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, String> form = (Map<String, String>) body;
            HttpClient.getInstance(app()).post(url, token, form, cb);
        } else {
            HttpClient.getInstance(app()).post(url, token, (String) body, cb);   // a JSON text
        }
        await(() -> out[0] != null || err[0] != null);
        if (err[0] != null) throw new AssertionError(path + ": " + err[0].getCode() + " " + err[0].getMessage());
        return out[0];
    }

    static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Registers a user by SMS code and returns it with its token (not logged in on the app). */
    static User register(StubServer server, String phone, String nickname, String inviteCode) throws Exception {
        post("code/msgCode", null, form("phone", phone, "type", "0"));
        Map<String, String> p = form("phone", phone, "msgCode", server.smsCode(phone), "nickname", nickname,
                "industry", "市政工程", "job", "施工员", "password", "secret1");
        if (inviteCode != null) p.put("inviteCode", inviteCode);
        return GsonUtil.parserJsonToBean(post("login/msgCodeLogin2", null, p), User.class);
    }

    /** Registers a user and logs the app in as it. */
    static User login(StubServer server, String phone, String nickname) throws Exception {
        User u = register(server, phone, nickname, null);
        app().login(u);
        return u;
    }

    /** Tops the wallet up by a recharge order that the test marks paid (the payment provider's notice). */
    static void recharge(StubServer server, User u, String yuan) throws Exception {
        String order = post("recharge/create", u.getToken(), form("money", yuan));
        server.markOrderPaid(GsonUtil.parserJsonToBean(order, com.zalvolio.gongpaipai.model.user.DataPackage.class).getTradeNo());
    }
}
