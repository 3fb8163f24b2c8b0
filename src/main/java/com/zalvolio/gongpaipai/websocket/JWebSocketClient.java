/*
 * Base WebSocket client on the Java-WebSocket library. It logs open, close and error events under
 * one tag and leaves onMessage unimplemented, so each subclass handles incoming messages itself.
 */
package com.zalvolio.gongpaipai.websocket;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * WebSocket 客户端：连接状态只记日志，收到的消息由使用者重写 onMessage 处理。
 */
public abstract class JWebSocketClient extends WebSocketClient {

    private static final String TAG = "JWebSocketClient";

    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i(TAG, "onOpen " + getURI() + " " + handshakedata.getHttpStatus());
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // remote tells whether the server or this side started the close; code and reason come
        // from the close frame.
        Log.i(TAG, "onClose " + getURI() + " " + code + " " + reason + " remote=" + remote);
    }

    @Override
    public void onError(Exception ex) {
        // Passing ex as the third argument makes Log print its stack trace as well.
        Log.e(TAG, "onError " + getURI(), ex);
    }
}
