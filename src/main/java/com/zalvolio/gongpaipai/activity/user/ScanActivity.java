/*
 * Scans a QR code and sends the decoded text as the project number in a join request for the
 * current user. A successful scan vibrates, then posts the request. On success, scanning stops and
 * the screen closes. On failure, scanning restarts so the user can try again. The camera starts in
 * onStart, stops in onStop and is released in onDestroy, and exceptions from these calls are
 * caught.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.group.InviteMember;

public class ScanActivity extends BaseActivity implements View.OnClickListener, QRCodeView.Delegate {

    ZXingView mZxingview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_scan);
        findViewById(R.id.back_imgBtn).setOnClickListener(this);
        mZxingview = findViewById(R.id.zxingview);
        mZxingview.setDelegate(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_imgBtn) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // The camera must be open before startSpotAndShowRect begins spotting and draws the
            // scan frame.
            mZxingview.startCamera();
            mZxingview.startSpotAndShowRect();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            mZxingview.stopCamera();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mZxingview.onDestroy();
        } catch (Exception e) {
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Every decoded result goes straight to the server. No format check is made first.
        handleResult(result);
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        showToast("扫码报错");
    }

    private void handleResult(String result) {
        vibrate();
        addProjectGroup(result);
    }

    /**
     * 震动
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 milliseconds to confirm the scan.
        vibrator.vibrate(200);
    }

    private void addProjectGroup(String projectNumber) {
        showLoadingDialog();
        HttpClient.getInstance(this)
                .post("https://server.example/client/apply/insert", app.getUserToken(), new InviteMember(app.getUser_2().getId(),
                        3, String.valueOf(projectNumber)), new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();
                        showToast(R.string.apply_send);
                        mZxingview.stopSpot();
                        finish();
                    }

                    @Override
                    public void onHttpFailure(HttpError httpError) {
                        // Spotting restarts here so another code can be scanned after a rejected
                        // request.
                        mZxingview.startSpot();
                        dismissLoadingDialog();
                        showHttpFailureView(httpError);
                    }
                });
    }
}
