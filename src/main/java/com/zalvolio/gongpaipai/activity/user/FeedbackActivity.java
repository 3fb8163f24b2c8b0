/*
 * Collects a text message from the user and posts it to the server as feedback with the user's
 * token. Text that is empty once trimmed is rejected with a hint toast, and a successful submit
 * closes the screen.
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
import com.zalvolio.gongpaipai.model.user.Feedback;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private EditText contentEditText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.feedback_back_imgBtn).setOnClickListener(this);
        contentEditText = findViewById(R.id.feedback_content_edt);
        findViewById(R.id.feedback_submit_btn).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_back_imgBtn:
                finish();
                break;
            case R.id.feedback_submit_btn:
                // Trimming means input made only of spaces counts as empty and is never sent.
                String content = contentEditText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    showToast(R.string.feedback_content_hint);
                } else {
                    submitFeedback(content);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 提交反馈
     */
    private void submitFeedback(String content) {
        showLoadingDialog();
        // The trimmed text is wrapped in a Feedback object and sent as the request body.
        HttpClient.getInstance(this).post("https://api.example/client/msgFeedback/save", app.getUserToken(), new Feedback(content), new HttpCallBack() {
            @Override public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                showToast(R.string.submit_successful);
                // Closing only after success keeps the typed text on screen if the request fails,
                // so the user can retry.
                finish();
            }

            @Override public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }
}
