package com.zalvolio.gongpaipai;

import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.DataPackage;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A registered, logged-in user for tests: registers on the stub server through its endpoints
 * (SMS code, msgCodeLogin2) with the app's HttpClient, then logs the app in with the reply.
 */
public final class TestUsers {

    public static final String PASSWORD = "pass1234";
    private static int count;

    private TestUsers() {
    }

    /** A new phone number, different on each call. */
    public static String newPhone() {
        return String.format("1390000%04d", ++count);
    }

    /**
     * Registers a new user (房屋建筑 / 施工员, nickname "用户" + last 4 digits when null), invited by the
     * holder of inviteCode when not null, without logging the app in.
     */
    public static User register(StubServer server, String phone, String nickname, String inviteCode) {
        Map<String, String> code = new HashMap<>();
        code.put("type", "0");
        code.put("phone", phone);
        call("http://server.example/client/code/msgCode", null, code);
        Map<String, Object> reg = new HashMap<>();
        reg.put("inviteCode", inviteCode);
        reg.put("phone", phone);
        reg.put("msgCode", server.smsCode(phone));
        reg.put("nickname", nickname != null ? nickname : "用户" + phone.substring(7));
        reg.put("industry", "房屋建筑");
        reg.put("job", "施工员");
        reg.put("password", PASSWORD);
        return GsonUtil.parserJsonToBean(callJson("http://server.example/client/login/msgCodeLogin2", null, reg), User.class);
    }

    /** A newly registered user the app is logged in as (GPPApplication.login). */
    public static User loggedIn(StubServer server) {
        return loggedIn(server, newPhone(), null);
    }

    public static User loggedIn(StubServer server, String phone, String nickname) {
        User user = register(server, phone, nickname, null);
        app().login(user);
        return user;
    }

    /** Tops the wallet up by a recharge order that the test marks paid (the payment provider's notice). */
    public static void recharge(StubServer server, User user, String yuan) {
        String order = call("http://api.example/client/recharge/create", user.getToken(), form("money", yuan));
        server.markOrderPaid(GsonUtil.parserJsonToBean(order, DataPackage.class).getTradeNo());
    }

    public static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    public static GPPApplication app() {
        return (GPPApplication) RuntimeEnvironment.getApplication();
    }

    /** POSTs a form through the app's HttpClient and returns the reply's data (fails on a refusal). */
    public static String call(final String url, final String token, final Map<String, String> form) {
        return await(url, cb -> HttpClient.getInstance(app()).post(url, token, form, cb));
    }

    /** POSTs a JSON body (a String as it is, else as Gson writes it) through the app's HttpClient; returns the reply's data. */
    public static String callJson(final String url, final String token, final Object body) {
        if (body instanceof String) return await(url, cb -> HttpClient.getInstance(app()).post(url, token, (String) body, cb));
        return await(url, cb -> HttpClient.getInstance(app()).post(url, token, body, cb));
    }

    /** Makes a request through the app's HttpClient (given the callback) and returns the reply's data (fails on a refusal). */
    public static String await(String url, Consumer<HttpCallBack> request) {
        final String[] data = new String[1];
        final HttpError[] error = new HttpError[1];
        request.accept(new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                data[0] = result == null ? "" : result;
            }

            @Override
            public void onHttpFailure(HttpError e) {
                error[0] = e;
            }
        });
        waitFor(() -> data[0] != null || error[0] != null);
        if (error[0] != null) throw new AssertionError(url + ": " + error[0].getCode() + " " + error[0].getMessage());
        return data[0];
    }

    /** A field an object keeps (declared in its class or above; of a Class, its static field), read where no view shows it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Waits until the app's HttpClient has no call in flight and its replies are delivered. */
    public static void settle() {
        okhttp3.OkHttpClient client = field(HttpClient.getInstance(app()), "okHttpClient");
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper (where HttpClient and the screens' handlers deliver) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            long end = System.currentTimeMillis() + 30000; // a busy machine answers slowly
            while (System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
            assertTrue("timed out", condition.call());
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
