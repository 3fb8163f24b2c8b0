/*
 * Drives the WeChat SDK for login, image and link sharing, and payment through one IWXAPI created
 * and registered in the constructor. Login and share methods run guard checks in order, showing a
 * long toast and returning false at the first failure. Otherwise they build an SDK request and
 * return after sendReq. The share methods map TYPE_FRIEND to scene 0 and any other shareType to
 * scene 1, and tag each request with the current time as its transaction. The outcome of the
 * user's action is not returned by these methods.
 */
package com.zalvolio.gongpaipai.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.user.WXPayData;
import com.zalvolio.gongpaipai.util.FileSizeUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 微信处理者
 */
public class WXHandler {

    private Context context;
    private IWXAPI api;
    public static final int TYPE_FRIEND = 1;
    public static final int TYPE_CIRCLE = 2;

    public WXHandler(Context context) {
        this.context = context;
        // registerApp follows creation before any sendReq, and getApi hands out this same
        // instance.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
    }

    public IWXAPI getApi() {
        return this.api;
    }

    /**
     * 微信登录
     */
    public boolean login() {
        if (api == null) {
            Toast.makeText(context, R.string.login_failed, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.wx_not_installed_hint, Toast.LENGTH_LONG).show();
            return false;
        }

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Appending the current time gives each login request a distinct state value.
        req.state = "gpp_wechat_auth_" + System.currentTimeMillis();
        api.sendReq(req);
        // true only means the request was sent; the login result arrives later through the SDK.
        return true;
    }

    /**
     * 分享纯图片
     */
    public boolean shareImage(String path, int shareType) {
        if (api == null) {
            Toast.makeText(context, R.string.share_failed, Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(path)) {
            Toast.makeText(context, R.string.file_path_error, Toast.LENGTH_LONG).show();
            return false;
        }

        if(!new File(path).exists()) {
            Toast.makeText(context, R.string.file_path_not_exists, Toast.LENGTH_LONG).show();
            return false;
        }

        // As in the QQ share, a size above 10 as FileSizeUtil reports it with mode 3 is refused
        // before installation is checked.
        double size = FileSizeUtil.getFileOrFilesSize(path, 3);
        if (size > 10) {
            Toast.makeText(context, R.string.file_too_big, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.wx_not_installed_hint, Toast.LENGTH_LONG).show();
            return false;
        }

        WXImageObject imageObject = new WXImageObject();
        // The file is referenced by its path rather than being loaded into memory here.
        imageObject.imagePath = path;
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;
        // scene=0->好友列表   scene==1->朋友圈分享
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        if (shareType == TYPE_FRIEND) {
            req.scene = 0;
        } else {
            req.scene = 1;
        }
        // The millisecond timestamp serves as the transaction string that distinguishes this
        // request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        return api.sendReq(req);
    }

    /**
     * 分享网址
     * @param url
     * @param shareType
     */
    public boolean shareUrl(String url, int shareType) {
        if (api == null) {
            Toast.makeText(context, R.string.share_failed, Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, R.string.share_url_error, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.wx_not_installed_hint, Toast.LENGTH_LONG).show();
            return false;
        }

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpageObject);
        message.title = context.getString(R.string.share_url_title);
        message.description = context.getString(R.string.share_url_subtitle);
        // The launcher icon is decoded as the thumbnail and recycled during conversion, so it
        // cannot be used after this call.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        byte[] thumbData = bitmapToByteArray(bitmap, true);
        message.thumbData = thumbData;
        // scene=0->好友列表   scene==1->朋友圈分享
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        if (shareType == TYPE_FRIEND) {
            req.scene = 0;
        } else {
            req.scene = 1;
        }
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        return api.sendReq(req);
    }

    /**
     * Compresses to PNG at quality 100, and PNG ignores quality because it is lossless. When
     * recycle is true, the bitmap is freed right after compression, which works because the bytes
     * are already in the stream.
     */
    private byte[] bitmapToByteArray(Bitmap bitmap, boolean recycle) {
        //定义一个ByteArrayOutputStream用于存储Bitmap对象的字节对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //调用bitmap的compress方法Bitmap对象的所压缩成的字节对象并且存在字节数组输出流中
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        //回收bitmap对象的内存
        if (recycle) {
            bitmap.recycle();
        }
        //得到ByteArrayOutputStream对象的ByteArray对象
        byte[] bitmapArrays = baos.toByteArray();
        //关闭ByteArrayOutputStream流
        try {
            // Closing a ByteArrayOutputStream has no effect on its data, so the array already
            // taken stays valid.
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapArrays;
    }

    /**
     * Copies the fields of WXPayData into a PayReq unchanged. Null data returns false; otherwise
     * true is returned once the request is handed to sendReq.
     */
    public boolean pay(WXPayData data) {
        if (data == null) {
            return false;
        }

        PayReq req = new PayReq();
        req.appId = data.getAppId();
        req.partnerId = data.getPartnerId();
        req.prepayId = data.getPrepayId();
        req.packageValue = data.getPackageValue();
        req.nonceStr = data.getNonceStr();
        req.timeStamp = data.getTimeStamp();
        req.sign = data.getSign();
        api.sendReq(req);
        return true;
    }
}
