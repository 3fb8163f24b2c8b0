/*
 * Edits the signed-in user's nickname: onCreate fills the field from app.getUser_2(), and saving
 * posts the trimmed text with the user token. On success it copies the text into the in-memory
 * user and returns RESULT_OK.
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
 * 编辑昵称
 * */
public class NicknameEditActivity extends BaseActivity implements View.OnClickListener {

    private EditText nicknameEditText;
    /**
     * Holds the nickname shown at start and is overwritten with the trimmed input on save; the
     * success callback reads this field.
     */
    private String nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_nickname_edit);

        findViewById(R.id.nickname_edit_back_imgBtn).setOnClickListener(this);
        nicknameEditText = findViewById(R.id.nickname_edit_edt);
        findViewById(R.id.nickname_edit_save_btn).setOnClickListener(this);

        // Requires app.getUser_2() to be non-null when this screen opens.
        nickname = app.getUser_2().getNickname();
        if(!TextUtils.isEmpty(nickname)){
            nicknameEditText.setText(nickname);
            // Puts the cursor at the end of the existing nickname.
            nicknameEditText.setSelection(nickname.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.nickname_edit_back_imgBtn:
                finish();
                break;
            case R.id.nickname_edit_save_btn:
                nickname = nicknameEditText.getText().toString().trim();
                // Trimming means input made only of spaces counts as empty and is rejected with
                // the hint toast.
                if(TextUtils.isEmpty(nickname)){
                    showToast(R.string.nickname_hint);
                }else{
                    showLoadingDialog();
                    Map<String, String> map = new HashMap<>();
                    map.put("nickname", nickname);
                    HttpClient.getInstance(this).post("https://api.example/client/user/update", app.getUserToken(), map, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String content) {
                            dismissLoadingDialog();
                            // The local user is updated only after the server accepts the change;
                            // on failure the screen stays open and keeps the input.
                            app.getUser_2().setNickname(nickname);
                            showToast(R.string.save_successful);
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onHttpFailure(HttpError error) {
                            dismissLoadingDialog();
                            showHttpFailureView(error);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
