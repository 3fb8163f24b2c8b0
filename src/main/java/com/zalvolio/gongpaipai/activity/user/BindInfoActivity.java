/*
 * Binds a phone number to a third-party login in two steps. Step 1 reads the phone, SMS code and
 * an optional invite code; the get-code button requests an SMS and starts a countdown that updates
 * the button through bindPhoneHandler. Confirm 1 posts these fields: a parsed User logs the user
 * in and finishes, while failure code 1702 reveals step 2. Step 2 adds an industry and a job,
 * picked from server lists that are fetched once and kept, plus a password pair, and reposts
 * everything. Step 1 is only hidden, never cleared, so its fields are read again at step 2. Only
 * the WX platform adds a "type" parameter and a path suffix to requests.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values compared with the "platform" intent extra; the default 0 matches neither, so no
     * platform-specific parameter or path is added.
     */
    public static final int PLATFORM_CODE_WX = 1;
    public static final int PLATFORM_CODE_QQ = 2;

    private int platformCode;
    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private EditText inviteCodeEditText;
    private EditText phoneEditText;
    private EditText messageCodeEditText;
    private TextView getMessageCodeTextView;
    private EditText industryEditText;
    private EditText jobEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    /**
     * Copied from the fields at each confirm click, not kept in sync while typing.
     */
    private String inviteCode;
    private String phone;
    private String messageCode;
    /**
     * Filled on the first tap of the industry field and reused after that; an empty result is
     * fetched again on the next tap.
     */
    private List<Industry> industryList;
    private List<Job> jobList;
    //倒计时处理器
    private TimerHandler timerHandler;
    /**
     * Seconds last reported by the timer, written in onExecute and read by message 1 of
     * bindPhoneHandler.
     */
    private int time = 0;

    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main thread's looper and its messages can touch views. Message 0 disables the get-code
     * button, 1 shows the remaining seconds, and 2 re-enables it and restores its label.
     */
    private Handler bindPhoneHandler = new Handler() {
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
        setContentView(R.layout.activity_bind_info);

        findViewById(R.id.bind_info_back_imgBtn).setOnClickListener(this);
        step1Layout = findViewById(R.id.bind_info_step_1_ll);
        step2Layout = findViewById(R.id.bind_info_step_2_ll);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent.
        platformCode = intent.getIntExtra("platform", 0);
        // Only step 1 views are bound here; step 2 views are looked up in step2, so their fields
        // stay null until failure code 1702 arrives.
        step1();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_info_back_imgBtn: {
                finish();
                break;
            }
            case R.id.bind_info_get_message_code_txt: {//获取验证码
                // Spaces are removed before the checks, so "123 4567 8901" counts as 11
                // characters.
                phone = phoneEditText.getText().toString().replaceAll(" ", "");
                if (TextUtils.isEmpty(phone)) {
                    showToast(R.string.phone_hint);
                    return;
                }
                // Only the length is checked here; the characters themselves are not validated.
                if (phone.length() != 11) {
                    showToast(R.string.phone_error);
                    return;
                }

                showLoadingDialog();
                Map<String, String> params = new HashMap<>();
                // Other platforms send just the phone.
                if (platformCode == PLATFORM_CODE_WX) {
                    params.put("type", String.valueOf(GetMessageType.WX_AUTH.getType()));
                }
                params.put("phone", phone);
                // Sent without a user token, since the user is not logged in yet.
                HttpClient.getInstance(this).post("https://invitecode.example/client/code/msgCode", null, params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();
                        // The timer is built once and reused, so later successful requests restart
                        // the same instance instead of stacking new timers.
                        if (timerHandler == null) {
                            timerHandler = new TimerHandler(120 * 1000, 0, 1000, new OnTimerListener() {
                                @Override
                                public void onStart(int seconds) {
                                    // UI changes are posted through bindPhoneHandler rather than
                                    // made in these callbacks directly.
                                    bindPhoneHandler.sendEmptyMessage(0);
                                }

                                @Override
                                public void onStop() {
                                    bindPhoneHandler.sendEmptyMessage(2);
                                }

                                @Override
                                public void onPause() {
                                }

                                @Override
                                public void onExecute(int seconds) {
                                    time = seconds;
                                    bindPhoneHandler.sendEmptyMessage(1);
                                }
                            }, true);
                        }
                        // Called after every successful SMS request, including repeats.
                        timerHandler.start();
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                });
                break;
            }
            case R.id.bind_info_confirm_1_btn: {
                // The invite code is optional and is taken as typed.
                inviteCode = inviteCodeEditText.getText().toString();
                phone = phoneEditText.getText().toString().replaceAll(" ", "");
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
                // Expected lengths come from integer resources, so they can change without editing
                // this code.
                if (messageCode.length() != getResources().getInteger(R.integer.message_code_length)) {
                    showToast(R.string.message_code_error);
                    return;
                }
                // Length is checked only when an invite code was entered.
                if (!TextUtils.isEmpty(inviteCode) && inviteCode.length() != getResources().getInteger(R.integer.invite_code_length)) {
                    showToast(R.string.invite_code_error);
                    return;
                }

                showLoadingDialog();
                Map<String, String> params = new HashMap<>();
                // Put in even when empty, so the server always receives the key.
                params.put("inviteCode", inviteCode);
                params.put("phone", phone);
                params.put("msgCode", messageCode);
                // Stays empty unless the platform is WX, in which case the path becomes the
                // check-or-bind endpoint.
                String api = "";
                if (platformCode == PLATFORM_CODE_WX) {//微信登录
                    api = "/wxLogin/checkPhoneOrBindWx";
                }
                HttpClient.getInstance(this).post("https://invitecode.example/client" + api, null, params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();
                        // A successful HTTP reply that does not parse into a User is still
                        // reported as a failed bind.
                        User user = GsonUtil.parserJsonToBean(result, User.class);
                        if (user == null) {
                            showToast(R.string.bind_failed);
                        } else {
                            showToast(R.string.bind_successful);
                            app.login(user);
                            finish();
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        // Error code 1702 moves the flow to step 2; any other code is reported to
                        // the user.
                        if (error.getCode() == 1702) {//跳转第二步
                            step2();
                        } else {
                            showHttpFailureView(error);
                        }
                    }
                });
                break;
            }
            case R.id.bind_info_industry_edt: {
                // Hides the keyboard before any dialog appears.
                closeInput();
                if (industryList != null && industryList.size() != 0) {
                    showIndustryDialog();
                } else {
                    showLoadingDialog();
                    // Posted with an empty string body and no token.
                    HttpClient.getInstance(this).post("https://invitecode.example/client/industry/findAll", null, "", new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String result) {
                            dismissLoadingDialog();
                            industryList = GsonUtil.parserJsonToBeans(result, Industry.class);
                            // A null or empty list stays stored, so the next tap requests it
                            // again.
                            if (industryList == null || industryList.size() == 0) {
                                showToast(R.string.no_data);
                            } else {
                                showIndustryDialog();
                            }
                        }

                        @Override
                        public void onHttpFailure(HttpError error) {
                            dismissLoadingDialog();
                            showHttpFailureView(error);
                        }
                    });
                }
                break;
            }
            case R.id.bind_info_job_edt: {
                closeInput();
                // Same lazy fetch-and-cache flow as the industry list.
                if (jobList != null && jobList.size() != 0) {
                    showJobDialog();
                } else {
                    showLoadingDialog();
                    HttpClient.getInstance(this).post("https://invitecode.example/client/job/findAll", null, "", new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String result) {
                            dismissLoadingDialog();
                            jobList = GsonUtil.parserJsonToBeans(result, Job.class);
                            if (jobList == null || jobList.size() == 0) {
                                showToast(R.string.no_data);
                            } else {
                                showJobDialog();
                            }
                        }

                        @Override
                        public void onHttpFailure(HttpError error) {
                            dismissLoadingDialog();
                            showHttpFailureView(error);
                        }
                    });
                }
                break;
            }
            case R.id.bind_info_confirm_2_btn: {
                // Step 1 values are read from its hidden fields again, so step 2 sends what step 1
                // last held.
                inviteCode = inviteCodeEditText.getText().toString();
                phone = phoneEditText.getText().toString().replaceAll(" ", "");
                messageCode = messageCodeEditText.getText().toString();
                String industry = industryEditText.getText().toString();
                String job = jobEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                String confirmPassword = confirmPasswordEditText.getText().toString();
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
                // Minimum password length comes from an integer resource and also applies to the
                // confirmation below.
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
                // Compared only after both lengths pass, so a mismatch is reported last.
                if (!password.equals(confirmPassword)) {
                    showToast(R.string.confirm_password_error);
                    return;
                }

                showLoadingDialog();
                Map<String, String> params = new HashMap<>();
                // Repeats every step 1 field along with the step 2 fields in one request.
                params.put("inviteCode", inviteCode);
                params.put("phone", phone);
                params.put("msgCode", messageCode);
                params.put("industry", industry);
                params.put("job", job);
                params.put("password", password);
                String api = "";
                if (platformCode == PLATFORM_CODE_WX) {//微信登录
                    // A different WX path than step 1; other platforms post to the base path here
                    // too.
                    api = "/wxLogin/checkPhoneAndBindWx";
                }
                HttpClient.getInstance(this).post("https://invitecode.example/client" + api, null, params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();
                        User user = GsonUtil.parserJsonToBean(result, User.class);
                        // Same outcome handling as confirm 1, except no error code leads to
                        // another step.
                        if (user == null) {
                            showToast(R.string.bind_failed);
                        } else {
                            showToast(R.string.bind_successful);
                            app.login(user);
                            finish();
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                });
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a successful SMS request; destroying it keeps ticks from
        // reaching this activity after it is gone.
        if (timerHandler != null) {
            timerHandler.destroy();
        }
    }

    /**
     * Wires the step 1 views and shows that layout while hiding step 2.
     */
    private void step1() {
        inviteCodeEditText = findViewById(R.id.bind_info_invite_code_edt);
        // Invite code input goes through AutoCaseTransformationMethod for display.
        inviteCodeEditText.setTransformationMethod(new AutoCaseTransformationMethod());

        phoneEditText = findViewById(R.id.bind_info_phone_edt);
        EditTextHandler.setPhoneFormat(phoneEditText);
        messageCodeEditText = findViewById(R.id.bind_info_message_code_edt);
        getMessageCodeTextView = findViewById(R.id.bind_info_get_message_code_txt);
        getMessageCodeTextView.setOnClickListener(this);

        findViewById(R.id.bind_info_confirm_1_btn).setOnClickListener(this);

        step1Layout.setVisibility(View.VISIBLE);
        step2Layout.setVisibility(View.GONE);


    }

    private void step2() {
        industryEditText = findViewById(R.id.bind_info_industry_edt);
        industryEditText.setOnClickListener(this);
        // With TYPE_NULL and no focus, tapping opens no keyboard and only fires onClick, which
        // opens the picker dialog.
        industryEditText.setInputType(InputType.TYPE_NULL);
        industryEditText.setFocusable(false);
        industryEditText.setFocusableInTouchMode(false);
        industryEditText.setOnLongClickListener(null);//屏蔽长按点击事件
        jobEditText = findViewById(R.id.bind_info_job_edt);
        jobEditText.setOnClickListener(this);
        jobEditText.setInputType(InputType.TYPE_NULL);
        jobEditText.setFocusable(false);
        jobEditText.setFocusableInTouchMode(false);
        jobEditText.setOnLongClickListener(null);//屏蔽长按点击事件
        passwordEditText = findViewById(R.id.bind_info_password_edt);
        confirmPasswordEditText = findViewById(R.id.bind_info_confirm_password_edt);

        findViewById(R.id.bind_info_confirm_2_btn).setOnClickListener(this);

        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.VISIBLE);
    }

    private void showIndustryDialog() {
        // Builds the names in list order and preselects the first one equal to the field's current
        // text; -1 means no preselection.
        String[] itemArray = new String[industryList.size()];
        int selectedIndex = -1;
        for (int i = 0; i < industryList.size(); i++) {
            itemArray[i] = industryList.get(i).getName();
            if (itemArray[i].equals(industryEditText.getText().toString())) {
                // With duplicate names, the first match stays selected.
                if (selectedIndex < 0) {
                    selectedIndex = i;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BindInfoActivity.this);
        builder.setTitle(R.string.industry);
        builder.setSingleChoiceItems(itemArray, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which indexes industryList directly, because itemArray was built in the same
                // order.
                industryEditText.setText(industryList.get(which).getName());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showJobDialog() {
        // Same as showIndustryDialog, but for the job list and field.
        String[] itemArray = new String[jobList.size()];
        int selectedIndex = -1;
        for (int i = 0; i < jobList.size(); i++) {
            itemArray[i] = jobList.get(i).getName();
            if (itemArray[i].equals(jobEditText.getText().toString())) {
                if (selectedIndex < 0) {
                    selectedIndex = i;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BindInfoActivity.this);
        builder.setTitle(R.string.job);
        builder.setSingleChoiceItems(itemArray, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Writes the chosen name into the field, where confirm 2 later reads it.
                jobEditText.setText(jobList.get(which).getName());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
