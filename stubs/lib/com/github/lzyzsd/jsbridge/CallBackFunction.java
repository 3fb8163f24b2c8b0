/*
 * Stand-in for the JsBridge library's CallBackFunction (com.github.lzyzsd.jsbridge), which no
 * registry here serves. Carries an answer across BridgeWebView, in either direction.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
