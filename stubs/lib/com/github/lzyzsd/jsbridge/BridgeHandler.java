/*
 * Stand-in for the JsBridge library's BridgeHandler (com.github.lzyzsd.jsbridge), which no
 * registry here serves. A Java handler the page calls by name through BridgeWebView; see the
 * protocol in BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    /**
     * @param data     what the page sent ("" when nothing)
     * @param function answers the page's callback
     */
    void handler(String data, CallBackFunction function);
}
