/*
 * Changes the logged-in user's password: the save button checks the old, new and confirm fields in
 * that order and, once all pass, posts the old and new passwords with the user token to the
 * updatePsw endpoint. On success the activity returns RESULT_OK and closes; two links open bundled
 * agreement and privacy pages through the app's browser activity.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 密码修改页面
 */
public class PasswordUpdateActivity extends BaseActivity implements View.OnClickListener{

    private EditText oldEditText, newEditText, confirmEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_password_update);
        findViewById(R.id.password_update_back_imgBtn).setOnClickListener(this);
        oldEditText = (EditText) findViewById(R.id.password_update_old_edt);
        newEditText = (EditText) findViewById(R.id.password_update_new_edt);
        confirmEditText = (EditText) findViewById(R.id.password_update_confirm_edt);
        findViewById(R.id.password_update_save_btn).setOnClickListener(this);
        findViewById(R.id.password_update_user_agreement_txt).setOnClickListener(this);
        findViewById(R.id.password_update_privacy_policy_txt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_update_back_imgBtn:
                finish();
                break;
            case R.id.password_update_save_btn:
                String old = oldEditText.getText().toString();
                String newPass = newEditText.getText().toString();
                String confirm = confirmEditText.getText().toString();
                // Each field must be non-empty and at least pass_min_length characters; the first
                // failing check shows its toast and stops the rest. Only the new and confirm
                // values are compared, so this screen does not reject a new password equal to the
                // old one.
                if(TextUtils.isEmpty(old)){
                    showToast(R.string.old_password_hint);
                } else if (old.length() < getResources().getInteger(R.integer.pass_min_length)) {
                    showToast(R.string.old_password_length_error);
                } else if (TextUtils.isEmpty(newPass)) {
                    showToast(R.string.new_password_hint);
                } else if (newPass.length() < getResources().getInteger(R.integer.pass_min_length)) {
                    showToast(R.string.new_password_length_error);
                } else if (TextUtils.isEmpty(confirm)) {
                    showToast(R.string.confirm_password_hint);
                } else if (confirm.length() < getResources().getInteger(R.integer.pass_min_length)) {
                    showToast(R.string.confirm_password_length_error);
                } else if (!newPass.equals(confirm)) {
                    showToast(R.string.confirm_password_error);
                } else {
                    // 保存密码
                    showLoadingDialog();
                    Map<String, String> params = new HashMap<>();
                    // The confirm value is not sent; it only has to match the new password
                    // locally.
                    params.put("oldPsw", old);
                    params.put("password", newPass);
                    HttpClient.getInstance(this).post("https://server.example/client/user/updatePsw", app.getUserToken(), params, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String result) {
                            dismissLoadingDialog();
                            showToast(R.string.save_successful);
                            // RESULT_OK tells an activity that started this one for a result that
                            // the change succeeded; leaving by the back button gives no such
                            // result.
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onHttpFailure(HttpError httpError) {
                            dismissLoadingDialog();
                            // On failure the activity stays open so the fields can be edited and
                            // saved again.
                            showHttpFailureView(httpError);
                        }
                    });
                }
                break;
            case R.id.password_update_user_agreement_txt:
                // 打开用户协议页面
                app.gotoBrowserActivity(this, "file:///android_asset/user_agreement.html");
                break;
            case R.id.password_update_privacy_policy_txt:
                // 打开隐私政策页面
                app.gotoBrowserActivity(this, "file:///android_asset/privacy_policy.html");
                break;
            default:
                break;
        }
    }
}
