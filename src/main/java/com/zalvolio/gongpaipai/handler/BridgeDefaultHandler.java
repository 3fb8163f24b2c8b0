/*
 * Extends the JS bridge's default handler: after the default handling of a message, it calls
 * bridgeReady on the listener field when that field is non-null.
 */
package com.zalvolio.gongpaipai.handler;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

public class BridgeDefaultHandler extends DefaultHandler {
    private BridgeCallBackListener listener = null;
    @Override
    public void handler(String data, CallBackFunction function) {
        super.handler(data, function);
        if(listener != null)
            listener.bridgeReady();
    }

    public void setOnBridgeCallBackListener(BridgeCallBackListener listener){
    }

    public interface BridgeCallBackListener{
        void bridgeReady();
    }
}
