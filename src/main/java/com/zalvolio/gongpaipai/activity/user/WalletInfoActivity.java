/*
 * Shows the user's wallet balance and red packet amount, each with a ¥ prefix and two decimals,
 * and opens the recharge and red-packet-sending screens. getWalletInfo loads the figures in
 * onCreate and again in onResume when app reports a finished payment; the flag is cleared first,
 * so one payment causes one reload. The shared onClick handles the back, recharge and send rows,
 * and is also set on the share dialog's buttons.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.redPacket.RedPacketMapActivity;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.WalletInfo;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.BottomDialog;

public class WalletInfoActivity extends BaseActivity implements View.OnClickListener {

    private BottomDialog shareDialog;

    private static final int REQUEST_CODE_RECHARGE = 1001;

    /**
     * Last parsed wallet response; it becomes null when a response cannot be parsed.
     */
    private WalletInfo walletInfo;

    private TextView walletInfoTextView;
    private TextView redPacketTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_wallet_info);

        findViewById(R.id.back_imgBtn).setOnClickListener(this);

        walletInfoTextView = (TextView) findViewById(R.id.wallet_info);
        redPacketTextView = (TextView) findViewById(R.id.redpacket_info);

        findViewById(R.id.create).setOnClickListener(this);
        findViewById(R.id.send_redpacket).setOnClickListener(this);

        // First load; later refreshes happen only through the pay-success check in onResume.
        getWalletInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is reset before reloading, so the balance refreshes once per payment and not on
        // every resume.
        if (app.isPaySuccess()) {
            app.setPaySuccess(false);
            getWalletInfo();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_imgBtn:
                finish();
                break;
            case R.id.create:
                // No result is requested here; the balance refresh depends on the pay-success flag
                // checked in onResume.
                startActivity(new Intent(this, RechargeActivity.class));
                break;
            case R.id.send_redpacket:
                Intent intent = new Intent(this, RedPacketMapActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void getWalletInfo() {
        // The loading dialog is dismissed in both callbacks, so each request closes the dialog it
        // opened.
        showLoadingDialog();

        HttpClient.getInstance(WalletInfoActivity.this).post("https://backend.example/client/userWallet/walletInfo",
                app.getUserToken(),
                "",
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();

                        // A null parse shows no_data and leaves the previously shown figures in
                        // place.
                        walletInfo = GsonUtil.parserJsonToBean(result, WalletInfo.class);
                        if (walletInfo == null)
                            showToast(R.string.no_data);
                        else {
                            // %1$.2f formats the first argument with two decimals; for example, a
                            // balance of 12.5 shows as "¥ 12.50".
                            walletInfoTextView.setText("¥ " + String.format("%1$.2f", walletInfo.getBalance()));
                            redPacketTextView.setText("¥ " + String.format("%1$.2f", walletInfo.getRedPacket()));
                        }
                    }
                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();

                        showHttpFailureView(error);
                    }
                });
    }

    private void showShareDialog() {
        // A share sheet that is still showing is dismissed before a new one is built, so only one
        // is open at a time.
        if (shareDialog != null && shareDialog.isShowing())
            shareDialog.dismiss();
        shareDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);

        View contentView = getLayoutInflater().inflate(R.layout.dialog_share_layout, null);
        shareDialog.setContentView(contentView);
        shareDialog.setCancelable(true);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();

        ImageButton weChatImgBtn = (ImageButton) contentView.findViewById(R.id.share_dialog_wx_imgBtn);
        ImageButton moment_imgBtn = (ImageButton) contentView.findViewById(R.id.share_dialog_circle_imgBtn);
        ImageButton qq_imgBtn = (ImageButton) contentView.findViewById(R.id.share_dialog_qq_imgBtn);
        ImageButton qZone_imgBtn = (ImageButton) contentView.findViewById(R.id.share_dialog_qzone_imgBtn);
        View sms_imgBtn = contentView.findViewById(R.id.share_dialog_sms_imgBtn);
        // The layout's SMS button is hidden here; the four remaining buttons use this activity's
        // onClick.
        sms_imgBtn.setVisibility(View.GONE);

        weChatImgBtn.setOnClickListener(this);
        moment_imgBtn.setOnClickListener(this);
        qq_imgBtn.setOnClickListener(this);
        qZone_imgBtn.setOnClickListener(this);
    }
}
