/*
 * Resets a forgotten password in two steps: the code link sends the phone number to the msgCode
 * endpoint with the forget-password type, and on success starts a countdown that disables the
 * link, shows the remaining seconds and re-enables it at the end. The save button checks the
 * phone, code and both passwords in order, then posts them to the forgetUpdatePsw endpoint and
 * closes on success. Timer callbacks reach the views only through forgetPasswordHandler, and
 * onDestroy destroys the timer if one was made.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.handler.EditTextHandler;
import com.zalvolio.gongpaipai.handler.TimerHandler;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.listener.OnTimerListener;
import com.zalvolio.gongpaipai.model.user.GetMessageType;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 忘记密码页面
 */
public class PasswordForgetActivity extends BaseActivity implements View.OnClickListener{

    private EditText phoneEditText, messageCodeEditText, passwordEditText, confirmPasswordEditText;
    private TextView getMessageCodeTextView;
    /**
     * Holds the space-free phone number taken on the latest click of either the code link or the
     * save button.
     */
    private String phone;
    /**
     * Created on the first successful code request and reused after that; null until then, which
     * onDestroy checks before destroying it.
     */
    private TimerHandler timerHandler;
    /**
     * Latest remaining-time value from onExecute, read by the handler when message 1 arrives.
     */
    private int time = 0;

    /**
     * Built with the no-argument Handler constructor while the activity is created, so messages
     * are handled on that thread's looper; what 0 disables the code link, 1 shows time with an "
     * s" suffix, 2 re-enables it and restores its label.
     */
    private Handler forgetPasswordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    getMessageCodeTextView.setEnabled(false);
                    break;
                case 1:
                    getMessageCodeTextView.setText(time + " s");
                    break;
                case 2:
                    getMessageCodeTextView.setEnabled(true);
                    getMessageCodeTextView.setText(R.string.get_message_code);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_password_forget);
        findViewById(R.id.password_forget_back_imgBtn).setOnClickListener(this);
        phoneEditText = (EditText) findViewById(R.id.password_forget_phone_edt);
        EditTextHandler.setPhoneFormat(phoneEditText);
        messageCodeEditText = (EditText) findViewById(R.id.password_forget_message_code_edt);
        getMessageCodeTextView = (TextView) findViewById(R.id.password_forget_get_message_code_txt);
        getMessageCodeTextView.setOnClickListener(this);
        passwordEditText = (EditText) findViewById(R.id.password_forget_password_edt);
        confirmPasswordEditText = (EditText) findViewById(R.id.password_forget_confirm_password_edt);
        findViewById(R.id.password_forget_save_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_forget_back_imgBtn:
                finish();
                break;
            case R.id.password_forget_get_message_code_txt:
                // Spaces are stripped before checking, so input typed as "123 4567 8901" counts as
                // 11 characters and passes the length check.
                phone = phoneEditText.getText().toString().replaceAll(" ", "");
                if (TextUtils.isEmpty(phone)) {
                    showToast(R.string.phone_hint);
                } else if (phone.length() != 11) {
                    showToast(R.string.phone_error);
                } else {
                    // The loading dialog is dismissed in both callbacks, so each outcome of the
                    // request closes it.
                    showLoadingDialog();
                    Map<String, String> params = new HashMap<>();
                    // The GetMessageType value tells the endpoint which flow the code is for; the
                    // null token argument means no user token is sent with this request.
                    params.put("type", String.valueOf(GetMessageType.FORGET_PASSWORD.getType()));
                    params.put("phone", phone);
                    HttpClient.getInstance(this).post("https://server.example/client/code/msgCode", null, params, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String result) {
                            dismissLoadingDialog();
                            // The timer is built only once; later successful requests call start
                            // on the same instance.
                            if (timerHandler == null) {
                                timerHandler = new TimerHandler(120000, 0, 1000, new OnTimerListener() {
                                    @Override
                                    public void onStart(int startTime) {
                                        forgetPasswordHandler.sendEmptyMessage(0);
                                    }

                                    @Override
                                    public void onExecute(int nowTime) {
                                        time = nowTime;
                                        forgetPasswordHandler.sendEmptyMessage(1);
                                    }

                                    @Override
                                    public void onPause() {}

                                    @Override
                                    public void onStop() {
                                        forgetPasswordHandler.sendEmptyMessage(2);
                                    }
                                }, true);
                            }
                            // Starts the countdown; its onStart callback sends message 0, which
                            // disables the link until onStop sends message 2.
                            timerHandler.start();
                        }

                        @Override
                        public void onHttpFailure(HttpError httpError) {
                            dismissLoadingDialog();
                            showHttpFailureView(httpError);
                        }
                    });
                }
                break;
            case R.id.password_forget_save_btn:
                phone = phoneEditText.getText().toString().replaceAll(" ", "");
                String code = messageCodeEditText.getText().toString();
                String pass = passwordEditText.getText().toString();
                String cpass = confirmPasswordEditText.getText().toString();
                // Checks run in this order and stop at the first failure, so only one toast shows;
                // the code must be exactly message_code_length long, each password needs at least
                // pass_min_length characters, and the two must match.
                if (TextUtils.isEmpty(phone)) {
                    showToast(R.string.phone_hint);
                } else if (phone.length() != 11) {
                    showToast(R.string.phone_error);
                } else if (TextUtils.isEmpty(code)) {
                    showToast(R.string.message_code_hint);
                } else if (code.length() != getResources().getInteger(R.integer.message_code_length)) {
                    showToast(R.string.message_code_error);
                } else if (TextUtils.isEmpty(pass)) {
                    showToast(R.string.password_hint);
                } else if (pass.length() < getResources().getInteger(R.integer.pass_min_length)) {
                    showToast(R.string.password_length_error);
                } else if (TextUtils.isEmpty(cpass)) {
                    showToast(R.string.confirm_password_hint);
                } else if (cpass.length() < getResources().getInteger(R.integer.pass_min_length)) {
                    showToast(R.string.confirm_password_length_error);
                } else if (!pass.equals(cpass)) {
                    showToast(R.string.confirm_password_error);
                } else {
                    showLoadingDialog();
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", phone);
                    params.put("msgCode", code);
                    params.put("password", pass);
                    // Sent without a user token; on success a toast shows and the page closes, on
                    // failure the shared failure view reports the error and the page stays open.
                    HttpClient.getInstance(this).post("https://server.example/client/user/forgetUpdatePsw", null, params, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String result) {
                            dismissLoadingDialog();
                            showToast(R.string.save_successful);
                            finish();
                        }

                        @Override
                        public void onHttpFailure(HttpError httpError) {
                            dismissLoadingDialog();
                            showHttpFailureView(httpError);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a timer created by a successful code request exists to be destroyed.
        if (timerHandler != null) {
            timerHandler.destroy();
        }
    }
}
