/*
 * Drives a recharge screen: the amount is typed on the page's own digit keypad with the system
 * keyboard suppressed, and a watcher keeps it in money format. A dialog picks the payment channel
 * into the shared type field. The create button posts the amount to create a recharge order, then
 * uses the returned trade number to fetch payment info for that channel. WeChat data goes to the
 * application's WeChat handler; Alipay runs PayTask on a worker thread and posts the result back
 * to mHandler. The application's pay-success flag, set on Alipay success, is checked in onResume
 * to close the screen.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.PayResult;
import com.zalvolio.gongpaipai.model.user.DataPackage;
import com.zalvolio.gongpaipai.model.user.WXPayData;
import com.zalvolio.gongpaipai.util.GsonUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class RechargeActivity extends BaseActivity implements View.OnClickListener {

    public TextView value1TextView;
    public TextView value2TextView;
    public TextView value3TextView;
    public TextView value4TextView;
    public TextView value5TextView;
    public TextView value6TextView;
    public TextView value7TextView;
    public TextView value8TextView;
    public TextView value9TextView;
    public TextView otherTextView;
    public TextView value0TextView;
    public LinearLayout deleteLayout;
    EditText textAmount;
    public LinearLayout typeLayout;
    public TextView typeTextView;
    public TextView createTextView;
    /**
     * Payment channel: 0 means WeChat and is the default, 1 means Alipay; set only by
     * showTypeDialog and read when the create request succeeds, so a change made while the request
     * is in flight still takes effect.
     */
    int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_recharge_info);
        findViewById(R.id.back_imgBtn).setOnClickListener(this);

        value0TextView = findViewById(R.id.value_0);
        value1TextView = findViewById(R.id.value_1);
        value2TextView = findViewById(R.id.value_2);
        value3TextView = findViewById(R.id.value_3);
        value4TextView = findViewById(R.id.value_4);
        value5TextView = findViewById(R.id.value_5);
        value6TextView = findViewById(R.id.value_6);
        value7TextView = findViewById(R.id.value_7);
        value8TextView = findViewById(R.id.value_8);
        value9TextView = findViewById(R.id.value_9);
        otherTextView = findViewById(R.id.other);
        typeTextView = findViewById(R.id.type_txt);
        createTextView = findViewById(R.id.create);
        deleteLayout = findViewById(R.id.imgDelete);
        typeLayout = findViewById(R.id.type_ll);
        textAmount = findViewById(R.id.textAmount);
        value0TextView.setOnClickListener(this);
        value1TextView.setOnClickListener(this);
        value2TextView.setOnClickListener(this);
        value3TextView.setOnClickListener(this);
        value4TextView.setOnClickListener(this);
        value5TextView.setOnClickListener(this);
        value6TextView.setOnClickListener(this);
        value7TextView.setOnClickListener(this);
        value8TextView.setOnClickListener(this);
        value9TextView.setOnClickListener(this);
        otherTextView.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
        createTextView.setOnClickListener(this);

        //禁止弹出系统软键盘，使用页面上的数字键盘
        textAmount.setOnClickListener(this);
        // On API 10 and below a null input type stops the keyboard; newer versions hide soft input
        // for the window and turn off show-on-focus through reflection, and any reflection failure
        // is only printed.
        if (Build.VERSION.SDK_INT <= 10) {
            textAmount.setInputType(InputType.TYPE_NULL);
        } else {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Class<EditText> cls = EditText.class;
                Method setShowSoftInputOnFocus;
                setShowSoftInputOnFocus = cls.getMethod(
                        "setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(textAmount, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //text_Amount聚焦
        textAmount.setFocusable(true);
        textAmount.setFocusableInTouchMode(true);
        textAmount.requestFocus();
        textAmount.findFocus();

        // Starts with the background used for an empty amount; the watcher below switches the
        // background and enabled state on each text change.
        createTextView.setBackgroundResource(R.drawable.shape_session_btn_send2);

//监听金额输入，限制格式并更新充值按钮状态
        textAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Blocks a leading zero followed by a digit: typing 0 then 5 gives "05", and
                // substring(1,2) is "5", so the text is reset to "0" with the cursor at 1. "0."
                // passes because its second character is the dot.
                if (charSequence.toString().startsWith("0") && charSequence.toString().trim().length() > 1) {
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        // setText re-enters this watcher with the rewritten text, which sets the
                        // button state, so returning here skips nothing needed.
                        textAmount.setText(charSequence.subSequence(0, 1));
                        textAmount.setSelection(1);
                        return;
                    }
                }
                // A leading dot becomes "0." with the cursor after the dot, e.g. pressing the dot
                // key on an empty field.
                if (charSequence.toString().startsWith(".")) {
                    textAmount.setText("0".concat("."));
                    textAmount.setSelection(2);
                    return;
                }
                if (charSequence.toString().contains(".")) {
                    // Keeps at most two decimals: "12.345" has length 6 and the dot at index 2, so
                    // 6-1-2=3 exceeds 2 and it is cut to index 2+3=5, giving "12.34".
                    if ((charSequence.length() - 1 - charSequence.toString().indexOf(".")) > 2) {
                        charSequence = charSequence.toString().subSequence(0,
                                charSequence.toString().indexOf(".") + 2+1);
                        textAmount.setText(charSequence);
                        textAmount.setSelection(charSequence.length());
                    }
                }
                // The create button is clickable only while the amount is non-empty; an empty
                // field restores the initial background and disables it.
                if (charSequence.toString().length() > 0) {
                    createTextView.setClickable(true);
                    createTextView.setEnabled(true);
                    createTextView.setBackgroundResource(R.drawable.recharge_func);
                }else{
                    createTextView.setBackgroundResource(R.drawable.shape_session_btn_send2);
                    createTextView.setClickable(false);
                    createTextView.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }



    /**
     * Index 0 selects WeChat and any other index selects Alipay, updating both the label and the
     * type field.
     */
    private void showTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择支付方式");

        //    指定下拉列表的显示数据
        builder.setItems(R.array.buy_type_self, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == 0) {
                    typeTextView.setText("微信支付");
                    type = 0;
                } else {
                    typeTextView.setText("支付宝支付");
                    type = 1;
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View view) {
        // Digit keys append through onValueClick, other adds a decimal point, and imgDelete
        // removes the last character; each uses setText, so the watcher then normalises the
        // result.
        switch (view.getId()) {
            case R.id.back_imgBtn:
                finish();
                break;
            case R.id.create:
                create();
                break;
            case R.id.value_0:
                onValueClick("0");
                break;
            case R.id.value_1:
                onValueClick("1");
                break;
            case R.id.value_2:
                onValueClick("2");
                break;
            case R.id.value_3:
                onValueClick("3");
                break;
            case R.id.value_4:
                onValueClick("4");
                break;
            case R.id.value_5:
                onValueClick("5");
                break;
            case R.id.value_6:
                onValueClick("6");
                break;
            case R.id.value_7:
                onValueClick("7");
                break;
            case R.id.value_8:
                onValueClick("8");
                break;
            case R.id.value_9:
                onValueClick("9");
                break;
            case R.id.other:
                // Adds a dot only when none exists, so "12" becomes "12." and a second press does
                // nothing; on an empty field "." is set and the watcher turns it into "0.".
                String amount = textAmount.getText().toString().trim();
                if (!amount.contains(".")) {
                    amount = amount + ".";
                    textAmount.setText(amount);
                    Editable ea =  textAmount.getText();
                    textAmount.setSelection(ea.length());
                }
                break;
            case R.id.imgDelete:
                // Removes the last character of the trimmed text and moves the cursor to the end;
                // an empty field is left unchanged.
                String text = textAmount.getText().toString().trim();
                if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                    textAmount.setText(text);
                    Editable ea =  this.textAmount.getText();
                    textAmount.setSelection(ea.length());
                }
                break;
            case R.id.type_ll:
                showTypeDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag lives on the shared application object; whenever it is true on resume the
        // screen closes, and this class never sets it back to false.
        if(app.isPaySuccess()){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Appends the digit to the trimmed text and puts the cursor at the end; the watcher may
     * rewrite it, e.g. "0" plus "7" gives "07", which becomes "0".
     */
    public void onValueClick(String value) {
        String text = textAmount.getText().toString().trim();
        text = text + value;
        textAmount.setText(text);
        Editable ea =  textAmount.getText();
        textAmount.setSelection(ea.length());
    }

    /**
     * Sends the field text as money with the user token; the amount is checked only by the
     * watcher's format rules. The loading dialog is dismissed in both callbacks before the
     * follow-up request shows its own.
     */
    private void create(){
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("money", textAmount.getText().toString());
        HttpClient.getInstance(this).post("https://api.example/client/recharge/create", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                DataPackage dp = GsonUtil.parserJsonToBean(data, DataPackage.class);
                // A response that does not parse into DataPackage ends the flow with a failure
                // toast and no payment request.
                if (dp == null) {
                    showToast(R.string.pay_failed);
                } else {
                    if (type == 0) {
                        getWXPayInfo(dp.getTradeNo());
                    } else {
                        getALiPayInfo(dp.getTradeNo());
                    }
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    private void getWXPayInfo(String  tradeNo){
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("tradeNo", tradeNo);
        // Asks for WeChat app-pay data for the trade number; null is passed where create passes
        // the user token.
        HttpClient.getInstance(this).post("https://api.example/client/wxPay/appPayInfo", null, map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                // This local named app hides the activity's app field, which is why the next call
                // must use RechargeActivity.this.app.
                WXPayData app = GsonUtil.parserJsonToBean(data, WXPayData.class);
                if (app == null) {
                    showToast(R.string.pay_failed);
                } else {
                    RechargeActivity.this.app.getWxHandler().pay(app);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });

    }

    /**
     * Message code used by the Alipay worker thread to hand its result to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Built without an explicit Looper, so it binds to the thread that creates the activity and
     * handles pay results there rather than on the worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        app.setPaySuccess(true);
                        showToast(getString(R.string.pay_successful));
                        finish();
                    } else {
                        showToast(getString(R.string.pay_failed));
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    private void getALiPayInfo(String  tradeNo){
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("tradeNo", tradeNo);
        HttpClient.getInstance(this).post("https://api.example/client/aliPay/appPayInfo", null, map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                // The response string is not parsed; it is passed as is as the order string to
                // PayTask.payV2.
                if (data == null) {
                    showToast(R.string.pay_failed);
                } else {
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(RechargeActivity.this);
                            // payV2 blocks until the payment flow ends, which is why it runs on
                            // the new thread below and returns its result map through mHandler.
                            Map<String, String> result = alipay.payV2(data, true);
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    // 在子线程中发起支付，结果通过mHandler回到主线程
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });

    }

    /**
     * Shows a message dialog with a confirm button and no dismiss listener.
     */
    private static void showAlert(Context ctx, String info) {
        showAlert(ctx, info, null);
    }

    /**
     * The same dialog, calling onDismiss when it closes; a null listener means nothing runs on
     * dismiss.
     */
    private static void showAlert(Context ctx, String info,
                                  DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(ctx).setMessage(info)
                .setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(onDismiss).show();
    }
}
