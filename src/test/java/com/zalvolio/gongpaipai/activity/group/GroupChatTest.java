/*
 * Drives ProjectGroupActivity under Robolectric against the server that ServerRule runs. Each test
 * seeds chat content as the other member through the HTTP API, opens the group from
 * ProjectGroupListActivity as a user would, then checks the chat list, photo wall, pager intents
 * and member map. Activities are created through start, which records their controllers for
 * tearDown. The server and the websockets answer on their own threads while the test holds the
 * main looper, so every wait goes through waitFor, which alternates real sleeps with looper time.
 * MapPhone plays a second member's phone on the member map websocket, so positions sent and
 * received can be checked frame by frame.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lqr.audio.AudioPlayManager;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.TestUsers;
import com.zalvolio.gongpaipai.activity.ImagePagerNetActivity;
import com.zalvolio.gongpaipai.activity.SystemPicActivity;
import com.zalvolio.gongpaipai.fragment.GroupMsgFragment;
import com.zalvolio.gongpaipai.fragment.UserMapFragment;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static com.zalvolio.gongpaipai.TestUsers.field;
import static com.zalvolio.gongpaipai.activity.CameraFlow.deviceHolds;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J1–J10: inside a project group (chat, photo wall, member map), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * Provides serverRule.server, which register, markOrderPaid and the HTTP helpers below reach.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Base for every HTTP call the helpers make as a member, joined with paths such as
     * chat/insertTxt.
     */
    private static final String API = "http://app.example/client/";

    private GPPApplication app;
    /**
     * me is the member logged into the app. other acts only through the server API and MapPhone.
     * group is the team/insert reply, which carries id and teamFunction.chatId.
     */
    private JsonObject me, other, group;
    /**
     * Controllers of every activity started through start, newest first because start inserts at
     * index 0, so tearDown destroys later screens before the ones that opened them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every test starts with two fresh members, one group created by me with other invited,
        // and the app logged in as me.
        app = (GPPApplication) RuntimeEnvironment.getApplication();
        me = register("13800000001", "老王");
        other = register("13800000002", "小李");
        group = group(me, "一号楼", other);
        loginAs(me);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        // Lets the callbacks queued by destroy run before the next test.
        idle(100);
    }

    // J1: history, paged: the newest 20 first, older ones put above them by a pull
    @Test
    public void historyLoadsNewestPageAndPullAddsOlderAbove() throws Exception {
        // 25 messages with 20 per page: the first load shows 第6条 to 第25条, oldest at the top. The
        // pull then adds the five older ones, 第1条 to 第5条, above them, so 第6条 moves from row 0 to
        // row 5.
        for (int i = 1; i <= 25; i++) say(other, group, "第" + i + "条");
        ProjectGroupActivity pga = openGroup("一号楼");
        ListView list = chat(pga);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("第6条", text(list, 0));
        assertEquals("第25条", text(list, 19));

        assertTrue(((SmartRefreshLayout) pga.findViewById(R.id.group_msg_refreshLayout)).autoRefresh()); // a pull down
        waitFor("older page", () -> list.getAdapter().getCount() == 25);
        assertEquals("第1条", text(list, 0));
        assertEquals("第5条", text(list, 4));
        assertEquals("第6条", text(list, 5));
        assertEquals("第25条", text(list, 24));
    }

    // J2: a member's message reaches my open chat (here a new group with no history) over the websocket
    @Test
    public void anotherMembersMessageArrivesInMyOpenEmptyChat() throws Exception {
        ProjectGroupActivity pga = openGroup("一号楼");
        ListView list = chat(pga);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, pga.findViewById(R.id.group_msg_empty_txt).getVisibility());

        // Records the thread of each adapter change. The message arrives over the websocket, whose
        // client runs on its own thread, yet the adapter must be notified on the main looper
        // thread.
        List<Thread> updates = new ArrayList<>();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updates.add(Thread.currentThread());
            }
        });
        say(other, group, "水泥到了");
        waitFor("live message", () -> list.getAdapter().getCount() == 1);
        assertEquals(getMainLooper().getThread(), updates.get(0));
        View row = row(list, 0);
        assertEquals("水泥到了", ((TextView) row.findViewById(R.id.chat_text_other_item_content_txt)).getText().toString());
        assertEquals("小李", ((TextView) row.findViewById(R.id.chat_text_other_item_nickname_txt)).getText().toString());
        assertEquals(View.GONE, pga.findViewById(R.id.group_msg_empty_txt).getVisibility());
    }

    // J3: type and send a text message
    @Test
    public void sentTextAppearsOnMySideAndReachesTheServer() throws Exception {
        ProjectGroupActivity pga = openGroup("一号楼");
        ListView list = chat(pga);
        EditText input = pga.findViewById(R.id.group_msg_input_edt);
        input.setText("明天浇筑");
        // Typing text is expected to make the send button visible.
        assertEquals(View.VISIBLE, pga.findViewById(R.id.btnSend).getVisibility());
        pga.findViewById(R.id.btnSend).performClick();
        waitFor("sent text", () -> list.getAdapter().getCount() == 1);
        assertEquals("明天浇筑", ((TextView) row(list, 0).findViewById(R.id.chat_text_self_item_content_txt)).getText().toString());
        assertEquals("", input.getText().toString());
        // The other member reads the first history page from the server, so the text must really
        // have been sent, not only shown locally.
        JsonObject page = call("chat/pageVoByChatId", other, "chatId", chatId(group), "page", "0", "size", "20").getAsJsonObject();
        assertEquals("明天浇筑", page.getAsJsonArray("content").get(0).getAsJsonObject().get("content").getAsString());
    }


    // J4: photos from the album (SystemPicActivity), then a video as the group camera returns it
    @Test
    public void albumPhotosAndCameraVideoAreSentAsOneMessageEach() throws Exception {
        ProjectGroupActivity pga = openGroup("一号楼");
        ListView list = chat(pga);
        // Three generated 8×8 JPEGs are put on the device; the album must list exactly 3.
        deviceHolds(file("a.jpg"), file("b.jpg"), file("c.jpg"));
        pga.findViewById(R.id.ivMore).performClick();
        assertEquals(View.VISIBLE, pga.findViewById(R.id.llMore).getVisibility());
        pga.findViewById(R.id.rlAlbum).performClick();
        Intent toAlbum = shadowOf(pga).getNextStartedActivity();
        assertEquals(SystemPicActivity.class.getName(), toAlbum.getComponent().getClassName());
        SystemPicActivity album = start(SystemPicActivity.class, toAlbum);
        GridView grid = album.findViewById(R.id.system_pic_gridView);
        waitFor("album", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Picks the first and third photos. Sent together they form one message, so the second
        // image slot is visible and the third layout is gone.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        album.findViewById(R.id.system_pic_send_txt).performClick();
        // Hands the album's result intent back to the group activity as its activity result.
        shadowOf(pga).receiveResult(toAlbum, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        waitFor("image message", () -> list.getAdapter().getCount() == 1);
        View photos = row(list, 0);
        assertEquals(View.VISIBLE, photos.findViewById(R.id.chat_image_self_item_2_img).getVisibility());
        assertEquals(View.GONE, photos.findViewById(R.id.chat_image_self_item_3_rl).getVisibility());

        pga.findViewById(R.id.ivMore).performClick();
        pga.findViewById(R.id.rlTakePhoto).performClick();
        Intent toCamera = shadowOf(pga).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
        // The camera result is built by hand, with the video path under the extras key
        // system_pic_path_list.
        Intent shot = new Intent();
        Bundle extras = new Bundle();
        extras.putStringArray("system_pic_path_list", new String[]{file("clip.mp4")});
        shot.putExtras(extras);
        shadowOf(pga).receiveResult(toCamera, Activity.RESULT_OK, shot);
        waitFor("video message", () -> list.getAdapter().getCount() == 2);
        assertNotNull(row(list, 1).findViewById(R.id.chat_video_self_item_img));
        // The server page lists newest first. Entry 0 is the video; entry 1 is the earlier photo
        // message, whose content is a JSON array string holding the two photos.
        JsonObject page = history(other, group);
        assertEquals("video", page.getAsJsonArray("content").get(0).getAsJsonObject().get("contentType").getAsString());
        assertEquals(2, JsonParser.parseString(page.getAsJsonArray("content").get(1).getAsJsonObject().get("content").getAsString())
                .getAsJsonArray().size());
    }

    // J5: hold to talk: the recording is sent as a voice message with its length
    @Test
    public void holdingTheVoiceButtonRecordsAndSendsVoice() throws Exception {
        ProjectGroupActivity pga = openGroup("一号楼");
        ListView list = chat(pga);
        pga.findViewById(R.id.ivAudio).performClick();
        View talk = pga.findViewById(R.id.btnAudio);
        assertEquals(View.VISIBLE, talk.getVisibility());
        // ACTION_DOWN starts the recording, idle(3000) advances the main looper clock by 3 s, and
        // ACTION_UP sends it; the row shows the length as 3''.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(3000);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("voice message", () -> list.getAdapter().getCount() == 1);
        assertEquals("3''", ((TextView) row(list, 0).findViewById(R.id.tvDuration)).getText().toString());
        assertNotNull(row(list, 0).findViewById(R.id.chat_voice_self_item_icon_img));
        assertEquals("voice", history(me, group).getAsJsonArray("content").get(0).getAsJsonObject().get("contentType").getAsString());
    }

    // J6: a voice message plays; image and video thumbnails open the pager on their URLs
    @Test
    public void voicePlaysAndImagesAndVideosOpenInThePager() throws Exception {
        // Seeded through send, so each content is a server URL (for an image, a JSON array string
        // of URLs) and voiceLength is 3. Rows follow send order: voice 0, image 1, video 2.
        JsonObject voice = send(other, group, "voice", "v.aac");
        JsonObject image = send(other, group, "image", "p.jpg");
        JsonObject video = send(other, group, "video", "m.mp4");
        ProjectGroupActivity pga = openGroup("一号楼");
        ListView list = chat(pga);

        Uri voiceUri = Uri.parse(voice.get("content").getAsString());
        // Registers a 3000 ms duration for the voice URL, so ShadowMediaPlayer has media info for
        // that source and can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pga, voiceUri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(list, 0).findViewById(R.id.rlAudio).performClick();
        // Reads AudioPlayManager's private player field by reflection; it is the player the voice
        // row starts.
        MediaPlayer player = field(AudioPlayManager.getInstance(), "player");
        waitFor("voice playing", () -> player.isPlaying());

        row(list, 1).findViewById(R.id.chat_image_other_item_1_img).performClick();
        Intent pager = shadowOf(pga).getNextStartedActivity();
        assertEquals(ImagePagerNetActivity.class.getName(), pager.getComponent().getClassName());
        // The pager receives only the first URL of the image message's array, plus the group name.
        assertArrayEquals(new String[]{JsonParser.parseString(image.get("content").getAsString()).getAsJsonArray().get(0).getAsString()},
                pager.getStringArrayExtra("net_image_url_list"));
        assertEquals("一号楼", pager.getStringExtra("project_group_name"));
        start(ImagePagerNetActivity.class, pager);

        row(list, 2).findViewById(R.id.chat_video_other_item_img).performClick();
        pager = shadowOf(pga).getNextStartedActivity();
        // A video thumbnail opens the same pager, with the video URL at position 0.
        assertTrue(pager.getStringArrayExtra("net_image_url_list")[0].endsWith("m.mp4"));
        assertEquals(0, pager.getIntExtra("net_image_position", -1));
    }

    // J7: copy another member's text; revoke my own
    @Test
    public void copyOthersTextAndRevokeMine() throws Exception {
        say(other, group, "图纸在群相册");
        say(me, group, "发错了");
        say(me, group, "明天见");
        ProjectGroupActivity pga = openGroup("一号楼");
        ListView list = chat(pga);

        // Rows are 0 other's text, 1 my 发错了, 2 my 明天见. Menu entry 0 on another member's text
        // copies it to the clipboard.
        chooseFromLongPress(list, 0, 0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("图纸在群相册", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Menu entry 1 on my own message revokes it, leaving two rows locally and two messages on
        // the server.
        chooseFromLongPress(list, 1, 1);
        waitFor("revoked", () -> list.getAdapter().getCount() == 2);
        assertEquals("图纸在群相册", text(list, 0));
        assertEquals("明天见", text(list, 1));
        assertEquals(2, history(other, group).getAsJsonArray("content").size());
    }

    // J8: the photo wall shows the group's chat photos, newest first, 20 a page; a tap opens the pager there
    @Test
    public void photoWallPagesChatPhotosAndOpensThem() throws Exception {
        // 21 images: even i sent by me, odd i by other, so the wall mixes both senders. The newest
        // is wall21.
        for (int i = 1; i <= 21; i++) send(i % 2 == 0 ? me : other, group, "image", "wall" + i + ".jpg");
        ProjectGroupActivity pga = openGroup("一号楼");
        pga.findViewById(R.id.project_group_pic_msg_imgBtn).performClick();
        idle(100);
        RecyclerView wall = pga.findViewById(R.id.group_pic_recyclerView);
        SmartRefreshLayout pull = pga.findViewById(R.id.group_pic_refreshLayout);
        // The first page shows 20 photos and autoLoadMore fetches the last one. The extra 500 ms
        // idle checks that nothing more, such as a duplicate, is added once the count reaches 21.
        waitFor("photo wall", () -> wall.getAdapter() != null && wall.getAdapter().getItemCount() == 20);
        assertTrue(pull.autoLoadMore());
        waitFor("older photos", () -> wall.getAdapter().getItemCount() >= 21);
        idle(500);
        assertEquals(21, wall.getAdapter().getItemCount());

        // The wall is measured and laid out by hand at 480×800 so the RecyclerView creates child
        // views that can be clicked.
        wall.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        wall.layout(0, 0, 480, 800);
        wall.getChildAt(0).performClick();
        Intent pager = shadowOf(pga).getNextStartedActivity();
        assertEquals(ImagePagerNetActivity.class.getName(), pager.getComponent().getClassName());
        String[] urls = pager.getStringArrayExtra("net_image_url_list");
        // The pager receives all 21 URLs newest first, wall21 through wall1, and opens at the
        // tapped position 0.
        assertEquals(21, urls.length);
        assertTrue(urls[0].endsWith("wall21.jpg"));
        assertTrue(urls[20].endsWith("wall1.jpg"));
        assertEquals(0, pager.getIntExtra("net_image_position", -1));
    }

    // J9: the member map: my position goes out on a fix, members (with the avatars new accounts have) come back as markers
    @Test
    public void memberMapSendsMyFixAndShowsMembers() throws Exception {
        ProjectGroupActivity pga = openGroup("一号楼");
        // Waits for the activity's own map websocket before opening the map, so my fix has a
        // socket to go out on.
        waitFor("map socket", () -> pga.webSocketClient.isOpen());
        pga.findViewById(R.id.project_group_map_imgBtn).performClick();
        idle(100);
        // other joins the group's map over its own socket, announcing the avatar URL its account
        // got at registration.
        MapPhone phone = MapPhone.connect(group, other, other.get("headImg").getAsString());

        // My fix must reach other's socket as a frame with my uid, lat 30 and my nickname in
        // senderInfo.
        pga.onLocationChanged(fix(30.0, 120.0));
        JsonObject mine = phone.frameWith(me.get("id").getAsLong());
        assertEquals(30.0, mine.get("lat").getAsDouble(), 1e-9);
        assertEquals("老王", mine.getAsJsonObject("senderInfo").get("nickname").getAsString());
        // The two map users are me and other. The marker map is read from UserMapFragment by
        // reflection and is keyed by uid.
        waitFor("members on my map", () -> pga.mapUserList != null && pga.mapUserList.size() == 2);
        UserMapFragment map = null;
        for (Fragment f : pga.getSupportFragmentManager().getFragments()) if (f instanceof UserMapFragment) map = (UserMapFragment) f;
        Map<Long, ?> markers = field(map, "markerMap");
        waitFor("member markers", () -> markers.containsKey(other.get("id").getAsLong()) && markers.containsKey(me.get("id").getAsLong()));
        // Closing other's socket must remove other from mapUserList and take its marker off the
        // map.
        phone.close();
        waitFor("member gone from my map", () -> pga.mapUserList.size() == 1 && !markers.containsKey(other.get("id").getAsLong()));
    }

    // J10: switching to another of my groups in place
    @Test
    public void switchingGroupsShowsTheOtherGroupsChat() throws Exception {
        // A second group that also holds other. loginAs runs again after it exists, so the
        // logged-in user is read from the server with both groups.
        JsonObject second = group(me, "二号楼", other);
        say(other, second, "二号楼开工");
        loginAs(me);
        ProjectGroupActivity pga = openGroup("一号楼");
        // The switch happens in place: the same ProjectGroupActivity must show the second group's
        // title and its one-message history, and receive that group's live messages.
        switchTo(pga, "二号楼");
        assertEquals("二号楼", ((TextView) pga.findViewById(R.id.project_group_title_txt)).getText().toString());
        idle(100);
        waitForChat(pga);
        ListView list = chat(pga);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("二号楼开工", text(list, 0));
        say(other, second, "钢筋进场");
        waitFor("live in switched group", () -> list.getAdapter().getCount() == 2);
    }

    // J10, rule: switching while the map socket is down still moves my position to the new group's map
    @Test
    public void switchingWhileTheMapSocketIsDownMovesTheMap() throws Exception {
        JsonObject second = group(me, "二号楼", other);
        loginAs(me);
        ProjectGroupActivity pga = openGroup("一号楼");
        waitFor("map socket", () -> pga.webSocketClient.isOpen());
        // Closes the map socket and waits until it is closed, so the switch happens while it is
        // down. The activity must still open a map socket for the second group and send my fix
        // there.
        pga.webSocketClient.closeBlocking();
        switchTo(pga, "二号楼");
        idle(100);
        waitForChat(pga);
        waitFor("new map socket", () -> pga.webSocketClient.isOpen());
        MapPhone phone = MapPhone.connect(second, other, "");
        pga.onLocationChanged(fix(31.0, 121.0));
        assertEquals(31.0, phone.frameWith(me.get("id").getAsLong()).get("lat").getAsDouble(), 1e-9);
        phone.close();
    }


    // rules: each kind of message has its own row layout, on the side of its sender (not of the reader)
    @Test
    public void eachKindRendersItsOwnRowOnItsSendersSide() throws Exception {
        say(other, group, "收到");
        send(other, group, "image", "p.jpg");
        send(other, group, "video", "m.mp4");
        send(other, group, "voice", "v.aac");
        // Creates a recharge order for other and marks it paid on the server before other sends
        // the red packet.
        String tradeNo = call("recharge/create", other, "money", "10").getAsJsonObject().get("tradeNo").getAsString();
        assertTrue(serverRule.server.markOrderPaid(tradeNo));
        json("redPacket/send", other, "{\"chatId\":\"" + chatId(group) + "\",\"amount\":500,\"num\":\"2\",\"remark\":\"辛苦了\"}");
        // Me renames the group, which adds a system message. The seven rows are 0 text, 1 image, 2
        // video, 3 voice, 4 red packet, 5 the rename notice, 6 my 好的.
        call("team/updateTeamName", me, "teamId", group.get("id").getAsString(), "teamName", "一号楼主体");
        say(me, group, "好的");

        ListView list = chat(openGroup("一号楼"));
        assertEquals(7, list.getAdapter().getCount());
        int[] others = {R.id.chat_text_other_item_content_txt, R.id.chat_image_other_item_1_img, R.id.chat_video_other_item_img,
                R.id.chat_voice_other_item_icon_img, R.id.chat_red_packet_other_item_icon_img};
        for (int i = 0; i < others.length; i++) assertNotNull("row " + i, row(list, i).findViewById(others[i]));
        assertEquals("辛苦了", ((TextView) row(list, 4).findViewById(R.id.red_packet_txt)).getText().toString());
        assertEquals("可领取", ((TextView) row(list, 4).findViewById(R.id.red_packet_status_txt)).getText().toString());
        assertEquals("系统消息", ((TextView) row(list, 5).findViewById(R.id.chat_text_self_item_nickname_txt)).getText().toString());
        assertEquals("项目组名称已改为“一号楼主体”", text(list, 5));
        assertNotNull(row(list, 6).findViewById(R.id.chat_text_self_item_content_txt));

        // Destroys the open screens before logging in as other. opened is cleared so tearDown does
        // not destroy them a second time.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
        loginAs(other);
        // The group is opened by its new name. Seen by other, rows 0–4 are on the self side, while
        // rows 5 and 6 are on the other side, and row 6 is named 老王.
        list = chat(openGroup("一号楼主体"));
        int[] mine = {R.id.chat_text_self_item_content_txt, R.id.chat_image_self_item_1_img, R.id.chat_video_self_item_img,
                R.id.chat_voice_self_item_icon_img, R.id.chat_red_packet_self_item_icon_img};
        for (int i = 0; i < mine.length; i++) assertNotNull("row " + i, row(list, i).findViewById(mine[i]));
        assertEquals("系统消息", ((TextView) row(list, 5).findViewById(R.id.chat_text_other_item_nickname_txt)).getText().toString());
        assertEquals("老王", ((TextView) row(list, 6).findViewById(R.id.chat_text_other_item_nickname_txt)).getText().toString());
    }

    // rule: my position goes out again only after I moved more than 10 m
    @Test
    public void mapPositionIsSentAgainOnlyPastTenMetres() throws Exception {
        ProjectGroupActivity pga = openGroup("一号楼");
        waitFor("map socket", () -> pga.webSocketClient.isOpen());
        MapPhone phone = MapPhone.connect(group, other, "");
        long mine = me.get("id").getAsLong();
        pga.onLocationChanged(fix(30.0, 120.0));
        assertEquals(30.0, phone.frameWith(mine).get("lat").getAsDouble(), 1e-9);
        // A degree of latitude is about 111 km, so 0.00008° is about 8.9 m, under 10 m, and no
        // frame with my uid may arrive within 3 s. 0.00012° is about 13.3 m measured from the last
        // sent 30.0, not from 30.00008, so that fix goes out.
        pga.onLocationChanged(fix(30.00008, 120.0));      // about 9 m
        assertNull(phone.frameWith(mine, 3000));
        pga.onLocationChanged(fix(30.00012, 120.0));      // about 13 m from the last sent
        assertEquals(30.00012, phone.frameWith(mine).get("lat").getAsDouble(), 1e-9);
        phone.close();
        // After other's phone closes, only me remains in mapUserList.
        waitFor("member gone", () -> pga.mapUserList != null && pga.mapUserList.size() == 1);
    }

    // rule: a fix while the map socket is down is kept and goes out once it is open again
    @Test
    public void fixWhileTheMapSocketIsDownGoesOutWhenItReopens() throws Exception {
        ProjectGroupActivity pga = openGroup("一号楼");
        waitFor("map socket", () -> pga.webSocketClient.isOpen());
        // The fix arrives while the socket is closed. After reconnectBlocking, that kept fix must
        // reach other's phone without any new location.
        pga.webSocketClient.closeBlocking();
        pga.onLocationChanged(fix(30.0, 120.0));
        MapPhone phone = MapPhone.connect(group, other, "");
        assertTrue(pga.webSocketClient.reconnectBlocking());
        assertEquals(30.0, phone.frameWith(me.get("id").getAsLong()).get("lat").getAsDouble(), 1e-9);
        phone.close();
    }

    // ---- helpers ----

    /** A registered member as the server's JSON of it (id, token). */
    private JsonObject register(String phone, String nickname) {
        // Converts TestUsers.register's result to JSON through Gson, so its id and token are read
        // like every other JSON object here.
        return JsonParser.parseString(GsonUtil.objToJson(TestUsers.register(serverRule.server, phone, nickname, null))).getAsJsonObject();
    }

    /** Creates a group and invites the other members into it; returns the group. */
    private static JsonObject group(JsonObject creator, String name, JsonObject... members) throws IOException {
        // team/insert returns the group. The creator then sends one apply/insert per member, with
        // type 1 and the group id as target.
        JsonObject g = json("team/insert", creator, "{\"teamName\":\"" + name + "\"}").getAsJsonObject();
        for (JsonObject m : members) {
            json("apply/insert", creator, "{\"uid\":" + m.get("id") + ",\"type\":1,\"target\":\"" + g.get("id") + "\"}");
        }
        return g;
    }

    /**
     * The chat id sits under teamFunction; it is used in API calls and in the map websocket path.
     */
    private static String chatId(JsonObject group) {
        return group.getAsJsonObject("teamFunction").get("chatId").getAsString();
    }

    private static JsonObject say(JsonObject user, JsonObject group, String text) {
        // Posts a text message as the given member through chat/insertTxt and returns the server's
        // data.
        return call("chat/insertTxt", user, "chatId", chatId(group), "teamId", group.get("id").getAsString(), "content", text).getAsJsonObject();
    }

    /** Sends one file as a chat message of the given type (image, video, voice). */
    private static JsonObject send(JsonObject user, JsonObject group, String type, String fileName) throws IOException {
        // Builds the multipart body by hand: one part per form field (voiceLength is always 3),
        // then the file part whose content is three bytes under the given file name, then the
        // boundary followed by -- to close the body.
        String b = "----chatmembers";
        StringBuilder head = new StringBuilder();
        String[][] fields = {{"chatId", chatId(group)}, {"teamId", group.get("id").getAsString()}, {"type", type}, {"voiceLength", "3"}};
        for (String[] f : fields) {
            head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n")
                    .append(f[1]).append("\r\n");
        }
        head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(new byte[]{1, 2, 3});
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return post("chat/insertFile", user, "multipart/form-data; boundary=" + b, body.toByteArray()).getAsJsonObject();
    }

    /**
     * Form POST through TestUsers.call with the member's token; the reply is parsed as JSON. json
     * below does the same with a JSON body.
     */
    private static JsonElement call(String path, JsonObject user, String... form) {
        return JsonParser.parseString(TestUsers.call(API + path, user.get("token").getAsString(), TestUsers.form(form)));
    }

    private static JsonElement json(String path, JsonObject user, String json) {
        return JsonParser.parseString(TestUsers.callJson(API + path, user.get("token").getAsString(), json));
    }

    /**
     * Raw POST used for the multipart upload. It sets the token header when a user is given, reads
     * the whole reply and unwraps its envelope: success false becomes an IOException carrying msg,
     * otherwise data is returned.
     */
    private static JsonElement post(String path, JsonObject user, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (user != null) c.setRequestProperty("token", user.get("token").getAsString());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
        }
        JsonObject env = JsonParser.parseString(text.toString("UTF-8")).getAsJsonObject();
        if (!env.get("success").getAsBoolean()) throw new IOException(path + ": " + env.get("msg"));
        return env.get("data");
    }

    /**
     * Page 0 of size 20, in the server's order, newest first as the tests above rely on.
     */
    private JsonObject history(JsonObject user, JsonObject g) throws Exception {
        return call("chat/pageVoByChatId", user, "chatId", chatId(g), "page", "0", "size", "20").getAsJsonObject();
    }

    /** Long-presses a row and picks an entry of the menu that comes up. */
    private static void chooseFromLongPress(ListView list, int position, int entry) {
        // Calls the list's long-click listener directly with a freshly built row view. It then
        // picks a menu entry by index from the latest dialog, which must be an AlertDialog; the
        // idle lets the chosen action run.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, entry, entry);
        idle(50);
    }

    /**
     * Writes an 8×8 all-black JPEG into the cache dir, replacing any file of the same name, and
     * returns its absolute path.
     */
    private String file(String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    /**
     * Error code 0 is AMap's code for a successful fix.
     */
    private static AMapLocation fix(double lat, double lng) {
        AMapLocation l = new AMapLocation("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setErrorCode(0);
        return l;
    }

    /** Another member's phone on the group's member map: sends its position, keeps what comes back. */
    static class MapPhone extends WebSocketClient {
        /**
         * Filled by onMessage on the websocket thread and drained by frameWith on the test thread,
         * so it needs to be a blocking, thread-safe queue.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

        MapPhone(URI uri) {
            super(uri);
        }

        static MapPhone connect(JsonObject g, JsonObject user, String headImg) throws Exception {
            // The host comes from the gpp.ws.address system property; the path ends with the
            // group's chat id, giving one map per group.
            MapPhone p = new MapPhone(URI.create("wss://" + System.getProperty("gpp.ws.address") + "/client/mapServer/" + chatId(g)));
            assertTrue(p.connectBlocking(5, TimeUnit.SECONDS));
            // Announces this phone's own position. Waiting for the echo of its own uid shows the
            // socket has joined the group's map before a test sends any fix.
            p.send("{\"chatId\":\"" + chatId(g) + "\",\"senderUid\":" + user.get("id") + ",\"fileUrl\":\"" + headImg
                    + "\",\"senderInfo\":{\"uid\":" + user.get("id") + ",\"nickname\":\"小李\",\"headImg\":\"" + headImg
                    + "\"},\"lat\":30.001,\"lng\":120.001}");
            assertNotNull("own position not echoed", p.frameWith(user.get("id").getAsLong()));
            return p;
        }

        /** The next frame that holds the given member, within 20 s (null if none). */
        JsonObject frameWith(long uid) throws InterruptedException {
            return frameWith(uid, 20000);
        }

        /**
         * Polls until the deadline, never with a wait below 1 ms, and returns null once the
         * deadline passes. Frames for other members are taken off the queue and dropped. Wrapping
         * a frame in brackets parses either one object or several comma-separated objects as a
         * single array.
         */
        JsonObject frameWith(long uid, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            for (String f; (f = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                for (JsonElement e : JsonParser.parseString("[" + f + "]").getAsJsonArray()) {
                    if (e.getAsJsonObject().get("senderUid").getAsLong() == uid) return e.getAsJsonObject();
                }
            }
            return null;
        }

        /**
         * Open, close and error need no handling here; tests read the state through isOpen and the
         * frames.
         */
        @Override
        public void onOpen(ServerHandshake h) {
        }

        @Override
        public void onMessage(String message) {
            frames.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** Picks another of my groups from the title bar's group switcher. */
    private static void switchTo(ProjectGroupActivity pga, String name) {
        // The switcher popup must list exactly my two groups; the item whose title matches the
        // name gets its image clicked.
        pga.findViewById(R.id.project_group_change_imgBtn).performClick();
        GridLayout groups = pga.popupWindow.getContentView().findViewById(R.id.project_layout);
        assertEquals(2, groups.getChildCount());
        for (int i = 0; i < groups.getChildCount(); i++) {
            View item = groups.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.item_title)).getText().toString())) {
                item.findViewById(R.id.item_img).performClick();
            }
        }
    }

    private void loginAs(JsonObject user) throws Exception {
        // Fetches the member's detail from the server and logs the app in with it as a User.
        JsonObject detail = call("user/detail", user).getAsJsonObject();
        app.login(GsonUtil.parserJsonToBean(detail.toString(), User.class));
    }

    /** Opens the group from its row in the group list, as the user does, and waits for its chat. */
    private ProjectGroupActivity openGroup(String name) {
        // Builds each list row through the adapter and matches by contains, so the first row whose
        // name includes the text wins. The intent that row's click starts then opens the group
        // activity.
        ProjectGroupListActivity groups = start(ProjectGroupListActivity.class, null);
        ListView rows = groups.findViewById(R.id.project_group_list_listView);
        waitFor("group list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.project_group_item_name_img)).getText().toString().contains(name)) {
                row.findViewById(R.id.layout).performClick();
                break;
            }
        }
        Intent intent = shadowOf(groups).getNextStartedActivity();
        assertNotNull("no group opened", intent);
        ProjectGroupActivity pga = start(ProjectGroupActivity.class, intent);
        waitForChat(pga);
        return pga;
    }

    /** Waits until the visible chat has loaded its history and its websocket is open. */
    private void waitForChat(ProjectGroupActivity pga) {
        // History counts as loaded once the visible chat fragment's ListView has an adapter. The
        // fragment's private webSocketClient is then read by reflection until it is open.
        waitFor("chat history", () -> chat(pga).getAdapter() != null);
        GroupMsgFragment f = chatFragment(pga);
        waitFor("chat websocket", () -> {
            org.java_websocket.client.WebSocketClient ws = field(f, "webSocketClient");
            return ws != null && ws.isOpen();
        });
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; the short idle lets work it
        // posted run.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(0, c);
        idle(50);
        return c.get();
    }

    static GroupMsgFragment chatFragment(ProjectGroupActivity pga) {
        // Keeps the last GroupMsgFragment that is not hidden, the chat on screen, or returns null
        // when there is none.
        GroupMsgFragment shown = null;
        for (Fragment f : pga.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupMsgFragment && !f.isHidden()) shown = (GroupMsgFragment) f;
        }
        return shown;
    }

    static ListView chat(ProjectGroupActivity pga) {
        return chatFragment(pga).getView().findViewById(R.id.group_msg_listView);
    }

    static View row(ListView list, int i) {
        // Builds a new view from the adapter's current data without a recycled view, so each check
        // sees fresh bindings.
        return list.getAdapter().getView(i, null, list);
    }

    /** The text of a text-message row, on either side. */
    static String text(ListView list, int i) {
        View row = row(list, i);
        // Tries the self layout's content view first, then the other side's.
        TextView t = row.findViewById(R.id.chat_text_self_item_content_txt);
        if (t == null) t = row.findViewById(R.id.chat_text_other_item_content_txt);
        return t.getText().toString();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, including delayed
        // posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the server, the sockets and the main looper work until the condition holds. */
    static void waitFor(String what, BooleanSupplier done) {
        // Each round first checks, then sleeps 20 ms of real time so the server and socket threads
        // can work, then idles 20 ms of looper time so their posted results run on the main
        // thread. After 30 s it checks once more before failing.
        long end = System.currentTimeMillis() + 30000; // a busy machine answers slowly
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(20);
        }
        if (!done.getAsBoolean()) fail("timed out waiting for " + what);
    }
}
