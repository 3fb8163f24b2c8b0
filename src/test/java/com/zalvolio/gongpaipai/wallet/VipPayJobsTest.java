/*
 * Drives the profile's VIP, storage-package, wallet, recharge and invitation screens under
 * Robolectric against the server held by ServerRule, checking what the screens show and what the
 * server reports afterwards. Each test starts from the user logged in by setUp and seeds server
 * state through TestUsers helpers or direct calls. It then walks the UI: fromProfile clicks from
 * the profile to a screen, tapBuy and payBy choose a package and a pay type, and payFromWallet or
 * alipayAnswers complete or fail the payment. Views, toasts and the wallet and user-detail
 * endpoints read through callJson give the results. Background work is awaited by waitFor polling
 * and by idling the main looper.
 */
package com.zalvolio.gongpaipai.wallet;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.TestUsers;
import com.zalvolio.gongpaipai.activity.user.ActVipActivity;
import com.zalvolio.gongpaipai.activity.user.BuyDataPackageActivity;
import com.zalvolio.gongpaipai.activity.user.BuyVipActivity;
import com.zalvolio.gongpaipai.activity.user.InviteFriendActivity;
import com.zalvolio.gongpaipai.activity.user.InviteRankingActivity;
import com.zalvolio.gongpaipai.activity.user.InviteRecordActivity;
import com.zalvolio.gongpaipai.activity.user.RechargeActivity;
import com.zalvolio.gongpaipai.activity.user.UserInfoActivity;
import com.zalvolio.gongpaipai.activity.user.WalletInfoActivity;
import com.zalvolio.gongpaipai.activity.user.WinRecordActivity;
import com.zalvolio.gongpaipai.model.WalletInfo;
import com.zalvolio.gongpaipai.model.user.InviteRecordItem;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.model.user.WinRecordData;
import com.zalvolio.gongpaipai.model.user.WinRecordItem;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.zalvolio.gongpaipai.TestUsers.app;
import static com.zalvolio.gongpaipai.TestUsers.call;
import static com.zalvolio.gongpaipai.TestUsers.callJson;
import static com.zalvolio.gongpaipai.TestUsers.form;
import static com.zalvolio.gongpaipai.TestUsers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VIP, storage packages, wallet, recharge and invitations from the profile (E1-E9), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class VipPayJobsTest {

    /**
     * The logged-in account; the server's SMS codes and orders are looked up by this number, so
     * every other registration here uses a different one.
     */
    private static final String PHONE = "13700000001";
    /**
     * Endpoint paths are appended to this base for direct calls that bypass the screens to seed or
     * read server state.
     */
    private static final String API = "http://api.example/client/";

    /**
     * Every helper and assertion below reaches the server through serverRule.server.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Its token signs every direct API call, and its self code is what invitees register with.
     */
    private User user;
    /**
     * Null until openProfile runs; fromProfile reuses it, so one test's later screens all start
     * from the same profile instance.
     */
    private UserInfoActivity profile;

    @Before
    public void setUp() throws Exception {
        // Each test begins from this logged-in account.
        user = TestUsers.loggedIn(serverRule.server, PHONE, "赵六");
    }

    /**
     * The invite code text filling in shows the profile's load from the server has finished, so
     * later taps act on loaded data.
     */
    private void openProfile() throws Exception {
        profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView code = profile.findViewById(R.id.user_info_invite_code_txt);
        waitFor(() -> code.getText().length() > 0);
    }

    /** Taps a control of the profile and starts the screen it asks for. */
    private <T extends Activity> T fromProfile(int control, Class<T> screen) throws Exception {
        // Builds the profile only once per test and reuses it after that.
        if (profile == null) openProfile();
        return start(profile, control, screen);
    }

    /**
     * Asserts the click launched exactly the expected screen, then builds that screen from the
     * launching intent so its extras arrive. getNextStartedActivity takes the intent off
     * Robolectric's queue, and a click that started nothing leaves next null, which fails here.
     */
    private static <T extends Activity> T start(Activity from, int control, Class<T> screen) {
        from.findViewById(control).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Waits for the packages to load, then clicks the buy image on a view the adapter builds for
     * that position, which reaches whatever listener the adapter attaches there.
     */
    private static void tapBuy(GridView grid, int position, int buyImage) throws Exception {
        waitFor(() -> grid.getAdapter() != null);
        grid.getAdapter().getView(position, null, grid).findViewById(buyImage).performClick();
    }

    /** Picks a pay type in the dialog the screen shows after the order is made. */
    private static void payBy(int which) throws Exception {
        // The meaning of the index follows each screen's item order; the tests use 0 for the
        // wallet. Because the latest alert dialog is kept after it closes, tests that pick twice
        // reset ShadowAlertDialog in between.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /** The Alipay SDK's answer, handed to the screen where it receives it. */
    private static void alipayAnswers(Activity screen, String resultStatus) throws Exception {
        // Reads the screen's private handler by reflection, so the field name here must stay in
        // step with the screen.
        Field f = screen.getClass().getDeclaredField("mHandler");
        f.setAccessible(true);
        android.os.Handler handler = (android.os.Handler) f.get(screen);
        // Only resultStatus varies between calls; the tests pass codes that the screens answer
        // with the pay-failed toast.
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "");
        handler.sendMessage(Message.obtain(handler, 1, result));
        // Runs the queued message now, so the screen's toast is already there when this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads the balance straight from the server, independently of what any screen shows.
     */
    private WalletInfo wallet() throws Exception {
        return GsonUtil.parserJsonToBean(callJson(API + "userWallet/walletInfo", user.getToken(), ""), WalletInfo.class);
    }

    /**
     * The server's view of the user, compared with the app's cached copy from app().getUser_2().
     */
    private User serverUser() throws Exception {
        return GsonUtil.parserJsonToBean(callJson(API + "user/detail", user.getToken(), ""), User.class);
    }

    /** Pays an order from the wallet sheet: asks for the SMS code, types it and pays. */
    private Dialog payFromWallet() throws Exception {
        // Checking for the pay view tells the wallet sheet apart from the pay-type alert dialog
        // that came before it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pay) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        String smsBefore = serverRule.server.smsCode(PHONE);   // the registration's code
        sheet.findViewById(R.id.pay_get_message_code_txt).performClick();
        // Waiting for a code that differs from the earlier one makes sure the typed code is the
        // one this request sent.
        waitFor(() -> serverRule.server.smsCode(PHONE) != null && !serverRule.server.smsCode(PHONE).equals(smsBefore));
        ((EditText) sheet.findViewById(R.id.pay_message_code_edt)).setText(serverRule.server.smsCode(PHONE));
        // Returns the sheet so the caller can read its amount fields; the payment's outcome
        // arrives later, as a toast.
        sheet.findViewById(R.id.pay).performClick();
        return sheet;
    }

    /**
     * The wallet and a red packet split the price. Worked: 30 recharged, 10 from the packet, a 25
     * monthly package, so the wallet pays 15 and keeps 15, and the packet drops to 0.
     */
    @Test
    public void e1BuyVipFromWalletWithRedPacket() throws Exception {
        TestUsers.recharge(serverRule.server, user, "30");
        User sender = TestUsers.register(serverRule.server, "13700000009", "孙七", null);
        TestUsers.recharge(serverRule.server, sender, "10");
        callJson(API + "redPacket/sendToMap", sender.getToken(), "{\"amount\":1000,\"num\":1,\"remark\":\"\",\"lng\":1,\"lat\":1}");
        // The greedy leading .* captures the last "id" in the response; with one packet on the map
        // that is the one just sent. If nothing matches, replaceAll returns the whole response
        // unchanged.
        String id = callJson(API + "redPacket/getAllCanRush", user.getToken(), "").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        call(API + "redPacket/rush", user.getToken(), form("redId", id));   // 10 yuan of red packet
        BuyVipActivity buy = fromProfile(R.id.user_info_my_vip_ll, BuyVipActivity.class);
        tapBuy(buy.findViewById(R.id.buy_vip_package_gridView), 1, R.id.vip_package_item_buy_img);   // monthly, 25 yuan
        payBy(0);
        // The sheet's figures come from walletInfo, so this waits until the screen has loaded it.
        Field wallet = BuyVipActivity.class.getDeclaredField("walletInfo");
        wallet.setAccessible(true);
        waitFor(() -> wallet.get(buy) != null);
        Dialog sheet = payFromWallet();
        assertEquals("¥ 15.0", ((TextView) sheet.findViewById(R.id.wallet_txt)).getText().toString());    // red packet covers 10 of 25
        assertEquals("¥ 10.0", ((TextView) sheet.findViewById(R.id.redpacket_txt)).getText().toString());
        // The literal must match the screen's success toast exactly.
        waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        User now = serverUser();
        TextView vipTime = buy.findViewById(R.id.buy_vip_vip_time_txt);
        // Waits until the screen shows the server's new expiry, proving it refreshed after paying.
        waitFor(() -> now.getVipExpiredDtm().equals(vipTime.getText().toString()));
        // The app's cached user must change as well, not only the server's record.
        assertEquals(2, app().getUser_2().getVipStatus());
        // 30 recharged minus the 15 paid from the wallet leaves 15; the 10 of red packet is used
        // up.
        assertEquals(15.0, wallet().getBalance(), 1e-9);
        assertEquals(0.0, wallet().getRedPacket(), 1e-9);
    }

    @Test
    public void e2BuyDataPackageLeavesItUnpaidWithoutThePayApps() throws Exception {
        BuyDataPackageActivity buy = fromProfile(R.id.user_info_my_data_ll, BuyDataPackageActivity.class);
        tapBuy(buy.findViewById(R.id.buy_data_package_gridView), 0, R.id.data_package_item_buy_img);
        payBy(1);                                               // Alipay
        // Waits until the order exists, so the answer comes after it, as it would from the SDK.
        waitFor(() -> serverRule.server.orders(PHONE).size() == 1);
        alipayAnswers(buy, "6001");                             // no Alipay app: not paid
        assertEquals(buy.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(buy.isFinishing());
        // The cached size and the server's size still agree, and the unpaid order added no
        // storage.
        assertEquals(serverUser().getTotalFoldSize(), app().getUser_2().getTotalFoldSize());
        assertEquals(1024, serverUser().getTotalFoldSize());
    }

    @Test
    public void e3WalletShowsBalanceAndRedPacket() throws Exception {
        TestUsers.recharge(serverRule.server, user, "12.34");
        WalletInfoActivity w = fromProfile(R.id.walletinfo_ll, WalletInfoActivity.class);
        TextView balance = w.findViewById(R.id.wallet_info);
        waitFor(() -> balance.getText().toString().equals("¥ 12.34"));
        assertEquals("¥ 0.00", ((TextView) w.findViewById(R.id.redpacket_info)).getText().toString());
    }

    @Test
    public void e4RechargeThroughWeChatIsCreditedOnlyWhenPaid() throws Exception {
        WalletInfoActivity w = fromProfile(R.id.walletinfo_ll, WalletInfoActivity.class);
        RechargeActivity r = start(w, R.id.create, RechargeActivity.class);
        for (int key : new int[]{R.id.value_0, R.id.value_1, R.id.imgDelete,      // "01" stays "0", then deleted
                R.id.value_1, R.id.value_0, R.id.other, R.id.value_5, R.id.value_0, R.id.value_9}) {   // third decimal dropped
            r.findViewById(key).performClick();
        }
        assertEquals("10.50", ((EditText) r.findViewById(R.id.textAmount)).getText().toString());
        r.findViewById(R.id.create).performClick();                       // WeChat Pay, the default
        waitFor(() -> serverRule.server.orders(PHONE).size() == 1);
        // The pause and idle let any late result of the pay attempt land before the balance is
        // checked, so a balance of 0 shows nothing was credited.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0.0, wallet().getBalance(), 0);                       // WeChat never answered

        serverRule.server.markOrderPaid(serverRule.server.orders(PHONE).get(0));   // the provider's notice
        // A freshly started wallet screen fetches the balance again, now that the order counts as
        // paid.
        WalletInfoActivity again = fromProfile(R.id.walletinfo_ll, WalletInfoActivity.class);
        TextView balance = again.findViewById(R.id.wallet_info);
        waitFor(() -> balance.getText().toString().equals("¥ 10.50"));
    }

    @Test
    public void e5ShareInviteCard() throws Exception {
        // The share card is written to storage, so the test grants these permissions first.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        InviteFriendActivity invite = fromProfile(R.id.user_info_invite_code_ll, InviteFriendActivity.class);
        assertEquals(user.getSelfCode(), ((TextView) invite.findViewById(R.id.invite_friend_invite_code_txt)).getText().toString());
        invite.findViewById(R.id.invite_friend_share_wx_ll).performClick();
        // Asserted right after the click, so the card file has to exist by the time performClick
        // returns; decoding it checks it is a real image.
        File card = new File(invite.getSharePath());
        assertTrue(card.isFile());
        assertNotNull(BitmapFactory.decodeFile(card.getPath()));
    }

    @Test
    public void e6InviteRecordAndStats() throws Exception {
        // The user invites three people, two of them 40 days before the third, while another user
        // invites two, so totals and month counts can be told apart.
        TestUsers.register(serverRule.server, "13700000002", "甲", user.getSelfCode());
        TestUsers.register(serverRule.server, "13700000003", "乙", user.getSelfCode());
        serverRule.server.passTime(40L * 86400000);                       // those were before this month
        TestUsers.register(serverRule.server, "13700000004", "丙", user.getSelfCode());
        User other = TestUsers.register(serverRule.server, "13700000005", "丁", null);
        for (int i = 0; i < 2; i++) TestUsers.register(serverRule.server, "1370000001" + i, "戊" + i, other.getSelfCode());

        InviteRecordActivity record = fromProfile(R.id.user_info_invite_record_ll, InviteRecordActivity.class);
        ListView list = record.findViewById(R.id.invite_record_listView);
        // Waiting on the third figure too makes sure the statistics have loaded, not only the
        // list.
        waitFor(() -> list.getAdapter() != null && "2".equals(text(record, R.id.invite_record_statistical_3_txt)));
        assertEquals("1", text(record, R.id.invite_record_statistical_1_txt));   // this month
        assertEquals("3", text(record, R.id.invite_record_statistical_2_txt));   // in all
        assertEquals("1", text(record, R.id.invite_record_statistical_4_txt));   // first of all time
        // Only the user's own three invitees are listed, never the other user's two.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void e7InviteRankingAndE8WinRecords() throws Exception {
        // The other user gets two invitees and the logged-in user one, so the other user must rank
        // first.
        User top = TestUsers.register(serverRule.server, "13700000005", "丁", null);
        for (int i = 0; i < 2; i++) TestUsers.register(serverRule.server, "1370000001" + i, "戊" + i, top.getSelfCode());
        TestUsers.register(serverRule.server, "13700000002", "甲", user.getSelfCode());

        InviteRankingActivity ranking = fromProfile(R.id.user_info_invite_ranking_ll, InviteRankingActivity.class);
        ListView list = ranking.findViewById(R.id.invite_ranking_listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // texts collects every label in the row, so the nickname check doesn't depend on the row's
        // layout.
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(texts(first).contains("丁"));

        // E8: last month's winners, from the ranking's award link
        serverRule.server.passTime(40L * 86400000);
        WinRecordActivity win = start(ranking, R.id.invite_ranking_award_record_txt, WinRecordActivity.class);
        ListView months = win.findViewById(R.id.win_record_listView);
        waitFor(() -> months.getAdapter() != null);
        assertEquals(1, months.getAdapter().getCount());
        List<WinRecordItem> winners = ((WinRecordData) months.getAdapter().getItem(0)).getWinRecordList();
        // The winners come in ranking order: two invitations first, one second, the second being
        // the logged-in user's nickname from setUp.
        assertEquals("丁", winners.get(0).getNickname());
        assertEquals("赵六", winners.get(1).getNickname());
    }

    @Test
    public void e9InviteForFreeVipProgress() throws Exception {
        TestUsers.register(serverRule.server, "13700000002", "甲", user.getSelfCode());
        openProfile();
        View entry = profile.findViewById(R.id.user_info_act_vip_img);
        Field actVip = UserInfoActivity.class.getDeclaredField("actVip");
        actVip.setAccessible(true);
        // Waits until the profile has loaded actVip before tapping its entry.
        waitFor(() -> actVip.get(profile) != null);
        ActVipActivity act = start(profile, R.id.user_info_act_vip_img, ActVipActivity.class);
        assertEquals(View.VISIBLE, entry.getVisibility());
        TextView time = act.findViewById(R.id.act_vip_time_txt);
        assertTrue(time.getText().toString(), time.getText().toString().startsWith(act.getString(R.string.act_time) + ": "));
        TextView desc = act.findViewById(R.id.act_vip_desc_1_txt);
        String expect = String.format(act.getString(R.string.act_vip_desc_2_txt), 2, 1);   // one invited, two to go
        // The description is filled in after a load, so it is waited for, not read at once.
        waitFor(() -> expect.equals(desc.getText().toString()));
    }

    @Test
    public void walletPayNeedsBalanceAndUnpaidOrdersChangeNothing() throws Exception {
        BuyVipActivity buy = fromProfile(R.id.user_info_my_vip_ll, BuyVipActivity.class);
        GridView grid = buy.findViewById(R.id.buy_vip_package_gridView);

        // nothing recharged: the wallet can't pay
        tapBuy(grid, 1, R.id.vip_package_item_buy_img);
        payBy(0);
        payFromWallet();
        // The literal must match the screen's insufficient-balance toast.
        waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));

        // WeChat Pay: the order is handed to the SDK, which finds no app; Alipay answers unpaid
        ShadowAlertDialog.reset();
        tapBuy(grid, 0, R.id.vip_package_item_buy_img);
        payBy(1);
        waitFor(() -> serverRule.server.orders(PHONE).size() == 2);
        ShadowAlertDialog.reset();
        tapBuy(grid, 0, R.id.vip_package_item_buy_img);
        payBy(2);
        waitFor(() -> serverRule.server.orders(PHONE).size() == 3);
        alipayAnswers(buy, "4000");
        assertEquals(buy.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        // Neither the server nor the cached user became VIP after the refused and unpaid orders.
        assertEquals(0, serverUser().getVipStatus());
        assertFalse(app().getUser_2().isVip());
    }

    @Test
    public void invitePagesLoadOncePerScroll() throws Exception {
        for (int i = 0; i < 41; i++) TestUsers.register(serverRule.server, String.valueOf(13600000000L + i), "工友" + i, user.getSelfCode());
        InviteRecordActivity record = fromProfile(R.id.user_info_invite_record_ll, InviteRecordActivity.class);
        ListView list = record.findViewById(R.id.invite_record_listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(21, list.getCount());                                // 20 rows + "load more"
        // Selects the load-more row so the list's last visible position is at its end when the
        // scroll states arrive.
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Takes the listener the screen installed on the list and feeds it the touch, fling and
        // idle states of one gesture.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) f.get(list);
        for (int state : new int[]{AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
                AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE}) {
            scroll.onScrollStateChanged(list, state);                      // one gesture
        }
        waitFor(() -> list.getCount() == 41);                                // the next 20 rows only
        // Gives a duplicate load time to land; the count must still be 41.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(41, list.getCount());
        // Position 20 is the first row of page two, the 21st invitee in registration order.
        assertEquals("工友20", ((InviteRecordItem) list.getAdapter().getItem(20)).getBeInviteUserName());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, joins every TextView's text with a trailing '|'; other leaves add nothing.
     * Worked: a row holding labels "A" and "2" gives "A|2|".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) b.append(texts(g.getChildAt(i))).append('|');
        }
        return b.toString();
    }
}
