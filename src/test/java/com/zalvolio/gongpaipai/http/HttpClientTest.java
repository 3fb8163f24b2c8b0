/*
 * Checks how HttpClient turns a server reply into a success or an error, using a loopback
 * HttpServer that serves one canned reply per path. Each test calls get, which passes a Result
 * recorder as the callback. It then polls while idling the Robolectric main looper until one of
 * the two callbacks has fired. A reply reaches onHttpSuccess only as its data field. Every other
 * outcome reaches onHttpFailure with the server's own code, -2 or -1. ServerRule.resetHttpClient
 * runs both before and after each test, around the shared getInstance client.
 */
package com.zalvolio.gongpaipai.http;

import com.sun.net.httpserver.HttpServer;
import com.zalvolio.gongpaipai.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** The envelope rules every job's server call rests on, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ServerRule.resetHttpClient();
        // Port 0 lets the system choose a free port, so base is built from the port the server
        // actually got rather than a fixed one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The cookie carries a Path attribute, and the first test expects only the SESSION=abc
        // pair to be stored under the session preference.
        reply("/ok", 200, "{\"success\":true,\"code\":200,\"msg\":\"\",\"data\":{\"n\":1}}", "SESSION=abc; Path=/");
        // Each of the next four paths is one failure shape: a refusal with the server's own code,
        // a success envelope with no data field, a body that isn't JSON, and an HTTP 500.
        reply("/refused", 200, "{\"success\":false,\"code\":1001,\"msg\":\"密码错误\"}", null);
        reply("/nodata", 200, "{\"success\":true,\"code\":200,\"msg\":\"\"}", null);
        reply("/html", 200, "<html></html>", null);
        reply("/status", 500, "oops", null);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ServerRule.resetHttpClient();
    }

    /**
     * The length sent is the UTF-8 byte count, not the character count, which matters for the
     * Chinese message in the refused reply. The cookie header is added before sendResponseHeaders
     * because headers can't change once they are sent.
     */
    private void reply(String path, final int status, final String body, final String cookie) {
        server.createContext(path, ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
    }

    /**
     * Both fields are null while the call is pending, and the polling loop in get stops as soon as
     * either one is set.
     */
    private static class Result implements HttpCallBack {
        String json;
        HttpError error;

        @Override
        public void onHttpSuccess(String json) {
            this.json = json;
        }

        @Override
        public void onHttpFailure(HttpError error) {
            this.error = error;
        }
    }

    private Result get(String url) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("page", "1");
        return get(url, params);
    }

    private Result get(String url, Map<String, String> params) throws InterruptedException {
        Result r = new Result();
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).get(url, "tok", params, r);
        // The loop waits at most 1000 × 20 ms, about 20 seconds. Idling the main looper lets
        // callbacks that were posted to the main thread run.
        for (int i = 0; i < 1000 && r.json == null && r.error == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return r;
    }

    @Test
    public void successHandsOnDataAndKeepsTheSession() throws Exception {
        Result r = get(base + "/ok");
        assertNull(r.error);
        assertEquals("{\"n\":1}", r.json);
        com.zalvolio.gongpaipai.GPPApplication app = (com.zalvolio.gongpaipai.GPPApplication) RuntimeEnvironment.getApplication();
        assertEquals("SESSION=abc", app.getPreferenceHandler().getString("session", ""));
    }

    @Test
    public void failuresCarryTheServersCodeOrMinusOneOrMinusTwo() throws Exception {
        Result refused = get(base + "/refused");
        assertEquals(1001, refused.error.getCode());
        assertEquals("密码错误", refused.error.getMessage());
        assertEquals(-2, get(base + "/nodata").error.getCode());
        assertEquals(-2, get(base + "/html").error.getCode());
        assertEquals(-2, get(base + "/status").error.getCode());
        // Nothing listens on port 1 of the loopback address, so the connection itself fails and
        // the client reports -1 rather than -2.
        assertEquals(-1, get("http://127.0.0.1:1/closed").error.getCode());
    }

    @Test
    public void getValuesReachTheServerAsGiven() throws Exception {
        server.createContext("/echo", ex -> {
            // getQuery decodes percent escapes but leaves + as +. The exact match at the end
            // therefore shows that &, =, # and + each reached the server escaped and decoded back
            // to the value given.
            byte[] b = ("{\"success\":true,\"code\":200,\"msg\":\"\",\"data\":\"" + ex.getRequestURI().getQuery() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("q", "a&b=c#d+e");
        assertEquals("q=a&b=c#d+e", get(base + "/echo", params).json);
    }
}
