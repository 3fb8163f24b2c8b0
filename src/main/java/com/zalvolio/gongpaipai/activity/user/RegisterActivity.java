/*
 * Runs a two-step sign-up screen, with an optional WeChat sign-in handed off through
 * WXEntryActivity. Step one checks the consent box, phone number, SMS code and optional invite
 * code, then posts them. Only when that post succeeds does step two appear, asking for nickname,
 * industry, job and password. The final post sends those together with the step-one values kept in
 * fields, logs the returned User in and closes the screen. The SMS resend countdown comes from a
 * TimerHandler whose listener posts messages to registerHandler, and only that handler updates the
 * resend label.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.zalvolio.gongpaipai.model.user.Industry;
import com.zalvolio.gongpaipai.model.user.Job;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.AutoCaseTransformationMethod;
import com.zalvolio.gongpaipai.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText inviteCodeEditText;
    private EditText phoneEditText;
    private EditText messageCodeEditText;
    private TextView getMessageCodeTextView;
    private Button nextButton;
    private RadioButton radioButton;
    private TextView pTextView;

    private EditText nicknameEditText;
    private EditText industryEditText;

    private EditText jobEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;

    private LinearLayout step1Layout;
    private LinearLayout step2Layout;

    /**
     * Cached after the first successful fetch and reused by later taps on the industry field. It
     * is fetched again only while it is null or empty.
     */
    private List<Industry> industryList;

    private List<Job> jobList;

    /**
     * Built lazily on the first successful SMS send and reused after that. It is destroyed when
     * step one passes and again in onDestroy.
     */
    private TimerHandler timerHandler;
    /**
     * Read from the step-one inputs when Next is tapped and kept here, because the final register
     * request sends them again after the step-one layout is hidden.
     */
    private String inviteCode;
    private String phone;
    private String messageCode;

    @SuppressLint("HandlerLeak")
    private Handler registerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // countdown started
                case 0:
                    getMessageCodeTextView.setEnabled(false);
                    break;
                // countdown finished
                case 2:
                    getMessageCodeTextView.setEnabled(true);
                    getMessageCodeTextView.setText(R.string.get_message_code);
                    break;
                // countdown tick
                case 1:
                    // Shows the value that onExecute stored in time just before it sent message 1.
                    getMessageCodeTextView.setText(time + " s");
                    break;
            }
        }
    };
    /**
     * Written by the timer's onExecute and read by registerHandler for message 1. It only carries
     * the latest tick to the label.
     */
    private int time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_register);
        findViewById(R.id.register_back_imgBtn).setOnClickListener(this);

        step1Layout = findViewById(R.id.register_step_1_ll);
        step2Layout = findViewById(R.id.register_step_2_ll);
        // Wires the step-one views and shows only the step-one layout. The step-two views stay
        // unbound until step2 runs.
        step1();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WXEntryActivity holds the WeChat result in static fields. A response of type 1 left
        // there by the login started from the WeChat icon is picked up when this screen resumes.
        if (WXEntryActivity.resp != null && WXEntryActivity.resp.getType() == 1) {
            showLoadingDialog();
            Map<String, String> params = new HashMap<>();
            params.put("code", WXEntryActivity.code);
            // Clears the static state before the request starts, so a later onResume, for example
            // after the loading dialog, cannot send the same code twice.
            WXEntryActivity.reset();
            HttpClient.getInstance(this)
                    .post("https://server.example/client/wxLogin/appAuth", null, params, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String result) {
                            dismissLoadingDialog();
                            User user = GsonUtil.parserJsonToBean(result, User.class);
                            if (user == null) {
                                showToast(R.string.login_failed);
                            } else {
                                showToast(R.string.login_successful);
                                // A parsed User means the WeChat account is already registered, so
                                // the app logs in and the register screen closes.
                                app.login(user);
                                finish();
                            }
                        }

                        @Override
                        public void onHttpFailure(HttpError httpError) {
                            dismissLoadingDialog();
                            // Only failure code 2009 is handled. It sends the user to
                            // BindInfoActivity with platform 1. Any other failure just dismisses
                            // the dialog without a message.
                            if (httpError.getCode() == 2009) {
                                finish();
                                Intent intent = new Intent(RegisterActivity.this, BindInfoActivity.class);
                                intent.putExtra("platform", 1);
                                startActivity(intent);
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_back_imgBtn:
                finish();
                break;
            case R.id.register_next_btn:
                // The consent box is checked before any input, so an unchecked box blocks Next
                // even when every field is filled.
                if (!radioButton.isChecked()) {
                    showToast("请先同意用户协议和隐私政策");
                    return;
                }
                inviteCode = inviteCodeEditText.getText().toString();
                // Spaces are stripped before the length check, so a formatted entry such as "123
                // 4567 8901" becomes 11 digits and passes.
                phone = phoneEditText.getText().toString()
                        .replaceAll(" ", "");
                messageCode = messageCodeEditText.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    showToast(R.string.phone_hint);
                    return;
                }
                if (phone.length() != 11) {
                    showToast(R.string.phone_error);
                    return;
                }
                if (TextUtils.isEmpty(messageCode)) {
                    showToast(R.string.message_code_hint);
                    return;
                }
                // The expected SMS code length comes from an integer resource, so changing that
                // resource changes the check here.
                if (messageCode.length() != getResources().getInteger(R.integer.message_code_length)) {
                    showToast(R.string.message_code_error);
                    return;
                }

                // The invite code is optional. An empty value passes, and a non-empty one must
                // exactly match the configured invite-code length.
                if (!TextUtils.isEmpty(inviteCode) && inviteCode.length() != getResources().getInteger(R.integer.invite_code_length)) {
                    showToast(R.string.invite_code_error);
                    return;
                }
                showLoadingDialog();
                Map<String, Object> params = new HashMap<>();
                // An empty invite code is still sent as an empty string, not left out.
                params.put("inviteCode", inviteCode);
                params.put("phone", phone);
                params.put("msgCode", messageCode);
                HttpClient.getInstance(this)
                        .post("https://server.example/client/login/msgCodeLogin1", null, params, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();
                                // Stops the resend countdown because the resend label is no longer
                                // visible once step two is shown.
                                if (timerHandler != null) {
                                    timerHandler.destroy();
                                }
                                step2();
                            }

                            @Override
                            public void onHttpFailure(HttpError httpError) {
                                dismissLoadingDialog();
                                showHttpFailureView(httpError);
                            }
                        });
                break;
            case R.id.register_get_message_code_txt:
                // Reads the phone field again on its own, separate from Next. Only phone is stored
                // here, and Next overwrites it anyway.
                phone = phoneEditText.getText().toString().replaceAll(" ", "");
                if (TextUtils.isEmpty(phone)) {
                    showToast(R.string.phone_hint);
                    return;
                }
                if (phone.length() != 11) {
                    showToast(R.string.phone_error);
                    return;
                }
                showLoadingDialog();
                Map<String, String> codeParams = new HashMap<>();
                // The message type is sent as the numeric code of GetMessageType.REGISTER, turned
                // into a string.
                codeParams.put("type", String.valueOf(GetMessageType.REGISTER.getType()));
                codeParams.put("phone", phone);
                HttpClient.getInstance(this)
                        .post("https://server.example/client/code/msgCode", null, codeParams, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();
                                // Only the first successful send builds the timer. Later sends
                                // call start again on the same instance and its listener.
                                if (timerHandler == null) {
                                    timerHandler = new TimerHandler(120 * 1000, 0, 1000, new OnTimerListener() {
                                        @Override
                                        public void onStart(int intervals) {
                                            registerHandler.sendEmptyMessage(0);
                                        }

                                        @Override
                                        public void onPause() {

                                        }

                                        @Override
                                        public void onExecute(int seconds) {
                                            time = seconds;
                                            registerHandler.sendEmptyMessage(1);
                                        }

                                        @Override
                                        public void onStop() {
                                            registerHandler.sendEmptyMessage(2);
                                        }
                                    }, true);
                                }
                                // Through the listener, start leads to message 0, which disables
                                // the resend label until onStop posts message 2.
                                timerHandler.start();
                            }

                            @Override
                            public void onHttpFailure(HttpError httpError) {
                                dismissLoadingDialog();
                                showHttpFailureView(httpError);
                            }
                        });
                break;
            case R.id.register_login_txt:
                finish();
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.register_industry_edt:
                closeInput();
                // Checked again on each tap, so a failed or empty fetch leaves the list empty and
                // the next tap fetches again.
                if (industryList == null || industryList.size() == 0) {
                    showLoadingDialog();
                    HttpClient.getInstance(this)
                            .post("https://server.example/client/industry/findAll", null, "", new HttpCallBack() {
                                @Override
                                public void onHttpSuccess(String result) {
                                    dismissLoadingDialog();
                                    // Replaces the cache with the parsed list. A null or empty
                                    // result shows the no-data toast and opens no dialog.
                                    industryList = GsonUtil.parserJsonToBeans(result, Industry.class);
                                    if (industryList == null || industryList.size() == 0) {
                                        showToast(R.string.no_data);
                                        return;
                                    }
                                    showIndustryDialog();
                                }

                                @Override
                                public void onHttpFailure(HttpError httpError) {
                                    dismissLoadingDialog();
                                    showHttpFailureView(httpError);
                                }
                            });
                } else {
                    showIndustryDialog();
                }
                break;
            case R.id.register_job_edt:
                closeInput();
                if (jobList == null || jobList.size() == 0) {
                    showLoadingDialog();
                    HttpClient.getInstance(this)
                            .post("https://server.example/client/job/findAll", null, "", new HttpCallBack() {
                                @Override
                                public void onHttpSuccess(String result) {
                                    dismissLoadingDialog();
                                    jobList = GsonUtil.parserJsonToBeans(result, Job.class);
                                    if (jobList == null || jobList.size() == 0) {
                                        showToast(R.string.no_data);
                                        return;
                                    }
                                    showJobDialog();
                                }

                                @Override
                                public void onHttpFailure(HttpError httpError) {
                                    dismissLoadingDialog();
                                    showHttpFailureView(httpError);
                                }
                            });
                } else {
                    showJobDialog();
                }
                break;
            case R.id.register_btn:
                // The industry and job values are the item names that the picker dialogs wrote
                // into the read-only fields.
                String nickname = nicknameEditText.getText().toString();
                String industry = industryEditText.getText().toString();
                String job = jobEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                String confirmPassword = confirmPasswordEditText.getText().toString();
                // The checks run in a fixed order and stop at the first failure, so only one toast
                // appears per tap.
                if (TextUtils.isEmpty(nickname)) {
                    showToast(R.string.nickname_hint);
                    return;
                }
                if (TextUtils.isEmpty(industry)) {
                    showToast(R.string.industry_hint);
                    return;
                }
                if (TextUtils.isEmpty(job)) {
                    showToast(R.string.job_hint);
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast(R.string.password_hint);
                    return;
                }
                // Both password fields are checked against the same minimum-length resource before
                // they are compared with each other.
                if (password.length() < getResources().getInteger(R.integer.pass_min_length)) {
                    showToast(R.string.password_length_error);
                    return;
                }
                if (TextUtils.isEmpty(confirmPassword)) {
                    showToast(R.string.confirm_password_hint);
                    return;
                }
                if (confirmPassword.length() < getResources().getInteger(R.integer.pass_min_length)) {
                    showToast(R.string.confirm_password_length_error);
                    return;
                }
                // The match check comes last, so a short confirmation reports its length error
                // rather than a mismatch.
                if (!password.equals(confirmPassword)) {
                    showToast(R.string.confirm_password_error);
                    return;
                }
                showLoadingDialog();
                Map<String, Object> params2 = new HashMap<>();
                // inviteCode, phone and messageCode are the values stored when step one was
                // accepted, not the current contents of the hidden step-one fields.
                params2.put("inviteCode", inviteCode);
                params2.put("phone", phone);
                params2.put("msgCode", messageCode);
                params2.put("nickname", nickname);
                params2.put("industry", industry);
                params2.put("job", job);
                params2.put("password", password);
                HttpClient.getInstance(this)
                        .post("https://server.example/client/login/msgCodeLogin2", null, params2, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();
                                User user = GsonUtil.parserJsonToBean(result, User.class);
                                // A success reply that does not parse as a User is treated as a
                                // failed registration, and the user is not logged in.
                                if (user == null) {
                                    showToast(R.string.register_failed);
                                    return;
                                }
                                showToast(R.string.register_successful);
                                app.login(user);
                                finish();
                            }

                            @Override
                            public void onHttpFailure(HttpError httpError) {
                                dismissLoadingDialog();
                                showHttpFailureView(httpError);
                                // Clears any stored user after a failed final step, so a failed
                                // registration does not leave a session behind.
                                app.clearUser();
                            }
                        });
                break;
            case R.id.register_wx_img:
                // Starts WeChat login. Its result comes back through WXEntryActivity's static
                // fields and is handled in onResume.
                app.getWxHandler().login();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the countdown so it does not keep posting to registerHandler after the activity
        // is gone.
        if (timerHandler != null) {
            timerHandler.destroy();
        }
    }

    /**
     * Binds the step-one inputs and click targets and builds the consent text with two tappable
     * links.
     */
    private void step1() {
        inviteCodeEditText = findViewById(R.id.register_invite_code_edt);
        // Applies a custom transformation to how the invite code is displayed. The value read on
        // Next is still the text as typed.
        inviteCodeEditText.setTransformationMethod(new AutoCaseTransformationMethod());
        phoneEditText = findViewById(R.id.register_phone_edt);
        EditTextHandler.setPhoneFormat(phoneEditText);
        messageCodeEditText = findViewById(R.id.register_message_code_edt);
        getMessageCodeTextView = findViewById(R.id.register_get_message_code_txt);
        getMessageCodeTextView.setOnClickListener(this);
        nextButton = findViewById(R.id.register_next_btn);
        nextButton.setOnClickListener(this);
        findViewById(R.id.register_login_txt).setOnClickListener(this);
        findViewById(R.id.register_wx_img).setOnClickListener(this);
        findViewById(R.id.register_qq_img).setOnClickListener(this);
        radioButton = findViewById(R.id.radio);
        pTextView = findViewById(R.id.p_text);
        // Characters 7 to 10 of this text form the user-agreement link, and characters 12 to 15
        // form the privacy-policy link. Each range gets the main colour and a click span that
        // opens a bundled HTML page.
        SpannableString sp = new SpannableString("我已阅读并同意用户协议和隐私政策");
        sp.setSpan(new ForegroundColorSpan(ActivityCompat.getColor(this, R.color.main)), 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                app.gotoBrowserActivity(RegisterActivity.this, "file:///android_asset/user_agreement.html");
            }
        }, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(ActivityCompat.getColor(this, R.color.main)), 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                app.gotoBrowserActivity(RegisterActivity.this, "file:///android_asset/privacy_policy.html");
            }
        }, 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pTextView.setText(sp);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        pTextView.setMovementMethod(LinkMovementMethod.getInstance());
        step1Layout.setVisibility(View.VISIBLE);
        step2Layout.setVisibility(View.GONE);
    }

    /**
     * Binds the step-two views, which the Next callback reaches only after the server accepts step
     * one, then swaps which layout is visible.
     */
    private void step2() {
        nicknameEditText = findViewById(R.id.register_nickname_edt);
        industryEditText = findViewById(R.id.register_industry_edt);
        industryEditText.setOnClickListener(this);
        // Industry and job are chosen only from dialogs. No input type, no focus and no long-press
        // stop the keyboard and text editing, so a tap reaches onClick and opens the picker.
        industryEditText.setInputType(InputType.TYPE_NULL);
        industryEditText.setFocusable(false);
        industryEditText.setFocusableInTouchMode(false);
        industryEditText.setOnLongClickListener(null);
        jobEditText = findViewById(R.id.register_job_edt);
        jobEditText.setOnClickListener(this);
        jobEditText.setInputType(InputType.TYPE_NULL);
        jobEditText.setFocusable(false);
        jobEditText.setFocusableInTouchMode(false);
        jobEditText.setOnLongClickListener(null);
        passwordEditText = findViewById(R.id.register_password_edt);
        confirmPasswordEditText = findViewById(R.id.register_confirm_password_edt);
        findViewById(R.id.register_btn).setOnClickListener(this);
        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a single-choice dialog from the cached industry names. It must only be called when
     * industryList is non-empty, which both callers check first.
     */
    private void showIndustryDialog() {
        String[] items = new String[industryList.size()];
        int checkedItem = -1;
        for (int i = 0; i < industryList.size(); i++) {
            items[i] = industryList.get(i).getName();
            // Preselects the first item whose name equals the field's current text. If there is no
            // match, or the field is empty, checkedItem stays -1 and nothing is preselected.
            if (items[i].equals(industryEditText.getText().toString()) && checkedItem < 0) {
                checkedItem = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.industry);
        // 单选，-1：不默认选择
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                dialogInterface.dismiss();
                // The chosen index points into industryList, so the dialog's items and the list
                // must stay in the same order.
                industryEditText.setText(industryList.get(index).getName());
            }
        });
        builder.create().show();
    }

    /**
     * Works the same way as showIndustryDialog, using jobList and the job field.
     */
    private void showJobDialog() {
        String[] items = new String[jobList.size()];
        int checkedItem = -1;
        for (int i = 0; i < jobList.size(); i++) {
            items[i] = jobList.get(i).getName();
            // With duplicate names, the checkedItem < 0 guard keeps the first match.
            if (items[i].equals(jobEditText.getText().toString()) && checkedItem < 0) {
                checkedItem = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.job);
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                dialogInterface.dismiss();
                jobEditText.setText(jobList.get(index).getName());
            }
        });
        builder.create().show();
    }
}
