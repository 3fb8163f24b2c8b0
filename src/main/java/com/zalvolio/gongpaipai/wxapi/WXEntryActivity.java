/*
 * Hands each intent it receives, at first start or as a new intent, to the WeChat open SDK's API,
 * which calls back onReq or onResp on this activity; both callbacks close it. Results pass to
 * other screens through the static resp and code fields.
 */
package com.zalvolio.gongpaipai.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvolio.gongpaipai.GPPApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调页：微信登录授权、分享的结果都回到这里。授权成功时保存 resp 和 code，
 * 由登录、注册、设置页面在 onResume 时读取；随后立即关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static BaseResp resp;
    public static String code;

    /**
     * Clears both fields; until then they keep the last successful authorization, because failed
     * responses leave them untouched.
     */
    public static void reset() {
        resp = null;
        code = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the intent being handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        GPPApplication app = (GPPApplication) getApplication();
        // If the API cannot handle the intent, no callback will come, so the activity closes
        // itself here.
        if (!app.getWxHandler().getApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 只保留成功的授权结果，取消、拒绝和分享结果不影响登录
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            resp = baseResp;
            code = ((SendAuth.Resp) baseResp).code;
        }
        finish();
    }
}
