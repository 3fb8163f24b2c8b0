/*
 * Stand-in for the JsBridge library's BridgeWebView (com.github.lzyzsd.jsbridge), which no
 * registry here serves: a WebView that keeps Java handlers by name, delivers the page's calls to
 * them with a callback, and calls named handlers in the page. Own small protocol, all values
 * strings ("" for none):
 *
 *  - Java side: the page sees the object window.GPPBridgeNative with
 *      send(name, data, callbackId)  - the page calls Java handler `name`;
 *      respond(callbackId, data)     - the page answers a call Java made.
 *  - Page side: the page itself defines window.WebViewJavascriptBridge with
 *      callHandler(name, data, cb)   - keeps cb under a new id, then GPPBridgeNative.send(name, data, id)
 *                                      (id "" when there is no cb);
 *      registerHandler(name, fn)     - fn(data, respond) for the calls Java makes;
 *      _handle(name, data, id)       - Java calls page handler `name`; the page answers with
 *                                      GPPBridgeNative.respond(id, answer);
 *      _callback(id, data)           - Java answers the page's call id; the page runs the kept cb.
 *  - A page call to a name with no Java handler goes to the default handler. Pages announce they
 *    are ready with callHandler("bridgeReady", "", cb); Java calls page handlers after that.
 */
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    /** Name of the Java object in the page. */
    public static final String NATIVE_NAME = "GPPBridgeNative";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> pending = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler;
    private int nextId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new NativeBridge(), NATIVE_NAME);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * Runs the page's handler `name` with data; its answer comes to callBack.
     */
    public void callHandler(String name, String data, CallBackFunction callBack) {
        String id = "";
        if (callBack != null) {
            id = "java_" + (++nextId);
            pending.put(id, callBack);
        }
        runJs("window.WebViewJavascriptBridge._handle(" + quote(name) + "," + quote(data) + "," + quote(id) + ");");
    }

    private void runJs(final String js) {
        // WebView takes scripts on the main thread only
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(js, null);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(js, null);
                }
            });
        }
    }

    private static String quote(String s) {
        // JSON string literal, plus the two line separators JavaScript does not allow in strings
        return JSONObject.quote(s == null ? "" : s).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * The object the page calls. WebView calls it on its own thread; the work moves to the main
     * thread, where handlers may touch views.
     */
    public class NativeBridge {

        @JavascriptInterface
        public void send(final String name, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(name);
                    if (handler == null) {
                        handler = defaultHandler;
                    }
                    if (handler == null) {
                        return;
                    }
                    handler.handler(data == null ? "" : data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            if (callbackId != null && callbackId.length() > 0) {
                                runJs("window.WebViewJavascriptBridge._callback(" + quote(callbackId) + ","
                                        + quote(answer) + ");");
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallBackFunction callBack = pending.remove(callbackId);
                    if (callBack != null) {
                        callBack.onCallBack(data == null ? "" : data);
                    }
                }
            });
        }
    }
}
