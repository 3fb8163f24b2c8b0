/*
 * Shows the user's invite code on a card and lets the user send a rendered image of that card to
 * four share targets, logging each share through the app's event handler. On Android 6.0 and
 * later, storage read and write permissions are requested on entry. While a denial is on record, a
 * share tap stores its target in type and asks again, and onRequestPermissionsResult performs the
 * stored share once every result is granted. getSharePath renders the card to a file on first use
 * and reuses it for later shares, and onDestroy deletes it.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.util.FileUtil;
import com.zalvolio.gongpaipai.util.ImageUtil;

import java.io.File;

public class InviteFriendActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code matched in onRequestPermissionsResult. Results with other codes are only passed
     * to the superclass.
     */
    private static final int REQUEST_CODE_PERMISSION = 1000;
    private RelativeLayout inviteLayout;
    /**
     * Path of the rendered card image. It stays empty until the first getSharePath call.
     */
    private String sharePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_invite_friend);

        findViewById(R.id.invite_friend_back_imgBtn).setOnClickListener(this);
        inviteLayout = (RelativeLayout) findViewById(R.id.invite_friend_invite_rl);
        TextView inviteCodeTextView = (TextView) findViewById(R.id.invite_friend_invite_code_txt);
        TextView inviteCodeTextView1 = (TextView) findViewById(R.id.invite_friend_invite_code1_txt);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.invite_friend_share_ll);

        findViewById(R.id.invite_friend_share_wx_ll).setOnClickListener(this);
        findViewById(R.id.invite_friend_share_wx_friends_ll).setOnClickListener(this);
        findViewById(R.id.invite_friend_share_qq_ll).setOnClickListener(this);
        findViewById(R.id.invite_friend_share_qzone_ll).setOnClickListener(this);

        String inviteCode = app.getUser_2().getSelfCode();
        // Without an invite code the share buttons are hidden, so no share can start, and both
        // code text views keep their layout text.
        if (TextUtils.isEmpty(inviteCode)) {
            shareLayout.setVisibility(View.GONE);
        } else {
            shareLayout.setVisibility(View.VISIBLE);
            inviteCodeTextView.setText(inviteCode);
            inviteCodeTextView1.setText(inviteCode);

        }
        requestPermission();
    }

    /**
     * Set when a storage permission result comes back not granted. While it is true, share taps go
     * through requestPermission instead of sharing at once.
     */
    boolean isPermissionDenied = false;
    /**
     * Share target waiting for permission. Values 0 and 1 use the Wx handler with 1 and 2, and
     * values 2 and 3 use the QQ share handler with 1 and 2. The value -1 matches no case, so the
     * result of the request made in onCreate shares nothing.
     */
    int type = -1;

    void requestPermission() {
        // Below Android 6.0 nothing is requested and isPermissionDenied stays false, so every tap
        // shares directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkCallPhonePermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int checkCallPhonePermission2 = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED || checkCallPhonePermission2 != PackageManager.PERMISSION_GRANTED) {
                // Cleared before asking, so the result handler sets it again only on a new denial.
                isPermissionDenied = false;
                ActivityCompat.requestPermissions(InviteFriendActivity.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                , Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        REQUEST_CODE_PERMISSION);            //自定义的code
            } else if (isPermissionDenied) {
                // Reached when both permissions are granted now but a denial was recorded earlier,
                // for example after the user granted them in system settings. No dialog result
                // would arrive, so the handler is called directly with empty arrays; these leave
                // the flag false and run the pending share.
                isPermissionDenied = false;
                onRequestPermissionsResult(REQUEST_CODE_PERMISSION, new String[0], new int[0]);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // The loop stops at the first result that is not granted, and an empty array sets
            // nothing.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    isPermissionDenied = true;
                    break;
                }
            }
            if(isPermissionDenied){
                showToast(R.string.request_permissions_error);
                return;
            }
            switch (type) {
                case 0:
                    app.getWxHandler().shareImage(getSharePath(), 1);
                    app.getuMengEventHandler().inviteFriend("WeChat");
                break;
                case 1:
                    app.getWxHandler().shareImage(getSharePath(), 2);
                    app.getuMengEventHandler().inviteFriend("Wechat Moments");
                break;
                case 2:
                    app.getQqShareHandler().shareImage(this, null, getSharePath(), 1);
                    app.getuMengEventHandler().inviteFriend("QQ");
                break;
                case 3:
                    app.getQqShareHandler().shareImage(this, null, getSharePath(), 2);
                    app.getuMengEventHandler().inviteFriend("Qzone");
                break;
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.invite_friend_back_imgBtn:
                finish();
                break;
            case R.id.invite_friend_share_wx_ll:
                // Every share button follows this pattern. With a recorded denial it stores its
                // target index and asks again; otherwise it shares the card at once and logs the
                // same label used in onRequestPermissionsResult.
                if (isPermissionDenied) {
                    type = 0;
                    requestPermission();
                }else {
                    app.getWxHandler().shareImage(getSharePath(), 1);
                    app.getuMengEventHandler().inviteFriend("WeChat");
                }
                break;
            case R.id.invite_friend_share_wx_friends_ll:
                if (isPermissionDenied) {
                    type = 1;
                    requestPermission();
                }
                else {
                    app.getWxHandler().shareImage(getSharePath(), 2);
                    app.getuMengEventHandler().inviteFriend("Wechat Moments");
                }
                break;
            case R.id.invite_friend_share_qq_ll:
                if (isPermissionDenied) {
                    type = 2;
                    requestPermission();
                }
                else {
                    app.getQqShareHandler().shareImage(this, null, getSharePath(), 1);
                    app.getuMengEventHandler().inviteFriend("QQ");
                }
                break;
            case R.id.invite_friend_share_qzone_ll:
                if (isPermissionDenied) {
                    type = 3;
                    requestPermission();
                }
                else {
                    app.getQqShareHandler().shareImage(this, null, getSharePath(), 2);
                    app.getuMengEventHandler().inviteFriend("Qzone");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the rendered card file, but only if getSharePath created one.
        if (!TextUtils.isEmpty(sharePath)) FileUtil.deleteFile(new File(sharePath));
    }

    public String getSharePath() {
        // The card is rendered from inviteLayout and written to disk only once, and later calls
        // return the cached path. Every share therefore sends the card as it looked at the first
        // share.
        if (TextUtils.isEmpty(sharePath)) {
            sharePath = app.getOtherImgPath("gpp_invite");
            ImageUtil.bitmapToFile(ImageUtil.viewToBitmap(inviteLayout), sharePath);
        }
        return sharePath;
    }
}
