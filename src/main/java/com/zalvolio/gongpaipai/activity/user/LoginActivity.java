/*
 * Signs the user in either by phone and password or through WeChat authorization, and on success
 * hands the parsed User to app.login and closes. Password login is checked locally in onClick and
 * posted at once. WeChat login is started from onClick through the wx handler, but its result is
 * only consumed in onResume, by reading the static resp and code held on WXEntryActivity. That
 * static state outlives this screen, so it is reset on destroy and after a failed WeChat exchange.
 * A 2009 failure code from the WeChat exchange opens BindInfoActivity instead of an error view.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.handler.EditTextHandler;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录界面
 * */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEditText,passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        // Pan mode shifts the window rather than resizing it when the keyboard opens, so the
        // layout keeps its size.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_login);

        findViewById(R.id.login_back_imgBtn).setOnClickListener(this);
        phoneEditText = findViewById(R.id.login_phone_edt);
        EditTextHandler.setPhoneFormat(phoneEditText);
        passwordEditText = findViewById(R.id.login_password_edt);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_register_txt).setOnClickListener(this);
        findViewById(R.id.login_forget_password_txt).setOnClickListener(this);
        findViewById(R.id.login_wx_img).setOnClickListener(this);
        findViewById(R.id.login_qq_img).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //微信授权登录返回
        if(WXEntryActivity.resp!=null && WXEntryActivity.resp.getType()==1){
            showLoadingDialog();
            Map<String, String> loginMap = new HashMap<>();
            // The authorization code from WXEntryActivity is the only form field, and the token
            // argument is null.
            loginMap.put("code", WXEntryActivity.code);
            HttpClient.getInstance(this).post("https://api.example/client/wxLogin/appAuth", null, loginMap, new HttpCallBack() {
                @Override
                public void onHttpSuccess(String content) {
                    dismissLoadingDialog();
                    User user = GsonUtil.parserJsonToBean(content, User.class);
                    // A body that does not parse into a User counts as a failed login even though
                    // the request itself succeeded.
                    if(user==null){
                        showToast(R.string.login_failed);
                    }else{
                        showToast(R.string.login_successful);
                        app.login(user);
                        LoginActivity.this.finish();
                    }
                }

                @Override
                public void onHttpFailure(HttpError error) {
                    dismissLoadingDialog();
                    // This screen finishes before BindInfoActivity starts, so back from the bind
                    // screen does not return here; the platform extra is set to 1.
                    if(error.getCode()==2009){//未绑定
                        LoginActivity.this.finish();
                        Intent intent = new Intent(LoginActivity.this, BindInfoActivity.class);
                        intent.putExtra("platform", 1);
                        startActivity(intent);
                    }else{
                        showHttpFailureView(error);
                        // Only failures other than 2009 reset the shared response; the bind path
                        // leaves it as it is.
                        WXEntryActivity.reset();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_back_imgBtn:
                finish();
                break;
            case R.id.login_btn:
                // Only spaces are stripped, so an entry like "138 0000 0000" counts as 11
                // characters, while any other separator makes the length check fail.
                String phone = phoneEditText.getText().toString().replaceAll(" ","");
                String password = passwordEditText.getText().toString();
                if(TextUtils.isEmpty(phone)){
                    showToast(R.string.phone_hint);
                }else if(phone.length()!=11){
                    showToast(R.string.phone_error);
                }else if(TextUtils.isEmpty(password)){
                    showToast(R.string.password_hint);
                }else if(password.length()<getResources().getInteger(R.integer.pass_min_length)){

                    showToast(R.string.password_length_error);
                }else{
                    showLoadingDialog();
                    Map<String, String> loginMap = new HashMap<>();
                    loginMap.put("phone", phone);
                    loginMap.put("password", password);
                    HttpClient.getInstance(this).post("https://api.example/client/login/pswLogin", (String)null, loginMap, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String content) {
                            dismissLoadingDialog();
                            User user = GsonUtil.parserJsonToBean(content, User.class);
                            if(user==null){
                                showToast(R.string.login_failed);
                            }else{
                                showToast(R.string.login_successful);
                                app.login(user);
                                LoginActivity.this.finish();
                            }
                        }

                        @Override
                        public void onHttpFailure(HttpError error) {
                            dismissLoadingDialog();
                            showHttpFailureView(error);
                            // A failed password login also calls app.clearUser, which the WeChat
                            // failure path does not.
                            app.clearUser();
                        }
                    });
                }
                break;
            case R.id.login_register_txt:
                // Finishing first removes login from the back stack, so leaving RegisterActivity
                // does not come back here; the forgot-password path below keeps it.
                finish();
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                startActivity(registerIntent);
                break;
            case R.id.login_forget_password_txt:
                //找回密码
                Intent pFIntent = new Intent(this, PasswordForgetActivity.class);
                startActivity(pFIntent);
                break;
            case R.id.login_wx_img:
                // Only starts authorization; the outcome arrives through WXEntryActivity and is
                // handled in onResume.
                app.getWxHandler().login();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // WXEntryActivity's state is static and outlives this activity, so it is reset whenever
        // this screen is destroyed.
        WXEntryActivity.reset();
    }
}
