/*
 * Opens a red packet from a group chat message. The sender's avatar, VIP badge and nickname come
 * from the ChatMessage extra, and its content is parsed as the packet JSON to get the remark and
 * total count. When the message status equals the claimable text, the screen first posts a rush
 * request for the packet id, shows the grabbed amount, and then loads every claim record.
 * Otherwise it loads the records directly and picks the current user's claim out of them. The
 * records then fill the ListView and the claimed/total count line.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.RedPacketListAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.group.ChatMessage;
import com.zalvolio.gongpaipai.model.group.RedPacket;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目组圈群内红包
 */
public class RushRedPacketActivity extends BaseActivity {

    ListView listView;
    List<RedPacket> redPacketList;  // 红包列表
    /**
     * Current user's claim: it comes from the rush response, or from the matching record when the
     * packet was not claimable.
     */
    private RedPacket redPacket; // 抢到的红包
    RedPacketListAdapter redPacketListAdapter;  // 红包适配器
    private CircleImageView circleImageView;
    private ImageView vipImageView;
    private TextView userTextView;
    private TextView remarkTextView;
    private TextView amountTextView;
    private TextView statusTextView;

    /**
     * Taken from the RED_PACKET_ID extra, with 0 when the extra is absent. It is sent as "redId"
     * to the rush call and as "redPacketId" to the record query.
     */
    private int redId;
    ChatMessage chatMessage;
    /**
     * Packet parsed from the chat message content; it supplies the remark and the total num used
     * in the status line.
     */
    RedPacket mRedPacket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_rush_redpacket);

        redId = getIntent().getIntExtra("RED_PACKET_ID", 0);
        chatMessage = (ChatMessage) getIntent().getSerializableExtra("chat");

        initView();
    }

    private void initView() {
        findViewById(R.id.back_imgBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.red_packet_list);
        circleImageView = (CircleImageView) findViewById(R.id.red_packet_icon_img);
        vipImageView = (ImageView) findViewById(R.id.red_packet_vip_img);
        userTextView = (TextView) findViewById(R.id.red_packet_user_txt);
        remarkTextView = (TextView) findViewById(R.id.red_packet_remark_txt);
        amountTextView = (TextView) findViewById(R.id.red_packet_amount_txt);
        statusTextView = (TextView) findViewById(R.id.status_txt);
        // Depends on the "chat" extra being present, since the sender info and the content both
        // come from it.
        app.userIconLoader(chatMessage.getSenderInfo().getHeadImg(), circleImageView);
        vipImageView.setVisibility(chatMessage.getSenderInfo().isVip() ? View.VISIBLE : View.GONE);
        String nickname = chatMessage.getSenderInfo().getNickname();
        nickname = TextUtils.isEmpty(nickname) ? "--" : nickname;
        userTextView.setText(nickname + "的红包");
        mRedPacket = GsonUtil.parserJsonToBean(chatMessage.getContent(), RedPacket.class);
        remarkTextView.setText(mRedPacket.getRemark());
        // Chooses the flow. A claimable packet is rushed first, and its records load only after a
        // successful rush; any other status goes straight to the records.
        if (chatMessage.getRedPacketStatus().equals("可领取")) {
            rushRedPacket(); // 抢红包，然后获取所有的已领取记录
        } else {
            getAllRedPacket();
        }
    }

    private void rushRedPacket() {
        showLoadingDialog();
        Map<String, String> params = new HashMap<>();
        params.put("redId", String.valueOf(redId));
        HttpClient.getInstance(this).post("https://redpacket-api.example/client/redPacket/rush", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                // A null parse result counts as the packet being used up, so a toast is shown and
                // the screen closes without loading records.
                redPacket = GsonUtil.parserJsonToBean(data, RedPacket.class);
                if (redPacket != null) {
                    // The integer amount is divided by 100.0, so an amount of 1250 shows as "¥
                    // 12.5".
                    amountTextView.setText("¥ " + redPacket.getAmount() / 100.0);
                    // Called only after the rush succeeds, so the record list can include the new
                    // claim.
                    getAllRedPacket();
                } else {
                    showToast("红包已抢完");
                    finish();
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    private void getAllRedPacket() {
        showLoadingDialog();

        Map<String, String> params = new HashMap<>();
        params.put("redPacketId", String.valueOf(redId));
        HttpClient.getInstance(this).get("https://redpacket-api.example/client/redPacket/getAllRecord", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String data) {
                dismissLoadingDialog();
                redPacketList = GsonUtil.parserJsonToBeans(data, RedPacket.class);
                // Not-claimable path: the first record whose uid equals the current user's id
                // becomes redPacket. If no record matches, the amount text keeps its layout
                // default.
                if (!chatMessage.getRedPacketStatus().equals("可领取")) {
                    for (RedPacket redPacket1 : redPacketList) {
                        if (redPacket1.getUid() == app.getUser_2().getId()) {
                            redPacket = redPacket1;
                            amountTextView.setText("¥ " + redPacket.getAmount() / 100.0);
                            break;
                        }
                    }
                } else {
                    // Claimable path: the grabbed packet is appended when the returned records do
                    // not already contain it, so the list and count include this claim. The
                    // contains check uses RedPacket's equals.
                    if (!redPacketList.contains(redPacket)) {
                        redPacketList.add(redPacket);
                    }
                }
                // For example, 3 records against a num of 5 give "领取3/5个".
                statusTextView.setText("领取" + redPacketList.size() + "/" + mRedPacket.getNum() + "个");

                // The first load creates and attaches the adapter; any later load only refreshes
                // it with the new list.
                if (redPacketListAdapter == null) {
                    redPacketListAdapter = new RedPacketListAdapter(RushRedPacketActivity.this, redPacketList);
                    listView.setAdapter(redPacketListAdapter);
                } else {
                    redPacketListAdapter.refresh(redPacketList);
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
