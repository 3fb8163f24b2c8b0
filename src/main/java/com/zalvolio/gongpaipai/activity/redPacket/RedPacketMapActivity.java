/*
 * Hosts an embedded web map page and relays between it and the red-packet server. The page calls
 * into Java through named bridge handlers, and Java pushes data back by calling handlers on the
 * page. Once the page reports "bridgeReady", the activity fetches every packet that can still be
 * grabbed and sends the list to the map as a JSON array; if it was opened with a specific packet,
 * it also centers and zooms on that packet. A grab request from the page posts the packet id,
 * shows the opening dialog on success, and refetches the list whether the request succeeds or
 * fails. The list is also refetched when the send screen reports back through the static listener,
 * which is registered in onCreate and cleared in onDestroy.
 */
package com.zalvolio.gongpaipai.activity.redPacket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.LatLng;
import com.zalvolio.gongpaipai.model.MapRedPacket;
import com.zalvolio.gongpaipai.model.group.RedPacket;
import com.zalvolio.gongpaipai.util.GsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 红包地图
 *
 */
public class RedPacketMapActivity extends BaseActivity {


    private TextView titleView;

    /**
     * Holds the most recently built packet dialog so the close button's lambda can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Last position reported by the page through "sendLoaction"; it is null when the page sends an
     * empty string.
     */
    LatLng hongbaoLoaction;

    /**
     * Packet passed in the "redPacket" extra; when present, the map is centered on it once the
     * bridge is ready.
     */
    private MapRedPacket redPacket;

    BridgeWebView webView;

    /**
     * JSON of the latest fetched list; it stays an empty array until the first successful fetch.
     */
    String allPointsStr = "[]";

    private static SendToMapActivity.SendRedPacketResultListener listener;

    /**
     * Last parsed list; if parsing yields null, the map keeps whatever points it had.
     */
    List<MapRedPacket> redPacketList;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_map);

        if(getIntent().getSerializableExtra("latlng")!=null){
            hongbaoLoaction = (LatLng) getIntent().getSerializableExtra("latlng");
        }

        if(getIntent().getSerializableExtra("redPacket")!=null){
            redPacket = (MapRedPacket) getIntent().getSerializableExtra("redPacket");
        }

        titleView = findViewById(R.id.activity_title);
        titleView.setText("红包地图");

        findViewById(R.id.go_back_imgBtn).setOnClickListener((v) ->{
            RedPacketMapActivity.this.finish();
        } );

        webView = findViewById(R.id.web_view);
        webView.setDefaultHandler(new DefaultHandler());
        // The page is loaded from app assets, and the URL fragment routes it to its map view.
        webView.loadUrl("file:///android_asset/dist/index.html#/hongbao");
        // The page's readiness signal triggers the first fetch. The loading dialog shown here is
        // dismissed by getRedPacketList's callback on both success and failure.
        webView.registerHandler("bridgeReady", new BridgeHandler() {
            @Override
            public void handler(String s, CallBackFunction callBackFunction) {
                showLoadingDialog();
                getRedPacketList();

                if(redPacket!=null){
                    Gson gson = new Gson();
                    // The center payload is the whole packet serialized by Gson, so the page reads
                    // the coordinates from the packet's own fields.
                    String hongbao = gson.toJson(redPacket);
                    setMapCenter(hongbao);
                    setMapZoom("17");
                }

            }
        });

        // An empty payload clears the stored location; any other payload is parsed as a LatLng
        // JSON object.
        webView.registerHandler("sendLoaction",(s,callBackFunction)->{
            if(s.length()==0){
                hongbaoLoaction = null;
            }else{
                Gson gson = new Gson();

                hongbaoLoaction = gson.fromJson(s,LatLng.class);
            }
        });

        // Opens the send screen with the page-chosen coordinates in the "latlng" extra. The send
        // screen refuses payment until it has that location.
        webView.registerHandler("showSendRedPacketWindow",(s,callBackFunction)->{
            Gson gson = new Gson();
            LatLng latlng = gson.fromJson(s,LatLng.class);
            Intent intent = new Intent(RedPacketMapActivity.this,SendToMapActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("latlng",latlng);
            intent.putExtras(bundle);
            startActivity(intent);
        });


        webView.registerHandler("rushRedPacket", (data, function) ->{
            Gson g = new Gson();
            // The payload is a full packet as JSON. Only its id goes to the server, and its remark
            // is kept to fill the dialog.
            MapRedPacket packet = g.fromJson(data, MapRedPacket.class); //String传MapRedPacket

            Map<String, String> params = new HashMap<>();
            params.put("redId", String.valueOf(packet.getId()));

            showLoadingDialog();
            HttpClient.getInstance(RedPacketMapActivity.this).post("https://api.redpacket.example/client/redPacket/rush", app.getUserToken(), params,
                    new HttpCallBack() {
                @Override
                public void onHttpSuccess(String json) {
                    dismissLoadingDialog();
                    // A null result means no packet was obtained, and that case is reported to the
                    // user as sold out.
                    RedPacket rushPacket = GsonUtil.parserJsonToBean(json, RedPacket.class);
                    getRedPacketList();
                    if (rushPacket != null) {
                        /**
                         * 判断接口返回的红包信息是否为null。
                         * 因为后面的业务需要从MapRedPacket中借用某些属性。
                         */
                        rushPacket.setRemark(packet.getRemark());
                        showRedPacketDialog(rushPacket);
                        } else {
                         getRedPacketList();
                        showToast("红包已抢完");
                    }

                }

                @Override
                public void onHttpFailure(HttpError error) {
                    // Refetching on failure as well keeps the map's points in step with the
                    // server's list.
                    getRedPacketList();
                    dismissLoadingDialog();
                    showHttpFailureView(error);
                }
            });
        });

        // Registered statically so the send screen can trigger a refresh when it stops. The result
        // string it passes is ignored.
        SendToMapActivity.setSendRedpacketRelultListener(new SendToMapActivity.SendRedPacketResultListener() {
            @Override
            public void setSendResult(String result) {
                getRedPacketList();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference stops the send screen from calling into this destroyed
        // activity.
        SendToMapActivity.setSendRedpacketRelultListener(null);
        super.onDestroy();
    }

    /**
     * Sends a GET with the user token and no parameters. On success it serializes the parsed list
     * back to JSON and pushes it through setMapData, replacing the points the page shows. It
     * dismisses the loading dialog in both outcomes, which closes the dialog opened by the
     * bridgeReady and grab handlers.
     */
    private void getRedPacketList() {

        Map<String, String> params = new HashMap<>();
        HttpClient.getInstance(this).get("https://api.redpacket.example/client/redPacket/getAllCanRush", app.getUserToken(), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();
                redPacketList = GsonUtil.parserJsonToBeans(json,MapRedPacket.class);

                if (redPacketList!=null){
                    //显示抢红包界面部分
                    Gson g = new Gson();
                    allPointsStr = g.toJson(redPacketList);
                    setMapData(allPointsStr);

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
     * This helper and the three below each forward one string to the page-side handler of the same
     * name and ignore the page's reply.
     */
    private void setMapRedPacket(String str){
        webView.callHandler("setMapRedPacket", str, new CallBackFunction() {
           @Override
           public void onCallBack(String s) {

           }
       });
    }

    private void setMapData(String str){
        webView.callHandler("setMapData", str, new CallBackFunction() {
            @Override
            public void onCallBack(String s) {

            }
        });
    }

    private void setMapCenter(String str){
        webView.callHandler("setMapCenter", str, new CallBackFunction() {
            @Override
            public void onCallBack(String s) {

            }
        });
    }

    private void setMapZoom(String str){
        webView.callHandler("setMapZoom", str, new CallBackFunction() {
            @Override
            public void onCallBack(String s) {

            }
        });
    }

    private void showRedPacketDialog(RedPacket redPacket) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.redpacket_dialog_layout,null);

        TextView amoutView = dialogView.findViewById(R.id.red_packet_amount_txt);
        // The amount is divided by 100.00 to show whole units. For example, 1250 is shown as "¥
        // 12.5", because double formatting drops the trailing zero.
        amoutView.setText("¥ "+ redPacket.getAmount()/100.00);
        TextView remarkView = dialogView.findViewById(R.id.red_packet_remark_txt);
        // A null remark falls back to the same default greeting that the send screen uses for an
        // empty remark.
        remarkView.setText(redPacket.getRemark()==null ? "恭喜发财，大吉大利":redPacket.getRemark());


        ImageView redPackImageView = dialogView.findViewById(R.id.red_packet_img);
        ImageView closeView = dialogView.findViewById(R.id.dialog_close);
        // The close button restores the closed image and hides the amount before dismissing, so
        // the next reveal starts from the closed state.
        closeView.setOnClickListener((v) ->{
            redPackImageView.setImageResource(R.mipmap.ic_redpacket_close);
            amoutView.setVisibility(View.GONE);
            dialog.dismiss();
        });

        // Tapping the packet image "opens" it: the amount becomes visible and the image switches
        // to the open artwork.
        redPackImageView.setOnClickListener((v) ->{
            amoutView.setVisibility(View.VISIBLE);
            ((ImageView)v).setImageResource(R.mipmap.ic_redpacket_open);
        });

        builder.setView(dialogView);
        dialog = builder.create();
        // 去掉自定义视图的内边距
        dialog.setView(dialogView,0,0,0,0);
        // A transparent window background lets only the custom layout's artwork show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        // Dismissing by back press or an outside touch resets the same state that the close button
        // resets.
        dialog.setOnDismissListener((d) ->{
            redPackImageView.setImageResource(R.mipmap.ic_redpacket_close);
            amoutView.setVisibility(View.GONE);
        });

    }


}
