/*
 * Stand-in for the JsBridge library's DefaultHandler (com.github.lzyzsd.jsbridge), which no
 * registry here serves. BridgeWebView hands it the page's calls to names no handler is
 * registered under.
 */
package com.github.lzyzsd.jsbridge;

import android.util.Log;

public class DefaultHandler implements BridgeHandler {

    /**
     * Answers the page's callback with the data it sent, so the page sees its call arrived.
     */
    @Override
    public void handler(String data, CallBackFunction function) {
        Log.i("BridgeWebView", "no handler for the page's call, data: " + data);
        if (function != null) {
            function.onCallBack(data);
        }
    }
}
