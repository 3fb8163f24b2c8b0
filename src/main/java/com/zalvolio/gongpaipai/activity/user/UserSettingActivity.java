/*
 * Shows the signed-in user's profile and lets the user change the avatar, nickname, industry and
 * job, bind WX, change the password, or log out. initView copies the cached user from
 * app.getUser_2() into the views and is run again after each successful change. Most changes go to
 * the server first and reach the cached user only on success. The avatar change is a chain:
 * gallery pick, then an external crop into tempUri, then an upload, then a user update with the
 * returned URL. Industry and job lists are fetched on first tap and reused afterwards, and
 * RESULT_OK tells the caller the profile changed, with logout_status added when the session ended.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.Industry;
import com.zalvolio.gongpaipai.model.user.Job;
import com.zalvolio.gongpaipai.util.FileUtil;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;
import com.zalvolio.gongpaipai.wxapi.WXEntryActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSettingActivity extends BaseActivity implements View.OnClickListener {

    // 请求码
    private static final int REQUEST_CODE_GALLERY = 1000;
    /**
     * Answers the crop screen started in doCropPhoto; its result carries no image data, so the
     * cropped picture is read back from the file at tempUri.
     */
    private static final int REQUEST_CODE_CROP = 1001;
    /**
     * A RESULT_OK from the nickname screen only triggers a view refresh here; this class sends no
     * nickname request itself.
     */
    private static final int REQUEST_CODE_NICKNAME_EDIT = 1002;
    /**
     * A successful password change ends the session: onActivityResult logs out and closes this
     * screen instead of refreshing it.
     */
    private static final int REQUEST_CODE_PASSWORD_UPDATE = 1003;

    // 控件
    private CircleImageView userIconImageView;
    /**
     * Filled by initView from the cached user; each of these falls back to "--" when its value is
     * null or empty.
     */
    private TextView nicknameTextView, phoneTextView, industryTextView, jobTextView;
    /**
     * Kept as a field because initView disables this row once the account is bound, so tapping it
     * can start the WX login only while unbound.
     */
    private LinearLayout bindWXLayout;
    private TextView bindWXTextView, bindQQTextView;
    private ImageView bindWXImageView;

    /**
     * Cached picker options; null or empty means not loaded, so the next tap on the row fetches
     * them again.
     */
    private List<Industry> industryList;
    private List<Job> jobList;

    // 图片相关
    private static final int IMAGE_HEIGHT = 256;    // 图片高度
    /**
     * Crop output size in pixels; both sides are equal to match the 1:1 aspect ratio asked of the
     * crop screen.
     */
    private static final int IMAGE_WIDTH = 256; // 图片宽度
    /**
     * File URI that the crop screen writes to; set in doCropPhoto before the crop starts, then
     * read after REQUEST_CODE_CROP returns to upload the file and delete it.
     */
    private Uri tempUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_user_setting);

        // Every clickable row uses this activity as its listener, and onClick dispatches on the
        // view id.
        findViewById(R.id.user_setting_back_imgBtn).setOnClickListener(this);
        findViewById(R.id.user_setting_icon_ll).setOnClickListener(this);
        userIconImageView = (CircleImageView) findViewById(R.id.user_setting_icon_img);
        findViewById(R.id.user_setting_nickname_ll).setOnClickListener(this);
        nicknameTextView = (TextView) findViewById(R.id.user_setting_nickname_txt);
        phoneTextView = (TextView) findViewById(R.id.user_setting_phone_txt);
        findViewById(R.id.user_setting_industry_ll).setOnClickListener(this);
        industryTextView = (TextView) findViewById(R.id.user_setting_industry_txt);
        findViewById(R.id.user_setting_job_ll).setOnClickListener(this);
        jobTextView = (TextView) findViewById(R.id.user_setting_job_txt);
        bindWXLayout = (LinearLayout) findViewById(R.id.user_setting_bind_wx_ll);
        bindWXLayout.setOnClickListener(this);
        bindWXTextView = (TextView) findViewById(R.id.user_setting_bind_wx_txt);
        bindWXImageView = (ImageView) findViewById(R.id.user_setting_bind_wx_img);
        bindQQTextView = (TextView) findViewById(R.id.user_setting_bind_qq_txt);
        findViewById(R.id.user_setting_update_password_ll).setOnClickListener(this);
        findViewById(R.id.user_setting_logout_ll).setOnClickListener(this);
        findViewById(R.id.user_setting_user_agreement_txt).setOnClickListener(this);
        findViewById(R.id.user_setting_privacy_policy_txt).setOnClickListener(this);

        // Fills the views from the cached user at start; if there is no cached user, the layout
        // defaults stay.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs when the activity comes back after the WX login started from the bind row;
        // WXEntryActivity keeps the response in static fields, and only a stored response whose
        // type is 1 is acted on.
        if (WXEntryActivity.resp != null && WXEntryActivity.resp.getType() == 1) {
            showLoadingDialog();

            Map<String, String> params = new HashMap<>();
            // The code is copied into params before reset() clears the shared static state, so a
            // later onResume does not send the same code again.
            params.put("code", WXEntryActivity.code);
            WXEntryActivity.reset();

            HttpClient.getInstance(UserSettingActivity.this).post("https://backend.example/client/wxLogin/appAuthAfterLogin",
                    app.getUserToken(),
                    params,
                    new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String result) {
                            dismissLoadingDialog();

                            // The server accepted the binding, so the cached user is marked bound
                            // (1), and the initView call below disables the row and hides its
                            // image.
                            if (app.getUser_2() != null) {
                                app.getUser_2().setBindWx(1);
                            }

                            initView();
                        }

                        @Override
                        public void onHttpFailure(HttpError error) {
                            dismissLoadingDialog();

                            showHttpFailureView(error);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_setting_back_imgBtn:
                finish();
                break;
            case R.id.user_setting_icon_ll:
                // ACTION_PICK on the external images URI opens a gallery chooser; the picked image
                // URI comes back in onActivityResult under REQUEST_CODE_GALLERY and goes on to
                // cropping.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
                break;
            case R.id.user_setting_nickname_ll:
                startActivityForResult(new Intent(this, NicknameEditActivity.class), REQUEST_CODE_NICKNAME_EDIT);
                break;
            case R.id.user_setting_industry_ll:
                // Fetches only when no list is cached; if the server returns an empty list, the
                // cache stays empty, so the next tap tries again instead of opening an empty
                // dialog.
                if (industryList == null || industryList.size() == 0) {
                    showLoadingDialog();

                    // Sent with a null token and an empty body; the reply is a JSON array parsed
                    // into Industry objects.
                    HttpClient.getInstance(UserSettingActivity.this).post("https://backend.example/client/industry/findAll",
                            null,
                            "",
                            new HttpCallBack() {
                                @Override
                                public void onHttpSuccess(String result) {
                                    dismissLoadingDialog();

                                    // The parsed result replaces the cache even when it is null or
                                    // empty; showIndustryDialog is reached only when there is at
                                    // least one entry.
                                    industryList = GsonUtil.parserJsonToBeans(result, Industry.class);
                                    if (industryList == null || industryList.size() == 0)
                                        showToast(R.string.no_data);
                                    else
                                        showIndustryDialog();
                                }

                                @Override
                                public void onHttpFailure(HttpError error) {
                                    dismissLoadingDialog();

                                    showHttpFailureView(error);
                                }
                            });
                } else
                    showIndustryDialog();
                break;
            case R.id.user_setting_job_ll:
                // Same fetch-once-and-cache logic as the industry row, applied to jobList and
                // showJobDialog.
                if (jobList == null || jobList.size() == 0) {
                    showLoadingDialog();

                    HttpClient.getInstance(UserSettingActivity.this).post("https://backend.example/client/job/findAll",
                            null,
                            "",
                            new HttpCallBack() {
                                @Override
                                public void onHttpSuccess(String result) {
                                    dismissLoadingDialog();

                                    jobList = GsonUtil.parserJsonToBeans(result, Job.class);
                                    if (jobList == null || jobList.size() == 0)
                                        showToast(R.string.no_data);
                                    else
                                        showJobDialog();
                                }

                                @Override
                                public void onHttpFailure(HttpError error) {
                                    dismissLoadingDialog();

                                    showHttpFailureView(error);
                                }
                            });
                } else
                    showJobDialog();
                break;
            case R.id.user_setting_bind_wx_ll:
                // Only starts the login; its outcome is handled in onResume through
                // WXEntryActivity's static fields.
                app.getWxHandler().login();
                break;
            case R.id.user_setting_user_agreement_txt:
                // Both documents are HTML files bundled in the app's assets and opened through
                // app.gotoBrowserActivity.
                app.gotoBrowserActivity(UserSettingActivity.this, "file:///android_asset/user_agreement.html");
                break;
            case R.id.user_setting_privacy_policy_txt:
                app.gotoBrowserActivity(UserSettingActivity.this, "file:///android_asset/privacy_policy.html");
                break;
            case R.id.user_setting_update_password_ll:
                startActivityForResult(new Intent(this, PasswordUpdateActivity.class), REQUEST_CODE_PASSWORD_UPDATE);
                break;
            case R.id.user_setting_logout_ll:
                // Logout asks for confirmation first; Cancel has a null listener, so it just
                // closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.logout);
                builder.setMessage(R.string.logout_hint);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingDialog();

                        HttpClient.getInstance(UserSettingActivity.this).post("https://backend.example/client/login/logout",
                                app.getUserToken(),
                                "",
                                new HttpCallBack() {
                                    @Override
                                    public void onHttpSuccess(String result) {
                                        dismissLoadingDialog();

                                        // The local session is cleared only after the server
                                        // accepts the logout; if the request fails, the user stays
                                        // signed in on this screen.
                                        app.logout();

                                        Intent intent = new Intent();
                                        // logout_status=true tells the caller this result ended
                                        // the session, unlike the plain RESULT_OK sent after
                                        // profile edits.
                                        intent.putExtra("logout_status", true);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                    @Override
                                    public void onHttpFailure(HttpError error) {
                                        dismissLoadingDialog();

                                        showHttpFailureView(error);
                                    }
                                });
                    }
                });
                builder.create().show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on requestCode; a cancelled or failed sub-activity matches no inner
        // condition, so nothing happens.
        if (requestCode == REQUEST_CODE_GALLERY) {
            // data.getData() is the picked image's URI, which becomes the input of the crop step.
            if (resultCode == RESULT_OK && data != null)
                doCropPhoto(data.getData());
        }
        else if (requestCode == REQUEST_CODE_CROP) {
            // return-data was false, so data carries no image; a null tempUri means no crop was
            // started, so nothing is uploaded.
            if (resultCode == RESULT_OK && tempUri != null) {
                showLoadingDialog();

                // Uploads the local file path taken from tempUri, with a null third argument and
                // the user token.
                HttpClient.getInstance(UserSettingActivity.this).uploadImage("https://backend.example/client/file/upload",
                        app.getUserToken(),
                        null,
                        tempUri.getPath(),
                        new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();
                                // The temporary crop file is deleted as soon as the upload
                                // succeeds, before the response is checked.
                                FileUtil.deleteFile(new File(tempUri.getPath()));

                                // The response is parsed as a list of strings; only the first
                                // entry is used as the new avatar URL.
                                final List<String> urlList = GsonUtil.parserJsonToBeans(result, String.class);

                                // Second request: the new avatar takes effect only after
                                // user/update stores the URL; a null or empty list shows
                                // edit_failed and sends no update.
                                if (urlList != null && urlList.size() > 0) {
                                    showLoadingDialog();

                                    Map<String, String> params = new HashMap<>();
                                    // urlList is final so both nested callbacks can read it; for a
                                    // response holding one URL, headImg is set to that URL.
                                    params.put("headImg", urlList.get(0));
                                    HttpClient.getInstance(UserSettingActivity.this).post("https://backend.example/client/user/update",
                                            app.getUserToken(),
                                            GsonUtil.objToJson(params),
                                            new HttpCallBack() {
                                                @Override
                                                public void onHttpSuccess(String result) {
                                                    dismissLoadingDialog();

                                                    // The cached user gets the URL only after the server
                                                    // saved it, and initView then loads the avatar from
                                                    // it.
                                                    app.getUser_2().setHeadImg(urlList.get(0));
                                                    showToast(R.string.save_successful);
                                                    initView();
                                                    // RESULT_OK without extras tells the caller the
                                                    // profile changed while the session stays open.
                                                    setResult(RESULT_OK);
                                                }

                                                @Override
                                                public void onHttpFailure(HttpError error) {
                                                    dismissLoadingDialog();

                                                    showHttpFailureView(error);
                                                }
                                            });
                                } else {
                                    showToast(R.string.edit_failed);
                                }
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();

                                showHttpFailureView(error);
                            }
                        });
            }
        }
        else if (requestCode == REQUEST_CODE_NICKNAME_EDIT) {
            if (resultCode == RESULT_OK) {
                // Rebuilds the views from the cached user and passes RESULT_OK on to this
                // activity's caller.
                initView();
                setResult(RESULT_OK);
            }
        } else if (requestCode == REQUEST_CODE_PASSWORD_UPDATE) {
            if (resultCode == RESULT_OK) {
                // After a password change, the session is ended locally without a server logout
                // call, and the caller gets the same logout_status result as a normal logout.
                app.logout();

                Intent intent = new Intent();
                intent.putExtra("logout_status", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Copies every displayed field from the cached user; it is called again after each change, and
     * does nothing when there is no cached user.
     */
    private void initView() {
        if (app.getUser_2() != null) {
            // 用户头像
            app.userIconLoader(app.getUser_2().getHeadImg(), userIconImageView);

            // 昵称
            String nickname = app.getUser_2().getNickname();
            // TextUtils.isEmpty covers both null and "", so the row shows "--" instead of staying
            // blank; phone, industry and job follow the same rule.
            if (TextUtils.isEmpty(nickname))
                nicknameTextView.setText("--");
            else
                nicknameTextView.setText(nickname);

            // 手机号码
            String phone = app.getUser_2().getPhone();
            if (TextUtils.isEmpty(phone))
                phoneTextView.setText("--");
            else
                phoneTextView.setText(phone);

            // 所属行业
            String industry = app.getUser_2().getIndustry();
            if (TextUtils.isEmpty(industry))
                industryTextView.setText("--");
            else
                industryTextView.setText(industry);

            // 从事工作
            String job = app.getUser_2().getJob();
            if (TextUtils.isEmpty(job))
                jobTextView.setText("--");
            else
                jobTextView.setText(job);

            // 绑定微信
            if (app.getUser_2().getBindWx() == 1) {
                // A flag of 1 means bound: the row is disabled and its image hidden, so it cannot
                // start another login; any other value re-enables it.
                bindWXLayout.setEnabled(false);
                bindWXTextView.setText(R.string.bind);
                bindWXImageView.setVisibility(View.GONE);
            } else {
                bindWXLayout.setEnabled(true);
                bindWXTextView.setText(R.string.unbind);
                bindWXImageView.setVisibility(View.VISIBLE);
            }

            // 绑定QQ
            if (app.getUser_2().getBindQq() == 1)
                bindQQTextView.setText(R.string.bind);
            else
                bindQQTextView.setText(R.string.unbind);
        }
    }

    /**
     * Builds the items in industryList order, so a dialog index maps straight back to the list.
     */
    private void showIndustryDialog() {
        String items[] = new String[industryList.size()];
        // Stays -1 when no name equals the shown text (for example "--"), which opens the dialog
        // with nothing checked.
        int select = -1;
        for (int i = 0; i < industryList.size(); i++) {
            items[i] = industryList.get(i).getName();
            // select < 0 keeps the first match when two entries have the same name.
            if (items[i].equals(industryTextView.getText().toString()) && select < 0)
                select = i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.industry);
        builder.setSingleChoiceItems(items, select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes on the first tap, and the choice is saved on the server before
                // any view changes.
                dialog.dismiss();

                // which is the tapped index in items, which equals the index in industryList
                // because items was filled in the same order.
                final String industry = industryList.get(which).getName();

                showLoadingDialog();

                Map<String, String> params = new HashMap<>();
                params.put("industry", industry);
                HttpClient.getInstance(UserSettingActivity.this).post("https://backend.example/client/user/update",
                        app.getUserToken(),
                        (Object) params,
                        new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();

                                // The text and the cached user change only on success, so a failed
                                // save leaves the old industry shown.
                                industryTextView.setText(industry);
                                app.getUser_2().setIndustry(industry);
                                showToast(R.string.save_successful);
                                initView();
                                // Marks the profile as changed for the caller, as the other
                                // successful edits do.
                                setResult(RESULT_OK);
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();

                                showHttpFailureView(error);
                            }
                        });
            }
        });
        builder.create().show();
    }

    /**
     * Same picker logic as showIndustryDialog, using jobList, jobTextView and the job field of the
     * user update.
     */
    private void showJobDialog() {
        String items[] = new String[jobList.size()];
        int select = -1;
        for (int i = 0; i < jobList.size(); i++) {
            items[i] = jobList.get(i).getName();
            // Preselects the first job whose name equals the shown text; -1 leaves nothing
            // checked.
            if (items[i].equals(jobTextView.getText().toString()) && select < 0)
                select = i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.job);
        builder.setSingleChoiceItems(items, select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final String job = jobList.get(which).getName();

                showLoadingDialog();

                Map<String, String> params = new HashMap<>();
                params.put("job", job);
                HttpClient.getInstance(UserSettingActivity.this).post("https://backend.example/client/user/update",
                        app.getUserToken(),
                        (Object) params,
                        new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();

                                // The text and the cached user are set only after the server
                                // accepted the new job.
                                jobTextView.setText(job);
                                app.getUser_2().setJob(job);
                                showToast(R.string.save_successful);
                                initView();
                                setResult(RESULT_OK);
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();

                                showHttpFailureView(error);
                            }
                        });
            }
        });
        builder.create().show();
    }

    /**
     * 截取图片
     */
    private void doCropPhoto(Uri uri) {
        // 剪裁图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Cropping is delegated to an external activity through the CROP action, with the picked
        // image URI as its input.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 设置宽高比例
        intent.putExtra("aspectX", 1);
        // A 1:1 aspect ratio keeps the crop square, matching the 256 by 256 output size set below.
        intent.putExtra("aspectY", 1);
        // 设置裁剪图片宽高
        intent.putExtra("outputX", IMAGE_WIDTH);
        intent.putExtra("outputY", IMAGE_HEIGHT);
        // 设置是否返回裁剪图片
        intent.putExtra("return-data", false);
        // 裁剪图片保存路径
        tempUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/temp.jpg");
        // The crop screen writes its output to tempUri, a fixed temp.jpg on external storage that
        // each crop overwrites and onActivityResult reads back.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
        // 设置裁剪图片的输出格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // The result arrives as REQUEST_CODE_CROP, by which time tempUri is already set.
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }
}
