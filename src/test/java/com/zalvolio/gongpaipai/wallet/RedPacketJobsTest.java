/*
 * Drives the red-packet screens end to end under Robolectric against the stub server held by
 * ServerRule. Helpers create users with TestUsers, fund the sender, create a group, add a member
 * and send packets straight to the server. Tests then build activities from intents, click views
 * and pass results between screens through shadows. Amounts sent to the server are in cents, for
 * example 100 for one yuan, while wallet values and screen text are in yuan. groupWithMember fills
 * the sender and group fields, so it must run before sendInChat, and app().login changes whose
 * token the screens use.
 */
package com.zalvolio.gongpaipai.wallet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.TestUsers;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupActivity;
import com.zalvolio.gongpaipai.activity.group.RushRedPacketActivity;
import com.zalvolio.gongpaipai.activity.group.SendRedPacketActivity;
import com.zalvolio.gongpaipai.activity.redPacket.RedPacketMapActivity;
import com.zalvolio.gongpaipai.activity.redPacket.SendToMapActivity;
import com.zalvolio.gongpaipai.activity.user.WalletInfoActivity;
import com.zalvolio.gongpaipai.model.MapRedPacket;
import com.zalvolio.gongpaipai.model.WalletInfo;
import com.zalvolio.gongpaipai.model.group.ChatMessage;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.group.RedPacket;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.service.TaskService;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.websocket.JWebSocketClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.call;
import static com.zalvolio.gongpaipai.TestUsers.callJson;
import static com.zalvolio.gongpaipai.TestUsers.form;
import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Red packets in a group chat and on the map (K1-K4, B11), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketJobsTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Every direct server call in these tests is built on this prefix.
     */
    private static final String API = "http://api.example/client/";

    /**
     * Stays null until groupWithMember, or the loggedIn call at the start of a map test, sets it.
     */
    private User sender;
    private ProjectGroup group;

    /** A sender with 10 yuan in the wallet and a group with a second member. */
    private User groupWithMember() throws Exception {
        // The member is only registered, and the sender goes through loggedIn after it. Tests that
        // need the member to act switch over with app().login(member).
        User member = TestUsers.register(serverRule.server, "13900000002", "李四", null);
        sender = TestUsers.loggedIn(serverRule.server, "13900000001", "张三");
        // Ten yuan funds every later balance check, for example 10 − 0.29 = 9.71 in k1.
        TestUsers.recharge(serverRule.server, sender, "10");
        group = GsonUtil.parserJsonToBean(callJson(API + "team/insert", sender.getToken(),
                "{\"teamName\":\"一号楼\",\"isPublic\":1,\"isAllowInvites\":1,\"isInviteNeedConfirm\":0}"), ProjectGroup.class);
        // An apply of type 1 with the group id as its target is the step that gives the group its
        // second member.
        callJson(API + "apply/insert", sender.getToken(), "{\"uid\":" + member.getId() + ",\"type\":1,\"target\":\"" + group.getId() + "\"}");
        return member;
    }

    /**
     * The amount goes out as a JSON number of cents and num as a string, so ("100", "2") is one
     * yuan in two shares. The returned message's content is the RedPacket JSON, which the tests
     * parse for the packet id.
     */
    private ChatMessage sendInChat(String yuanTimes100, String num) throws Exception {
        return GsonUtil.parserJsonToBean(callJson(API + "redPacket/send", sender.getToken(), "{\"chatId\":\"" + group.getTeamFunction().getChatId()
                + "\",\"amount\":" + yuanTimes100 + ",\"num\":\"" + num + "\",\"remark\":\"开工大吉\"}"), ChatMessage.class);
    }

    private static WalletInfo wallet(User u) throws Exception {
        return GsonUtil.parserJsonToBean(callJson(API + "userWallet/walletInfo", u.getToken(), ""), WalletInfo.class);
    }

    /**
     * Messages load asynchronously, so this waits for the adapter; callers then read rows straight
     * from the list.
     */
    private static ProjectGroupActivity openChat(ProjectGroup g) throws Exception {
        Intent intent = new Intent(app(), ProjectGroupActivity.class).putExtra("project_group_item", g);
        ProjectGroupActivity pga = Robolectric.buildActivity(ProjectGroupActivity.class, intent).setup().get();
        ListView list = pga.findViewById(R.id.group_msg_listView);
        waitFor(() -> list.getAdapter() != null);
        return pga;
    }

    /**
     * The positions follow a phone keypad, as the comments in k1 show: positions 0 to 8 are the
     * digits 1 to 9, 9 is the decimal point and 10 is 0.
     */
    private static void keys(SendRedPacketActivity srpa, int keyboard, int... positions) {
        GridView grid = srpa.findViewById(keyboard).findViewById(R.id.widget_keyboard_grid);
        for (int p : positions) grid.performItemClick(null, p, p);
    }

    @Test
    public void k1SendRedPacketFromGroupChatWithExactCents() throws Exception {
        groupWithMember();
        call(API + "chat/insertTxt", sender.getToken(), form("chatId", group.getTeamFunction().getChatId(), "teamId",
                String.valueOf(group.getId()), "content", "今天浇筑"));   // an empty chat has no list to add to yet
        ProjectGroupActivity pga = openChat(group);
        pga.findViewById(R.id.rlRedPacket).performClick();
        // The same request intent is used twice: to build the send screen and to hand its result
        // back at the receiveResult step.
        ShadowActivity.IntentForResult request = shadowOf(pga).getNextStartedActivityForResult();
        assertEquals(SendRedPacketActivity.class.getName(), request.intent.getComponent().getClassName());

        SendRedPacketActivity srpa = Robolectric.buildActivity(SendRedPacketActivity.class, request.intent).setup().get();
        keys(srpa, R.id.numKeyboardView, 10, 2);                 // "0" is refused as a first digit, then "3"
        assertEquals("3", ((EditText) srpa.findViewById(R.id.red_num)).getText().toString());
        keys(srpa, R.id.moneyKeyboardView, 10, 4, 9, 1, 8, 8);   // "0", "5" (refused after a leading 0), ".", "2", "9", "9" (a third decimal is dropped)
        assertEquals("0.29", ((EditText) srpa.findViewById(R.id.money_txt)).getText().toString());
        assertEquals("¥ 0.29", ((TextView) srpa.findViewById(R.id.pay_txt)).getText().toString());
        srpa.findViewById(R.id.send_redpacket).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(srpa).getResultCode());

        // Robolectric doesn't route one activity's result to another by itself, so the result is
        // delivered to the chat by hand.
        shadowOf(pga).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(srpa).getResultIntent());
        ListView list = pga.findViewById(R.id.group_msg_listView);
        // The text message is row 0, so the new packet message is expected as row 1, giving a
        // count of 2.
        waitFor(() -> list.getAdapter().getCount() == 2);
        ChatMessage sent = (ChatMessage) list.getAdapter().getItem(1);
        RedPacket packet = GsonUtil.parserJsonToBean(sent.getContent(), RedPacket.class);
        assertEquals(29.0, packet.getAmount(), 0);      // "0.29" × 100 was 28.999…, a lost cent
        assertEquals(3, packet.getNum());
        // 10 − 0.29 = 9.71 shows that exactly 29 cents left the wallet.
        assertEquals(9.71, wallet(sender).getBalance(), 1e-9);
    }

    @Test
    public void k2GrabFromTheChatThenSeeEveryShare() throws Exception {
        User member = groupWithMember();
        // One yuan split into two shares: the member takes one here and the sender takes the other
        // below.
        ChatMessage msg = sendInChat("100", "2");
        app().login(member);
        ProjectGroupActivity pga = openChat(group);
        ListView list = pga.findViewById(R.id.group_msg_listView);
        // The packet is the only message in this chat, so row 0 is the packet.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("可领取", ((TextView) row.findViewById(R.id.red_packet_status_txt)).getText().toString());
        row.findViewById(R.id.red_packet_rl).performClick();
        Intent next = shadowOf(pga).getNextStartedActivity();
        assertEquals(RushRedPacketActivity.class.getName(), next.getComponent().getClassName());
        // the extra as it was written out when the screen started (the row marks its own copy afterwards)
        ((ChatMessage) next.getSerializableExtra("chat")).setRedPacketStatus("可领取");

        RushRedPacketActivity rrpa = Robolectric.buildActivity(RushRedPacketActivity.class, next).setup().get();
        ListView records = rrpa.findViewById(R.id.red_packet_list);
        waitFor(() -> records.getAdapter() != null);
        TextView amount = rrpa.findViewById(R.id.red_packet_amount_txt);
        // substring(2) drops the two-character currency prefix, such as "¥ " in k3. The yuan value
        // × 100 is then rounded to cents, so it can be compared with the wallet's yuan value
        // scaled the same way.
        long mine = Math.round(Double.parseDouble(amount.getText().toString().substring(2)) * 100);
        assertEquals("领取1/2个", ((TextView) rrpa.findViewById(R.id.status_txt)).getText().toString());
        assertEquals(mine, Math.round(wallet(member).getRedPacket() * 100));

        // the sender takes the other share; both shares are listed and add up to the packet
        app().login(sender);
        // The second screen reuses the packet id from the first intent, together with the unmarked
        // message returned by sendInChat.
        Intent again = new Intent(app(), RushRedPacketActivity.class).putExtra("RED_PACKET_ID", next.getIntExtra("RED_PACKET_ID", 0))
                .putExtra("chat", msg);
        RushRedPacketActivity second = Robolectric.buildActivity(RushRedPacketActivity.class, again).setup().get();
        ListView all = second.findViewById(R.id.red_packet_list);
        waitFor(() -> all.getAdapter() != null);
        assertEquals("领取2/2个", ((TextView) second.findViewById(R.id.status_txt)).getText().toString());
        long sum = 0;
        // The list records hold amounts in cents, so the two rounded shares must add up to the 100
        // sent.
        for (int i = 0; i < all.getAdapter().getCount(); i++) sum += Math.round(((RedPacket) all.getAdapter().getItem(i)).getAmount());
        assertEquals(100, sum);
    }

    @Test
    public void k3MapShowsGrabbablePacketsAndGrabsOne() throws Exception {
        User grabber = TestUsers.register(serverRule.server, "13900000003", "王五", null);
        sender = TestUsers.loggedIn(serverRule.server, "13900000001", "张三");
        TestUsers.recharge(serverRule.server, sender, "5");
        // 150 cents, which the grabber's wallet later shows as 1.5 yuan.
        callJson(API + "redPacket/sendToMap", sender.getToken(), "{\"amount\":150,\"num\":1,\"remark\":\"工地红包\",\"lng\":121.47,\"lat\":31.23}");
        // The app switches to the grabber so that the packet on the map was sent by someone else.
        app().login(grabber);

        WalletInfoActivity wallet = Robolectric.buildActivity(WalletInfoActivity.class).setup().get();
        wallet.findViewById(R.id.send_redpacket).performClick();
        Intent next = shadowOf(wallet).getNextStartedActivity();
        RedPacketMapActivity map = Robolectric.buildActivity(RedPacketMapActivity.class, next).setup().get();
        BridgeWebView web = map.findViewById(R.id.web_view);
        // Sending bridgeReady stands in for the page finishing its load. The native side answers
        // by evaluating JavaScript that carries setMapData with the packet list.
        page(web, "bridgeReady", "");
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("setMapData"));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("工地红包") && js.contains("31.23"));
        // Takes the text from the first "[{" to the first "}]", which is the single packet object
        // in the list, and unescapes its quotes so it can go back as the rushRedPacket payload.
        String packet = js.substring(js.indexOf("[{") + 1, js.indexOf("}]") + 1).replace("\\\"", "\"");

        page(web, "rushRedPacket", packet);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.red_packet_img).performClick();
        assertEquals("¥ 1.5", ((TextView) dialog.findViewById(R.id.red_packet_amount_txt)).getText().toString());
        assertEquals(1.5, wallet(grabber).getRedPacket(), 1e-9);
        // After the only packet is grabbed, the map is sent an empty list.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("setMapData\",\"[]\""));
    }

    @Test
    public void k4DropRedPacketAtMapPosition() throws Exception {
        sender = TestUsers.loggedIn(serverRule.server, "13900000001", "张三");
        TestUsers.recharge(serverRule.server, sender, "5");
        RedPacketMapActivity map = Robolectric.buildActivity(RedPacketMapActivity.class).setup().get();
        BridgeWebView web = map.findViewById(R.id.web_view);
        // The page asks to drop a packet at these coordinates, and the map should start the send
        // screen.
        page(web, "showSendRedPacketWindow", "{\"lat\":31.2,\"lng\":121.5}");
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(SendToMapActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<SendToMapActivity> c = Robolectric.buildActivity(SendToMapActivity.class, next).setup();
        SendToMapActivity send = c.get();
        ((EditText) send.findViewById(R.id.red_num)).setText("2");
        ((EditText) send.findViewById(R.id.money_txt)).setText("1.13");
        send.findViewById(R.id.send_redpacket).performClick();
        waitFor(send::isFinishing);
        // Pausing and stopping the send screen is how the test returns to the map; the map then
        // evaluates setMapData again.
        c.pause().stop();   // back on the map, which reloads its list

        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("setMapData"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("31.2"));
        // 5 − 1.13 = 3.87 shows that the full 113 cents was taken.
        assertEquals(3.87, wallet(sender).getBalance(), 1e-9);   // 1.13 × 100 was 112.999…
    }

    @Test
    public void b11CameraButtonFollowsTheListAndThePush() throws Exception {
        User grabber = TestUsers.register(serverRule.server, "13900000003", "王五", null);
        sender = TestUsers.loggedIn(serverRule.server, "13900000001", "张三");
        TestUsers.recharge(serverRule.server, sender, "5");
        app().login(grabber);
        // The storage, location, camera and audio permissions are granted before MainActivity
        // starts.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service;
        // Started services are skipped one by one until the TaskService intent is reached.
        do {
            service = shadowOf(main).getNextStartedService();    // the location service comes first
        } while (!TaskService.class.getName().equals(service.getComponent().getClassName()));
        // The service is built from the captured intent, because Robolectric only records that a
        // start was requested.
        TaskService tasks = Robolectric.buildService(TaskService.class, service).create().get();
        // The private client field is read through reflection so the test can wait until the
        // socket is open. Otherwise the push triggered by sendToMap could go out before any
        // connection exists.
        Field client = TaskService.class.getDeclaredField("client");
        client.setAccessible(true);
        waitFor(() -> ((JWebSocketClient) client.get(tasks)).isOpen());
        View button = main.findViewById(R.id.get_red_packet_btn);
        assertEquals(View.GONE, button.getVisibility());

        // a packet dropped on the map is pushed to the service, which tells the camera screen
        callJson(API + "redPacket/sendToMap", sender.getToken(), "{\"amount\":100,\"num\":1,\"remark\":\"工地红包\",\"lng\":121.47,\"lat\":31.23}");
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RedPacketMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("工地红包", ((MapRedPacket) next.getSerializableExtra("redPacket")).getRemark());
        // onDestroy is called by hand because the service was built outside any lifecycle
        // controller.
        tasks.onDestroy();
    }

    @Test
    public void grabOnceEmptyAndExpiredPackets() throws Exception {
        User member = groupWithMember();
        // 50 cents in a single share, so the first grab empties the packet.
        ChatMessage one = sendInChat("50", "1");
        app().login(member);
        Intent intent = new Intent(app(), RushRedPacketActivity.class).putExtra("chat", one)
                .putExtra("RED_PACKET_ID", GsonUtil.parserJsonToBean(one.getContent(), RedPacket.class).getId());
        RushRedPacketActivity first = Robolectric.buildActivity(RushRedPacketActivity.class, intent).setup().get();
        ListView records = first.findViewById(R.id.red_packet_list);
        waitFor(() -> records.getAdapter() != null);
        assertEquals("¥ 0.5", ((TextView) first.findViewById(R.id.red_packet_amount_txt)).getText().toString());

        // a second grab by the same user is refused
        RushRedPacketActivity twice = Robolectric.buildActivity(RushRedPacketActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您已领取过该红包", ShadowToast.getTextOfLatestToast());
        // The wallet still holds 0.5, so the refused grab paid nothing more.
        assertEquals(0.5, wallet(member).getRedPacket(), 1e-9);

        // nothing left for the next one: the screen says so and closes
        app().login(sender);
        RushRedPacketActivity empty = Robolectric.buildActivity(RushRedPacketActivity.class, intent).setup().get();
        waitFor(empty::isFinishing);
        assertEquals("红包已抢完", ShadowToast.getTextOfLatestToast());

        // an expired packet is no longer offered, can't be grabbed, and goes back to the sender
        ChatMessage late = sendInChat("300", "3");
        // Moves the stub server's clock 25 hours ahead, far enough that the packet sent above
        // counts as expired.
        serverRule.server.passTime(25L * 3600 * 1000);
        app().login(member);
        ProjectGroupActivity pga = openChat(group);
        ListView list = pga.findViewById(R.id.group_msg_listView);
        // The newest message is the last row, which is the packet just sent.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("已过期", ((TextView) row.findViewById(R.id.red_packet_status_txt)).getText().toString());
        row.findViewById(R.id.red_packet_rl).performClick();
        assertNull(shadowOf(pga).getNextStartedActivity());
        assertEquals("红包已过期", ShadowToast.getTextOfLatestToast());
        // 10 − 0.5 − 3 + 3 = 9.5 shows that the three unclaimed yuan went back to the sender.
        assertEquals(9.5, wallet(sender).getBalance(), 1e-9);
    }

    /** What the web-map page does: calls a native handler through the bridge. */
    private static void page(BridgeWebView web, String handler, String data) throws Exception {
        // Gets the native object the bridge exposes to JavaScript and calls its send(handler,
        // data, callbackId) with an empty callback id. Idling the main looper then runs whatever
        // work the handler posted.
        Object nativeSide = shadowOf(web).getJavascriptInterface(BridgeWebView.NATIVE_NAME);
        Method send = nativeSide.getClass().getMethod("send", String.class, String.class, String.class);
        send.invoke(nativeSide, handler, data, "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
