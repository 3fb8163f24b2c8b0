/*
 * Lets the signed-in user buy a VIP package and shows their current VIP status. On creation it
 * loads the wallet, shows the expiry state and loads the package grid, whose adapter calls back
 * into onBuyVip. Buying asks the server for an order with a trade number, then offers three
 * payment routes: wallet with an SMS code, WeChat, or Alipay on a worker thread. The wallet-pay
 * dialog and the SMS countdown share the sendTextView, payDialog, time and timerHandler fields.
 * After a payment succeeds, the user record is fetched again so the VIP expiry text is current.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.VipPackageAdapter;
import com.zalvolio.gongpaipai.handler.TimerHandler;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.listener.BuyVipListener;
import com.zalvolio.gongpaipai.listener.OnTimerListener;
import com.zalvolio.gongpaipai.model.PayResult;
import com.zalvolio.gongpaipai.model.WalletInfo;
import com.zalvolio.gongpaipai.model.user.GetMessageType;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.model.user.VipPackage;
import com.zalvolio.gongpaipai.model.user.WXPayData;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.BottomDialog;
import com.zalvolio.gongpaipai.widget.NoScrollGridView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyVipActivity extends BaseActivity implements View.OnClickListener, BuyVipListener {
    /**
     * Value of Message.what used to route Alipay results from the worker thread to mHandler; no
     * other code is handled there.
     */
    private static final int SDK_PAY_FLAG = 1;

    private TextView vipTimeTextView;
    private NoScrollGridView gridView; // 套餐
    private List<VipPackage> vipPackageList;
    private VipPackageAdapter vipPackageAdapter;
    /**
     * Kept as a field so the wallet payment's success callback can close the bottom sheet that
     * showWalletPay opened.
     */
    BottomDialog payDialog;  // 弹窗
    /**
     * Reassigned each time a wallet dialog is built, so countdown updates always go to the most
     * recently opened dialog's button.
     */
    TextView sendTextView; // 获取验证码倒计时
    private TimerHandler timerHandler;
    /**
     * 验证码倒计时剩余秒数
     */
    private int time = 0;
    /**
     * Stays null until the first walletInfo request returns; showWalletPay checks for that before
     * using it.
     */
    private WalletInfo walletInfo; // 钱包余额

    /**
     * Created on the activity's main thread, so the timer callbacks can post here and have the
     * view changes applied on that thread: 0 disables the button, 1 shows the seconds left, 2
     * enables it again with its label restored.
     */
    Handler registerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    sendTextView.setEnabled(false);
                    break;
                case 1:
                    // Reads the time field, which onExecute writes just before sending message 1.
                    sendTextView.setText(time + " s");
                    break;
                case 2:
                    sendTextView.setEnabled(true);
                    sendTextView.setText(R.string.get_message_code);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Receives the raw Alipay result map from the payment thread and turns it into a toast on the
     * main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked") PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        showToast(getString(R.string.pay_successful));
                        // Sets the app-wide flag that onResume reads to fetch the user record
                        // again after payment.
                        app.setPaySuccess(true);
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        showToast(getString(R.string.pay_failed));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_buy_vip);
        findViewById(R.id.buy_vip_back_imgBtn).setOnClickListener(this);
        vipTimeTextView = findViewById(R.id.buy_vip_vip_time_txt);
        gridView = findViewById(R.id.buy_vip_package_gridView);
        // The wallet request starts here without a loading dialog, so the wallet dialog may open
        // before it returns and must handle a null walletInfo.
        getWalletInfo();// 获取钱包余额
        initVipTimeView();
        getVipPackageList();
    }

    @Override protected void onResume() {
        super.onResume();
        // 支付成功后刷新用户信息
        if (app.isPaySuccess()) {
            app.setPaySuccess(false);
            HttpClient.getInstance(BuyVipActivity.this).post("https://api.example/client/user/detail", app.getUserToken(), "", new HttpCallBack() {
                @Override public void onHttpSuccess(String data) {
                    dismissLoadingDialog();
                    User user = GsonUtil.parserJsonToBean(data, User.class);
                    if (user != null) {
                        // Stores the new user so initVipTimeView, which reads app.getUser_2(),
                        // shows the new expiry.
                        app.login(user);
                        initVipTimeView();
                    }
                }

                @Override public void onHttpFailure(HttpError error) {
                }
            });
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_vip_back_imgBtn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override public void onBuyVip(int position) {
        // Guards the adapter's position against a list that is missing or has been replaced with a
        // shorter one; out-of-range taps are ignored.
        if (vipPackageList == null || position < 0 || position >= vipPackageList.size()) return;
        buyVipPackage(vipPackageList.get(position));
    }

    private void initVipTimeView() {
        // Leaves the view unchanged when no user is stored; status values other than 1, 2 and 3
        // also leave it unchanged.
        if (app.getUser_2() == null) return;
        int vipStatus = app.getUser_2().getVipStatus();
        if (vipStatus == 1) {
            vipTimeTextView.setText(R.string.expired);
            vipTimeTextView.setTextColor(Color.RED);
        } else if (vipStatus == 2) {
            String text = app.getUser_2().getVipExpiredDtm();
            // A status of 2 with an empty or null expiry string shows "--" rather than an empty
            // label.
            text = TextUtils.isEmpty(text) ? "--" : text;
            vipTimeTextView.setText(text);
            vipTimeTextView.setTextColor(ActivityCompat.getColor(this, R.color.vip_time_txt));
        } else if (vipStatus == 3) {
            vipTimeTextView.setText(R.string.forever);
            vipTimeTextView.setTextColor(ActivityCompat.getColor(this, R.color.vip_time_txt));
        }
    }

    /**
     * 获取套餐列表
     */
    private void getVipPackageList() {
        showLoadingDialog();
        // Sent with a null token, unlike the user and wallet calls, which pass app.getUserToken().
        HttpClient.getInstance(this).post("https://api.example/client/vipPackage/findAll", null, "", new HttpCallBack() {
            @Override public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                // Replaces the list that onBuyVip indexes into; the adapter receives the same list
                // through initVipPackageView.
                vipPackageList = GsonUtil.parserJsonToBeans(data, VipPackage.class);
                initVipPackageView();
            }

            @Override public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    private void initVipPackageView() {
        // A null or empty response keeps the grid as it was instead of clearing it.
        if (vipPackageList == null || vipPackageList.size() <= 0) return;
        // The adapter is created once and refreshed afterwards, so reloading does not attach a new
        // adapter to the grid.
        if (vipPackageAdapter == null) {
            vipPackageAdapter = new VipPackageAdapter(this, vipPackageList);
            gridView.setAdapter(vipPackageAdapter);
        } else {
            vipPackageAdapter.refresh(vipPackageList);
        }
    }

    /**
     * 购买套餐，获取预支付订单
     */
    private void buyVipPackage(VipPackage vp) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(vp.getId()));
        // The server returns a VipPackage that carries the trade number; that returned object, not
        // the tapped one, is what the payment dialogs use.
        HttpClient.getInstance(this).post("https://api.example/client/vipPackage/buyPackage", app.getUserToken(), params, new HttpCallBack() {
            @Override public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                // Shadows the method parameter; a reply that cannot be parsed is shown as a failed
                // payment.
                VipPackage vp = GsonUtil.parserJsonToBean(data, VipPackage.class);
                if (vp == null) {
                    showToast(R.string.pay_failed);
                } else {
                    showSelfDialog(vp);
                }
            }

            @Override public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    private void showSelfDialog(final VipPackage vipPackage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择支付方式");
        builder.setItems(R.array.buy_type_vip, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Indexes follow the order of R.array.buy_type_vip: 0 is wallet, 1 is WeChat, and
                // any other index goes to Alipay.
                if (which == 0) {
                    showWalletPay(vipPackage);
                } else if (which == 1) {
                    getWXPayInfo(vipPackage.getTradeNo());
                } else {
                    getALiPayInfo(vipPackage.getTradeNo());
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * 钱包支付弹窗：获取短信验证码，输入验证码进行支付
     */
    private void showWalletPay2(VipPackage vipPackage) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("获取验证码");
        View v = getLayoutInflater().inflate(R.layout.dialog_wallet_msg_layout, null);
        builder.setView(v);
        TextView payTxt = v.findViewById(R.id.pay_txt);
        // Formats the price to two decimals, for example 9.5 shows as "¥ 9.50".
        payTxt.setText("\u00a5 " + String.format("%1$.2f", vipPackage.getPrice()));
        TextView walletTextView = v.findViewById(R.id.wallet_txt); // 显示钱包可用余额
        TextView redPacketTextView = v.findViewById(R.id.redpacket_txt);
        final EditText msgEditText = v.findViewById(R.id.pay_message_code_edt);
        sendTextView = v.findViewById(R.id.pay_get_message_code_txt);
        String moneyType;
        // Building the BigDecimal from String.valueOf keeps the decimal digits as printed instead
        // of the binary double's exact value.
        BigDecimal price = new BigDecimal(String.valueOf(vipPackage.getPrice()));
        BigDecimal factor = new BigDecimal("0.8");
        BigDecimal mularted = price.multiply(factor).setScale(2, RoundingMode.DOWN);
        Double aDouble = mularted.doubleValue();
        // Splits the price between red packet and wallet in the same way as showWalletPay below.
        if (walletInfo.getRedPacket() > 0) {
            if (aDouble < walletInfo.getRedPacket()) {
                BigDecimal subtracted = price.subtract(mularted);
                String redPacket = mularted.toString();
                walletTextView.setText("\u00a5 " + subtracted.toString());
                redPacketTextView.setText("\u00a5 " + redPacket);
            } else {
                BigDecimal subtracted = price.subtract(new BigDecimal(String.valueOf(walletInfo.getRedPacket())));
                String redPacket = String.valueOf(walletInfo.getRedPacket());
                walletTextView.setText("\u00a5 " + subtracted.toString());
                redPacketTextView.setText("\u00a5 " + redPacket);
            }
            moneyType = "5";// 使用红包
        } else {
            redPacketTextView.setText("无可用红包");
            walletTextView.setText("\u00a5 " + String.valueOf(vipPackage.getPrice()));
            moneyType = "1";
        }
        final String finalMoneyType = moneyType;
        // 获取验证码
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getMsg();
            }
        });
        // 点击取消按钮
        builder.setNegativeButton(R.string.cancel, null);
        // 点击确定后，进行提交操作
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String msgCode = msgEditText.getText().toString(); // 验证码
                if (TextUtils.isEmpty(msgCode)) {
                    showToast("请输入短信验证码");
                } else {
                    getWalletPayInfo(vipPackage.getTradeNo(), msgCode, finalMoneyType);// 验证码 交易号
                }
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * 钱包支付弹窗，显示可用钱包和可用红包
     */
    private void showWalletPay(VipPackage vipPackage) {
        // The wallet request from onCreate may not have returned yet; this starts another request
        // and asks the user to try again rather than splitting the price against null.
        if (walletInfo == null) {
            getWalletInfo();
            showToast("钱包信息加载中，请稍后重试");
            return;
        }
        payDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_wallet_pay_layout, null);
        payDialog.setContentView(dialogView);
        // Tapping outside or pressing back closes the sheet without paying; the trade number is
        // not reused unless the user picks the package again.
        payDialog.setCancelable(true);
        payDialog.setCanceledOnTouchOutside(true);
        payDialog.show();
        TextView payTxt = dialogView.findViewById(R.id.pay_txt); // 购买金额
        payTxt.setText("\u00a5 " + String.format("%1$.2f", vipPackage.getPrice()));
        ImageView closeImageView = dialogView.findViewById(R.id.dialog_close); // 点击关闭弹窗
        Button button = dialogView.findViewById(R.id.pay); // 点击底部按钮提交，即提交用户输入的信息
        TextView walletTextView = dialogView.findViewById(R.id.wallet_txt); // 显示钱包可用余额
        TextView redPacketTextView = dialogView.findViewById(R.id.redpacket_txt); // 显示可用红包
        final EditText msgEditText = dialogView.findViewById(R.id.pay_message_code_edt); // 输入验证码
        sendTextView = dialogView.findViewById(R.id.pay_get_message_code_txt); // 点击获取验证码
        String moneyType;
        // vipPackage.getPrice() 实际付款金额
        BigDecimal price = new BigDecimal(String.valueOf(vipPackage.getPrice())); // 购买金额
        BigDecimal factor = new BigDecimal("0.8");
        // Rounds the 80% cap down to cents, for example price 9.99 gives 7.992, which becomes
        // 7.99.
        BigDecimal mularted = price.multiply(factor).setScale(2, RoundingMode.DOWN);
        Double aDouble = mularted.doubleValue();
        /*
         * 红包最多抵扣购买金额的80%：
         * 红包大于该80%时按80%抵扣，否则红包全部抵扣，其余由钱包支付。
         */
        if (walletInfo.getRedPacket() > 0) {
            // Comparison is strict, so a red packet exactly equal to the cap takes the else branch
            // and is used in full; both branches subtract the same amount in that case.
            if (aDouble < walletInfo.getRedPacket()) { // 红包足以抵扣80%
                // Example: price 100.0 with red packet 90 gives a cap of 80.00, so the wallet
                // shows 20.00 and the red packet shows 80.00.
                BigDecimal subtracted = price.subtract(mularted);
                String redPacket = mularted.toString();
                walletTextView.setText("\u00a5 " + subtracted.toString());
                redPacketTextView.setText("\u00a5 " + redPacket);
            } else { // 红包不足，全部抵扣
                // Example: price 100.0 with red packet 30.0 gives a wallet share of 70.0; the
                // scale follows the string forms, so no two-decimal format is applied here.
                BigDecimal subtracted = price.subtract(new BigDecimal(String.valueOf(walletInfo.getRedPacket())));
                String redPacket = String.valueOf(walletInfo.getRedPacket());
                walletTextView.setText("\u00a5 " + subtracted.toString());
                redPacketTextView.setText("\u00a5 " + redPacket);
            }
            moneyType = "5";// 使用红包
        } else {
            redPacketTextView.setText("无可用红包");
            // Without a red packet the full price is shown as printed by String.valueOf, for
            // example 100.0, not formatted to two decimals.
            walletTextView.setText("\u00a5 " + String.valueOf(vipPackage.getPrice()));
            moneyType = "0"; // 使用余额
        }
        // Copied into a final local so the button listener can read it.
        final String finalMoneyType = moneyType;
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { payDialog.dismiss(); }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // 将验证码和金额类型一起提交
                String msgCode = msgEditText.getText().toString(); // 验证码
                // Only emptiness is checked on the client; the server validates the code itself.
                if (TextUtils.isEmpty(msgCode)) {
                    showToast("请输入短信验证码");
                } else {
                    // The trade number comes from the order that buyVipPackage created and is sent
                    // under the key tradeNos.
                    getWalletPayInfo(vipPackage.getTradeNo(), msgCode, finalMoneyType);// 验证码 交易号
                }
            }
        });
        // 获取验证码
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getMsg();
            }
        });
    }

    /**
     * Requests a wallet-payment SMS code for the stored user's phone, then starts the countdown
     * that controls the send button.
     */
    private void getMsg() {
        // 请求服务器获取验证码
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("type", String.valueOf(GetMessageType.WALLET_PAY.getType())); // 获取验证码方式
        // Calls app.getUser_2() directly, so this path requires a logged-in user.
        map.put("phone", app.getUser_2().getPhone()); // 预留手机号

        HttpClient.getInstance(BuyVipActivity.this).post("https://api.example/client/code/msgCode", null, map, new HttpCallBack() {
            @Override public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                // The timer is created on the first successful request and reused afterwards;
                // start() is called again on each later success.
                if (timerHandler == null) {
                    timerHandler = new TimerHandler(2 * 60 * 1000, 0, 1000, new OnTimerListener() {
                        // Each callback only posts a message code; registerHandler does the view
                        // work, so the timer's thread never touches views.
                        @Override public void onStop() { registerHandler.sendEmptyMessage(2); }

                        @Override public void onStart(int startTime) { registerHandler.sendEmptyMessage(0); }

                        @Override public void onExecute(int time) {
                            BuyVipActivity.this.time = time;
                            registerHandler.sendEmptyMessage(1);
                        }

                        @Override public void onPause() { }
                    }, true);
                }
                timerHandler.start();
            }

            @Override public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 提交钱包支付, 购买套餐的方式
     */
    private void getWalletPayInfo(String tradeNos, String msgCode, String moneyType) {
        showLoadingDialog();
        Map params = new HashMap<>();
        params.put("tradeNos", tradeNos);
        params.put("msgCode", msgCode);
        params.put("moneyType", moneyType); // 金额类型
        HttpClient.getInstance(BuyVipActivity.this).post("https://api.example/client/walletPay/balancePay", app.getUserToken(), (Object) params, new HttpCallBack() {
            @Override public void onHttpSuccess(String data) {
                payDialog.dismiss();
                dismissLoadingDialog();
                showToast("支付成功");
                // Reloads the balance so the next wallet dialog splits the price against the new
                // amounts.
                getWalletInfo(); // 刷新钱包余额

                // 刷新用户数据
                HttpClient.getInstance(BuyVipActivity.this).post("https://api.example/client/user/detail", app.getUserToken(), "", new HttpCallBack() {
                    @Override public void onHttpSuccess(String data) {
                        User user = GsonUtil.parserJsonToBean(data, User.class);
                        if (user != null) {
                            app.login(user);
                            initVipTimeView();
                        }
                    }

                    @Override public void onHttpFailure(HttpError error) {
                    }
                });
            }

            @Override public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 发起微信支付
     */
    private void getWXPayInfo(String tradeNo) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<>();
        params.put("tradeNo", tradeNo);
        HttpClient.getInstance(this).post("https://api.example/client/wxPay/appPayInfo", null, params, new HttpCallBack() {
            @Override public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                WXPayData wxPayData = GsonUtil.parserJsonToBean(data, WXPayData.class);
                if (wxPayData == null) {
                    showToast(R.string.pay_failed);
                } else {
                    // Passes the parsed order data to the app's WeChat handler; this activity
                    // receives no result from that call, so the VIP label is refreshed only if
                    // isPaySuccess is true in a later onResume.
                    app.getWxHandler().pay(wxPayData);
                }
            }

            @Override public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 发起阿里支付
     */
    private void getALiPayInfo(String tradeNo) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<>();
        params.put("tradeNo", tradeNo);
        HttpClient.getInstance(this).post("https://api.example/client/aliPay/appPayInfo", null, params, new HttpCallBack() {
            @Override public void onHttpSuccess(final String data) {
                dismissLoadingDialog();
                // A null body counts as a failed payment; any non-null string is passed to the SDK
                // as the order info.
                if (data == null) {
                    showToast(R.string.pay_failed);
                } else {
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // PayTask.payV2 blocks until the Alipay flow finishes, so it runs on
                            // its own thread and hands the result to mHandler.
                            PayTask alipay = new PayTask(BuyVipActivity.this);
                            Map<String, String> result = alipay.payV2(data, true);
                            Log.i("msp", result.toString());

                            // The result map travels in msg.obj, and mHandler casts it back to
                            // Map<String, String>.
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }

            @Override public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * Overload with no dismiss listener; it passes null through to the three-argument version.
     */
    private static void showAlert(Context context, String message) {
        showAlert(context, message, null);
    }

    /**
     * Builds a one-button message dialog on the given context and shows it at once.
     */
    private static void showAlert(Context context, String message, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.confirm, null).setOnDismissListener(listener).show();
    }

    /**
     * Sent without a loading dialog; each success overwrites walletInfo, and a reply that cannot
     * be parsed sets it back to null.
     */
    private void getWalletInfo() {
        HttpClient.getInstance(this).post("https://api.example/client/userWallet/walletInfo", app.getUserToken(), "", new HttpCallBack() {
            @Override public void onHttpSuccess(String data) {
                walletInfo = GsonUtil.parserJsonToBean(data, WalletInfo.class);
            }

            @Override public void onHttpFailure(HttpError error) {
                showHttpFailureView(error);
            }
        });
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Releases the countdown timer only if an SMS request has ever created one.
        if (timerHandler != null)
            timerHandler.destroy();
    }
}
