/*
 * Lets the user pick a data package from a server-supplied list and pay for it. onCreate loads the
 * list into the grid. A selection reaching onBuyVip asks the server to create an order for that
 * package, and a dialog then picks one of two payment routes, both keyed by the returned trade
 * number. One route hands parsed payment data to the app's WX handler. The other runs the Alipay
 * SDK on a worker thread and reports back through mHandler on the main thread, and a success
 * stored in the app's shared pay flag closes this screen the next time it resumes.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.DataPackageAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.listener.BuyVipListener;
import com.zalvolio.gongpaipai.model.PayResult;
import com.zalvolio.gongpaipai.model.user.DataPackage;
import com.zalvolio.gongpaipai.model.user.WXPayData;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.NoScrollGridView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDataPackageActivity extends BaseActivity implements View.OnClickListener, BuyVipListener {

    private NoScrollGridView gridView;
    private DataPackageAdapter dataPackageAdapter;
    /**
     * Stays null until the list request succeeds; onBuyVip indexes into it, so taps before then do
     * nothing.
     */
    private List<DataPackage> dataPackageList;

    /**
     * Marks Alipay results posted to mHandler; handleMessage ignores messages with any other what
     * value.
     */
    private static final int SDK_PAY_FLAG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_buy_data);
        findViewById(R.id.buy_vip_back_imgBtn).setOnClickListener(this);
        gridView = findViewById(R.id.buy_data_package_gridView);

        // The request is asynchronous, so the grid stays empty until its callback runs.
        getDataPackageList();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag lives on the shared app object and mHandler sets it after an Alipay success. It
        // is reset before finishing so another instance of this screen does not also close at
        // once.
        if (app.isPaySuccess()) {
            app.setPaySuccess(false);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buy_vip_back_imgBtn) {
            finish();
        }
    }

    @Override
    public void onBuyVip(int index) {
        // Out-of-range or early indexes are dropped silently instead of throwing from get.
        if (dataPackageList != null && index >= 0 && index < dataPackageList.size()) {
            buyDataPackage(dataPackageList.get(index));
        }
    }

    private void getDataPackageList() {
        showLoadingDialog();

        String url = "https://api.example/client/dataPackage/findAll";

        // The list is fetched without a user token and with an empty body string.
        HttpClient.getInstance(this).post(url, null, "", new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();

                // If parsing yields null, initDataPackageView leaves the grid untouched.
                dataPackageList = GsonUtil.parserJsonToBeans(response, DataPackage.class);
                initDataPackageView();
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }

        });
    }

    private void initDataPackageView() {
        // An empty or null list keeps whatever the grid already shows. The adapter is created only
        // once, and later loads go through refresh.
        if (dataPackageList != null && dataPackageList.size() > 0) {
            if (dataPackageAdapter == null) {
                dataPackageAdapter = new DataPackageAdapter(this, dataPackageList);
                gridView.setAdapter(dataPackageAdapter);
            } else {
                dataPackageAdapter.refresh(dataPackageList);
            }
        }
    }


    private void buyDataPackage(DataPackage dp) {
        showLoadingDialog();

        String url = "https://api.example/client/dataPackage/buyPackage";

        Map<String, String> params = new HashMap<>();
        // Only the package id is sent; price and other fields come from the server.
        params.put("id", String.valueOf(dp.getId()));

        HttpClient.getInstance(this).post(url, app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                // This local shadows the parameter: the server's reply, not the tapped item,
                // supplies the trade number used for payment.
                final DataPackage dp = GsonUtil.parserJsonToBean(response, DataPackage.class);
                if (dp == null) {
                    showToast(R.string.pay_failed);
                } else {
                    showSelfDialog(dp);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }


    private void showSelfDialog(final DataPackage dataPackage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择支付方式");
        // Position 0 of the item array selects the WX route and every other position selects
        // Alipay, so the array order must match these branches.
        builder.setItems(R.array.buy_type_self, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    getWXPayInfo(dataPackage.getTradeNo());
                } else {
                    getALiPayInfo(dataPackage.getTradeNo());
                }
            }
        });
        builder.create().show();
    }

    private void getWXPayInfo(String tradeNo) {
        showLoadingDialog();

        String url = "https://api.example/client/wxPay/appPayInfo";
        Map<String, String> params = new HashMap<>();
        params.put("tradeNo", tradeNo);
        HttpClient.getInstance(this).post(url, null, params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                WXPayData data = GsonUtil.parserJsonToBean(response, WXPayData.class);
                if (data == null) {
                    showToast(R.string.pay_failed);
                } else {
                    // The parsed order data goes to the app-wide WX handler, and this activity
                    // gets no direct result from that call.
                    app.getWxHandler().pay(data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }


    private void getALiPayInfo(String tradeNo) {
        showLoadingDialog();
        String url = "https://api.example/client/aliPay/appPayInfo";
        Map<String, String> params = new HashMap<>();
        params.put("tradeNo", tradeNo);
        HttpClient.getInstance(this).post(url, null, params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(final String data) {
                dismissLoadingDialog();
                // The raw response body is passed unchanged to the SDK as the order string, so no
                // parsing happens here.
                if (data == null) {
                    showToast(R.string.pay_failed);
                } else {
                    // The Alipay SDK call blocks, so it runs off the main thread
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(BuyDataPackageActivity.this);
                            // payV2 does not return until the payment flow ends, which is why it
                            // sits on this worker thread.
                            Map<String, String> result = alipay.payV2(data, true);
                            Log.i("msp", result.toString());

                            // Toasts and the pay flag must be handled on the UI thread, so the
                            // result map is sent to mHandler rather than used here.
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

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * Built while the activity is being constructed on the main thread, so it binds to the main
     * looper and handleMessage runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    showToast(getString(R.string.pay_successful));
                    // The activity is not finished here; onResume sees the flag and closes it.
                    app.setPaySuccess(true);

                } else {
                    showToast(getString(R.string.pay_failed));
                }
            }
        }
    };


    /**
     * 弹出提示
     * @param context
     * @param msg
     */
    private static void showAlert(Context context,String msg){
        // Delegates with a null listener, so dismissing the dialog triggers nothing extra.
        showAlert(context,msg,null);
    }

    /**
     * 弹出提示
     * @param context
     * @param msg
     * @param onDismissListener 关闭弹窗监听
     */
    private static void showAlert(Context context,String msg,DialogInterface.OnDismissListener onDismissListener){
        // Shows the message with a single confirm button that only dismisses; any follow-up work
        // must go in onDismissListener.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm,null)
                .setOnDismissListener(onDismissListener)
                .show();
    }




    /**
     * Sends the trade number under the key tradeNos, together with the password field and the user
     * token, to the balance-pay endpoint. The reply is then handled like getWXPayInfo's: it is
     * parsed as WXPayData and passed to the WX handler.
     */
    private void getWXPayInfo2(String tradeNo) {
        showLoadingDialog();

        String url = "https://api.example/client/walletPay/balancePay";
        Map<String,Object>params=new HashMap<>();
        params.put("tradeNos",tradeNo);
        params.put("password","YOUR_PAY_PASSWORD");
        HttpClient.getInstance(this).post(url, app.getUserToken(),params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                WXPayData data = GsonUtil.parserJsonToBean(response, WXPayData.class);
                if (data == null) {
                    showToast(R.string.pay_failed);
                } else {
                    app.getWxHandler().pay(data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }
}
