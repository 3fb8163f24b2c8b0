/*
 * Shows the team code, team name and the creator's avatar and VIP badge of the group passed in the
 * intent, and encodes the team code as a QR image on a background AsyncTask. Once that task has
 * set the bitmap and raised qrCodeReady, saveToPhone snapshots contentLayout into a file whose
 * path is built from the team code. getSharePath runs that save before it returns the path. The
 * share button opens a bottom dialog whose four image buttons route back into the same onClick,
 * where each case dismisses the dialog and hands the saved image path to the Wx or QQ share
 * handler.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.util.ImageUtil;
import com.zalvolio.gongpaipai.widget.BottomDialog;
import com.zalvolio.gongpaipai.widget.CircleImageView;

/**
 * 项目组圈二维码
 */

public class ProjectGroupQRCodeActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Root of the card that is captured as the saved and shared image, so whatever is drawn inside
     * it at save time ends up in the file.
     */
    private LinearLayout contentLayout;

    /**
     * Read from the "project_group_item" extra; when it is null, onCreate skips all field setup
     * and QR generation.
     */
    private ProjectGroup projectGroup;

    ImageView qrImageView;

    /**
     * Assigned at most once, by saveToPhone; while it is non-empty, later saves are skipped and
     * every share reuses the same file path.
     */
    private String sharePath;

    /**
     * True once the QR bitmap has been set on qrImageView.
     */
    private boolean qrCodeReady;

    /**
     * Kept so that each share case, and a repeated tap on the share button, can dismiss the dialog
     * currently shown before acting.
     */
    private BottomDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);// 设置状态栏白底黑字
        setContentView(R.layout.activity_project_group_qrcode);

        findViewById(R.id.project_group_qrcode_back_imgBtn).setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.project_group_qrcode_ll);
        qrImageView = (ImageView) findViewById(R.id.qr_code);
        TextView teamCodeTxt = (TextView) findViewById(R.id.project_group_qrcode_code_txt);
        CircleImageView userIconImg = (CircleImageView) findViewById(R.id.project_group_qrcode_user_icon_img);
        ImageView vipImg = (ImageView) findViewById(R.id.project_group_qrcode_vip_img);
        TextView teamNameTxt = (TextView) findViewById(R.id.project_group_qrcode_team_name_txt);
        findViewById(R.id.project_group_qrcode_save_btn).setOnClickListener(this);
        findViewById(R.id.project_group_qrcode_share_btn).setOnClickListener(this);
        
        // 初始化二维码和数据
        projectGroup = (ProjectGroup) getIntent().getSerializableExtra("project_group_item");
        
        // A missing group only shows the no-data toast, and the screen stays open without a QR
        // code. qrCodeReady stays false, so save and share never write a file.
        if (projectGroup == null) {
            showToast(R.string.no_data);
        } else {
            String teamCode = projectGroup.getTeamCode();
            // A null or empty team code is shown as "--".
            teamCodeTxt.setText(TextUtils.isEmpty(teamCode) ? "--" : teamCode);
            app.userIconLoader(projectGroup.getCreatorInfo().getHeadImg(), userIconImg);
            vipImg.setVisibility(projectGroup.getCreatorInfo().isVip() ? View.VISIBLE : View.GONE);
            String teamName = projectGroup.getTeamName();
            teamNameTxt.setText(TextUtils.isEmpty(teamName) ? "--" : teamName);

            // Started last, inside the non-null branch, because the background encoding reads
            // projectGroup's team code.
            createQRCode();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.project_group_qrcode_back_imgBtn:
                finish();
                break;
            case R.id.project_group_qrcode_save_btn:
                saveToPhone();
                break;
            case R.id.project_group_qrcode_share_btn: // 分享
                showShareDialog();
                break;
            case R.id.share_dialog_circle_imgBtn:// 分享到朋友圈
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }

                // getSharePath writes the card first if needed. It returns null when the QR code
                // was not ready and nothing had been saved yet.
                app.getWxHandler().shareImage(getSharePath(), 2);
                break;
            case R.id.share_dialog_qq_imgBtn:    // 分享到QQ
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }

                app.getQqShareHandler().shareImage(this, null, getSharePath(), 1);
                break;
            case R.id.share_dialog_qzone_imgBtn: //分享到Qzone
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }

                app.getQqShareHandler().shareImage(this, null, getSharePath(), 2);
                break;
            case R.id.share_dialog_wx_imgBtn:   // 分享到微信
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }

                app.getWxHandler().shareImage(getSharePath(), 1);
                break;
        }
    }

    /**
     * 保存到手机
     */
    public void saveToPhone() {
        // All three conditions must hold. A non-empty path means the file was already written, so
        // repeated saves and shares reuse it. The group supplies the file name, and qrCodeReady
        // makes sure the snapshot contains the QR image. If any condition fails, the call does
        // nothing and shows no toast.
        if (TextUtils.isEmpty(sharePath) && projectGroup != null && qrCodeReady) {
            sharePath = app.getOtherImgPath(projectGroup.getTeamCode());
            // Captures what is drawn right now. Nothing is written until the QR image has been set.
            Bitmap shareQRCodeBitmap = ImageUtil.viewToBitmap(contentLayout);
            ImageUtil.bitmapToFile(shareQRCodeBitmap, sharePath);
            showToast(getString(R.string.save_to) + ":" + sharePath);
        }
    }

    /**
     * 生成二维码
     */
    private void createQRCode() {
        // Encoding runs in doInBackground, off the main thread, and onPostExecute runs on the main
        // thread, where the ImageView may be touched.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // The side length is 150 dp converted to pixels for this screen's density, so the
                // QR code has the same physical size on every device.
                return QRCodeEncoder.syncEncodeQRCode(projectGroup.getTeamCode(), BGAQRCodeUtil.dp2px(ProjectGroupQRCodeActivity.this, 150));
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    qrImageView.setImageBitmap(bitmap);
                    // Raised only after the bitmap is on screen, so saveToPhone cannot snapshot an
                    // empty QR area.
                    qrCodeReady = true;
                } else {
                    // On a null result the flag stays false, so this screen never saves or shares
                    // a file.
                    Toast.makeText(ProjectGroupQRCodeActivity.this, "生成中文二维码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 获取分享路径
     * @return 路径
     */
    public String getSharePath() {
        // The first call writes the file through saveToPhone; later calls return the stored path
        // without writing again.
        saveToPhone();

        return sharePath;
    }

    /**
     * 显示分享Dialog
     */
    private void showShareDialog() {
        // A new dialog is built on each tap, so any visible one is dismissed first to avoid two
        // stacked sheets.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }

        shareDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_share_layout, null);
        shareDialog.setContentView(dialogView);
        shareDialog.setCancelable(true);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();

        ImageButton wxShare = (ImageButton) dialogView.findViewById(R.id.share_dialog_wx_imgBtn);
        ImageButton wxCircleShare = (ImageButton) dialogView.findViewById(R.id.share_dialog_circle_imgBtn);
        ImageButton qqShare = (ImageButton) dialogView.findViewById(R.id.share_dialog_qq_imgBtn);
        ImageButton qqZoneShare = (ImageButton) dialogView.findViewById(R.id.share_dialog_qzone_imgBtn);
        // The SMS button from the shared dialog layout is hidden; onClick has no case for it.
        dialogView.findViewById(R.id.share_dialog_sms_imgBtn).setVisibility(View.GONE);

        // This activity is the listener for all four buttons, so their clicks land in the share
        // cases of onClick.
        wxShare.setOnClickListener(this);
        wxCircleShare.setOnClickListener(this);
        qqShare.setOnClickListener(this);
        qqZoneShare.setOnClickListener(this);
    }
}
