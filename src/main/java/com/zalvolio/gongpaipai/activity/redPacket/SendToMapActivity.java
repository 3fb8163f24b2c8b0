/*
 * Form for placing a red packet at a map position. It takes a remark, a total amount and a packet
 * count, then posts them with the coordinates from the "latlng" extra. Text watchers normalise the
 * amount as it is typed (no stray leading zero, at most two decimals) and clear any count that
 * starts with zero or a dot. They also mirror the amount into a payment label and enable the pay
 * button only while both fields are filled and a location exists. A successful post finishes the
 * screen, and every stop signals the static listener, which the map screen uses to refresh its
 * list.
 */
package com.zalvolio.gongpaipai.activity.redPacket;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.LatLng;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class SendToMapActivity extends BaseActivity {

    private EditText remarkEditText;
    private EditText moneyEditText;
    private EditText redNumEditText;
    private Button payButton;
    private TextView payTextView;
    private TextView groupTextView;
    private final String TAG = SendToMapActivity.class.getSimpleName();
    /**
     * Packet count, parsed from its field when the pay button is clicked.
     */
    private int num = 0;

    /**
     * Static so the map screen can register before this screen exists; the single reference is
     * shared by every instance.
     */
    private static SendRedPacketResultListener listener;

    /**
     * Location chosen on the map; while it is null, payment is refused and the button stays
     * disabled.
     */
    LatLng hongbaoLoaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to_map);

        if(getIntent().getSerializableExtra("latlng")!=null){
            hongbaoLoaction = (LatLng) getIntent().getSerializableExtra("latlng");
        }

        remarkEditText = findViewById(R.id.red_packet_remark);
        redNumEditText = findViewById(R.id.red_num);
        moneyEditText = findViewById(R.id.money_txt);
        payButton = findViewById(R.id.send_redpacket);
        payTextView = findViewById(R.id.pay_txt);
        // Starts disabled because both required fields begin empty.
        payButton.setClickable(false);
        payButton.setEnabled(false);


        /**
         * 实时检查按钮状态
         */
        moneyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A leading zero followed by anything other than a dot is cut back to "0", so "05"
                // becomes "0" while "0.5" is kept. setText re-enters this watcher with the new
                // text, so the return skips the rest of the checks for the old text.
                if (s.toString().startsWith("0")&&(s.toString().trim().length()) > 1&&!s.toString().substring(1, 2).equals(".")){
                    moneyEditText.setText(s.subSequence(0,1));
                    moneyEditText.setSelection(1);
                    return;
                }

                // A leading dot is turned into "0.", with the cursor placed after it.
                if (s.toString().startsWith(".")){
                    moneyEditText.setText("0.");
                    moneyEditText.setSelection(2);
                    return;
                }

                if(s.toString().contains(".")){
                    // Digits beyond two after the dot are cut. For "1.234" the count is 5-1-1 = 3,
                    // which is more than 2, so the text is trimmed to indexOf+3 characters, giving
                    // "1.23".
                    if(s.length()-1-s.toString().indexOf(".")>2){
                        s = s.toString().subSequence(0, s.toString().indexOf(".")+2+1);
                        moneyEditText.setText(s);
                        moneyEditText.setSelection(s.length());
                    }
                }

                checkBtnStatus();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The label shows the amount truncated to two places, so "12.5" shows "¥ 12.50"
                // and an empty field shows "¥ 0.00".
                if(s.toString().length()>0){
                    BigDecimal b = new BigDecimal(s.toString());
                    b = b.setScale(2, RoundingMode.DOWN);
                    payTextView.setText("¥ "+b.toString());
                }else{
                    payTextView.setText("¥ 0.00");
                }
            }
        });

        redNumEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count must be a positive whole number. A leading dot or zero clears the
                // whole field, so "0" or "05" cannot be typed as the first characters.
                if (s.toString().startsWith(".")) {
                    redNumEditText.setText("");
                    redNumEditText.setSelection(0);
                    return;
                }

                if (s.toString().startsWith("0")) {
                    redNumEditText.setText("");
                    redNumEditText.setSelection(0);
                    return;
                }

                checkBtnStatus();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        /**
         * 点击按钮向后台发送请求(红包信息、金额和红包数量)
         */
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in order, and the first one that fails shows its toast and stops
                // the send.
                if(hongbaoLoaction==null){
                    showToast("请在地图上放置红包");
                    return;
                }

                // The amount times 100 must be positive, so "0" or "0.00" is refused.
                if (Double.parseDouble(moneyEditText.getText().toString())*100 <= 0) {
                    showToast("请输入红包金额");
                    return;
                }

                num = Integer.parseInt(redNumEditText.getText().toString());
                if(num<=0){
                    showToast("请输入红包数量");
                    return;
                }

                showLoadingDialog();
                Map<String, Object> params = new HashMap<>();
                // Sent in whole cents, e.g. "12.5" gives 1250.
                params.put("amount", new BigDecimal(moneyEditText.getText().toString()).movePointRight(2).intValue());
                params.put("num", num);
                // An empty remark falls back to the default greeting.
                params.put("remark", remarkEditText.getText().toString().length() == 0 ? "恭喜发财，大吉大利" : remarkEditText.getText().toString());
                params.put("lng", hongbaoLoaction.getLng());
                params.put("lat", hongbaoLoaction.getLat());

                HttpClient.getInstance(SendToMapActivity.this).post("https://api.redpacket.example/client/redPacket/sendToMap", app.getUserToken(), (Object) params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String json) {
                        // Finishing leads to onStop, which signals the map screen to refresh.
                        dismissLoadingDialog();
                        //上传成功，返回之前的页面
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

    }

    @Override
    protected void onStop() {
        // onStop also fires when the user leaves without sending, so the map refreshes either way;
        // the result string passed is always empty.
        if(listener!=null){
            listener.setSendResult("");
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The button is enabled only while the count and amount are non-empty and a location is set;
     * this runs after each count or amount edit that passes the checks.
     */
    private void checkBtnStatus() {
        if (redNumEditText.getText().toString().length()>0&&moneyEditText.getText().toString().length()>0&&hongbaoLoaction!=null) {
            payButton.setClickable(true);
            payButton.setEnabled(true);
        }else{
            payButton.setClickable(false);
            payButton.setEnabled(false);
        }

    }

    /**
     * Passing null removes the current listener.
     */
    public static void setSendRedpacketRelultListener(SendRedPacketResultListener listener) {
        SendToMapActivity.listener = listener;
    }

    public interface SendRedPacketResultListener{
        void setSendResult(String result);
    }

}
