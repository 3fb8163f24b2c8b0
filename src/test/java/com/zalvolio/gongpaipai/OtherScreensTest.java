/*
 * Drives the message centre, notices, feedback, scanning, monthly report, contact,
 * official-account and site-circle screens, plus the H5 map bridge, under Robolectric against the
 * stub server that ServerRule starts fresh for each test. Each test first builds server-side state
 * through TestUsers calls and the team and applyToJoin helpers. It then opens screens either
 * directly or by clicking the control that launches them. TestUsers.waitFor idles the main looper
 * until the HttpClient replies have reached the views. List rows are read through row, which lays
 * out the ListView so its adapter binds children. After a UI action, the server is often queried
 * again to confirm that the screen's request really changed its data.
 */
package com.zalvolio.gongpaipai;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zalvolio.gongpaipai.activity.AttentionGzhActivity;
import com.zalvolio.gongpaipai.activity.ContactUsActivity;
import com.zalvolio.gongpaipai.activity.ImagePagerNetActivity;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.WebBowerActivity;
import com.zalvolio.gongpaipai.activity.circle.AddTopicActivity;
import com.zalvolio.gongpaipai.activity.circle.SiteCircleActivity;
import com.zalvolio.gongpaipai.activity.user.FeedbackActivity;
import com.zalvolio.gongpaipai.activity.user.HistoryReportActivity;
import com.zalvolio.gongpaipai.activity.user.MessageNoticeActivity;
import com.zalvolio.gongpaipai.activity.user.MonthReportActivity;
import com.zalvolio.gongpaipai.activity.user.NoticeInfoActivity;
import com.zalvolio.gongpaipai.activity.user.ScanActivity;
import com.zalvolio.gongpaipai.activity.user.UserInfoActivity;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.Message;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message, report and other screens (F1–F10) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Base of the stub server's client API; the team, apply, notice and report endpoints below are
     * appended to it.
     */
    private static final String API = "http://api.example/client/";

    /**
     * Before each test the rule resets HttpClient's singleton and starts a new StubServer; after
     * it, the rule stops the server, so no test sees another test's users or teams.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    private GPPApplication app() {
        return (GPPApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Creates a team owned by the token's holder by posting teamName to team/insert, then parses
     * the reply into a ProjectGroup. Its team code is what applications and scans refer to later.
     * A refusal throws an AssertionError from TestUsers.call.
     */
    private ProjectGroup team(String token, String name) {
        Map<String, String> p = new HashMap<>();
        p.put("teamName", name);
        return GsonUtil.parserJsonToBean(TestUsers.call(API + "team/insert", token, p), ProjectGroup.class);
    }

    /**
     * Sends a join application under the applicant's own token as a JSON body. It carries the
     * applicant's id, type 3 and the group's team code as the target, so the request shows up in
     * the group owner's message centre (F1).
     */
    private void applyToJoin(User who, ProjectGroup group) {
        Map<String, Object> p = new HashMap<>();
        p.put("uid", who.getId());
        p.put("type", 3);
        p.put("target", group.getTeamCode());
        TestUsers.callJson(API + "apply/insert", who.getToken(), p);
    }

    /** Opens a child screen from a control of this screen, as the app does. */
    private static <T extends Activity> T open(Activity from, int controlId, Class<T> cls) {
        // performClick returns true only when a click listener is attached, so a control with no
        // handler fails here rather than further on.
        assertTrue(from.findViewById(controlId).performClick());
        // Robolectric records started activities instead of launching them; this takes the intent
        // the click produced.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The child is built from the recorded intent so that its extras arrive. setup runs it
        // through create, start, resume and visible.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The camera hub, once the user has answered its permission request. */
    private MainActivity cameraHub() {
        return GuideTest.cameraHub(new Intent(app(), MainActivity.class));
    }

    private static View row(ListView list, int position) {
        // Without a measure and layout pass the ListView creates no children and getChildAt
        // returns null; a phone-sized exact spec makes the adapter bind the visible rows. Calling
        // row again after a data change re-lays out the list, so the returned view reflects the
        // rebound state.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Children are indexed from the first visible row. With first visible 0, position 1 maps
        // to child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** F1: join requests are agreed / refused from the message centre; the state is shown; an agreed applicant joins. */
    @Test
    public void joinRequestsAreAgreedOrRefused() {
        // Only the owner is logged in. The two applicants are just registered, so the message
        // centre opened below is the owner's.
        User owner = TestUsers.loggedIn(serverRule.server, "13800000001", "张工");
        ProjectGroup group = team(owner.getToken(), "一号楼项目部");
        User li = TestUsers.register(serverRule.server, "13800000002", "李四", null);
        User wang = TestUsers.register(serverRule.server, "13800000003", "王五", null);
        applyToJoin(li, group);
        applyToJoin(wang, group);

        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        MessageNoticeActivity center = open(info, R.id.user_info_message_notice_ll, MessageNoticeActivity.class);
        final ListView list = center.findViewById(R.id.message_listView);
        // Both applications must have loaded before rows are read; the count of 2 also shows there
        // are no duplicates.
        TestUsers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The server's order of the two messages is not assumed. liRow is the row of the first
        // applicant, and 1 - liRow is the other. If item 0 belongs to the second applicant, liRow
        // is 1 and row 0 gets refused.
        int liRow = ((Message) list.getAdapter().getItem(0)).getExtraInfo().getNickname().equals("李四") ? 0 : 1;
        View liView = row(list, liRow);
        assertEquals(View.VISIBLE, liView.findViewById(R.id.message_item_agree_txt).getVisibility());
        assertTrue(((TextView) liView.findViewById(R.id.message_item_content_txt)).getText().toString().contains("一号楼项目部"));

        liView.findViewById(R.id.message_item_agree_txt).performClick();
        // The test expects the item's state to become 2 after agreeing and 1 after refusing, once
        // the server's reply has updated the adapter.
        TestUsers.waitFor(() -> ((Message) list.getAdapter().getItem(liRow)).getState() == 2);
        row(list, 1 - liRow).findViewById(R.id.message_item_refuse_txt).performClick();
        TestUsers.waitFor(() -> ((Message) list.getAdapter().getItem(1 - liRow)).getState() == 1);

        // state labels: agreed and refused rows show their result instead of the buttons
        TextView liState = row(list, liRow).findViewById(R.id.message_item_state_txt);
        // Once a row has been decided, the agree button is hidden and the state label takes its
        // place.
        assertEquals(View.GONE, row(list, liRow).findViewById(R.id.message_item_agree_txt).getVisibility());
        assertEquals("已同意", liState.getText().toString());
        assertEquals("已拒绝", ((TextView) row(list, 1 - liRow).findViewById(R.id.message_item_state_txt)).getText().toString());
        // the agreed applicant is a member now, the refused one is not
        Map<String, String> p = new HashMap<>();
        // Membership is checked on the server: the teams listed for each user's token either
        // contain the group's code or do not.
        assertTrue(TestUsers.call(API + "team/pageVoByUid", li.getToken(), p).contains(group.getTeamCode()));
        assertFalse(TestUsers.call(API + "team/pageVoByUid", wang.getToken(), p).contains(group.getTeamCode()));
    }

    /** F2: notices show unread until opened; opening one shows it and marks it read (the dot stays off). */
    @Test
    public void noticesAreReadAndStayRead() {
        User me = TestUsers.loggedIn(serverRule.server, "13800000001", "张工");
        // Two notices are published in order; the later one is expected at the top, so the list
        // shows the newest first.
        serverRule.server.publishNotice("春节放假通知", "<p>2月1日起放假</p>", "工拍拍");
        serverRule.server.publishNotice("系统升级", "<p>今晚维护</p>", "工拍拍");

        MessageNoticeActivity center = Robolectric.buildActivity(MessageNoticeActivity.class).setup().get();
        ((ViewPager) center.findViewById(R.id.message_notice_viewPager)).setCurrentItem(1);
        final ListView list = center.findViewById(R.id.notice_listView);
        TestUsers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View first = row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.notice_item_dot_view).getVisibility());
        assertEquals("系统升级", ((TextView) first.findViewById(R.id.notice_item_title_txt)).getText().toString());

        // Position 0 and id 0 fire the list's item-click listener, which starts the notice detail
        // screen.
        list.performItemClick(first, 0, 0);
        Intent next = shadowOf(center).getNextStartedActivity();
        NoticeInfoActivity notice = Robolectric.buildActivity(NoticeInfoActivity.class, next).setup().get();
        assertEquals("系统升级", ((TextView) notice.findViewById(R.id.notice_info_notice_title_txt)).getText().toString());
        assertEquals("工拍拍", ((TextView) notice.findViewById(R.id.notice_info_title_txt)).getText().toString());
        Map<String, String> p = new HashMap<>();
        // The detail screen reports the notice as read on its own. The loop waits until the
        // server's notice page shows a read flag; the index is above 0 because the JSON cannot
        // start with that text.
        TestUsers.waitFor(() -> TestUsers.call(API + "notice/pageVo", me.getToken(), p).indexOf("\"read\":true") > 0);

        // unread handling: a re-bound row keeps the read state; the other notice is still unread
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // The opened notice's row, bound again, has its dot hidden, while the unopened notice
        // keeps its dot.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.notice_item_dot_view).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.notice_item_dot_view).getVisibility());
    }

    /** F3: feedback is sent from the profile; empty feedback is refused on the screen. */
    @Test
    public void feedbackIsSent() {
        TestUsers.loggedIn(serverRule.server, "13800000001", "张工");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        FeedbackActivity feedback = open(info, R.id.user_info_feedback_ll, FeedbackActivity.class);
        // An empty submit is refused on the screen with a toast and sends nothing, so the screen
        // stays open.
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback_content_edt)).setText("  水印时间能否精确到秒？ ");
        // Content with surrounding spaces is accepted. The screen finishes only after the server's
        // reply, which is why the next line waits.
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        TestUsers.waitFor(feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    /** F4: a scanned project code from the camera hub's scan entry applies to join that group. */
    @Test
    public void scanningAGroupCodeAppliesToJoin() {
        // The owner is only registered. The app is logged in as the applicant, so the scan's
        // application goes out under the applicant's token.
        User owner = TestUsers.register(serverRule.server, "13800000001", "张工", null);
        ProjectGroup group = team(owner.getToken(), "一号楼项目部");
        TestUsers.loggedIn(serverRule.server, "13800000002", "李四");

        MainActivity main = cameraHub();
        main.findViewById(R.id.main_more_imgBtn).performClick();
        // The latest dialog is the "more" dialog that the previous click opened; its scan entry
        // starts the scanner for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.scan_lv).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
        ((ZXingView) scan.findViewById(R.id.zxingview)).deliverScanResult(group.getTeamCode());
        // Delivering the team code as the scan result sends the application, and the scanner then
        // finishes.
        TestUsers.waitFor(scan::isFinishing);
        assertEquals("申请已发送", ShadowToast.getTextOfLatestToast());
        // Applications addressed to the owner must name both the applicant and the group.
        String applies = TestUsers.call(API + "apply/pageVoByToUidAndType", owner.getToken(), new HashMap<>());
        assertTrue(applies.contains("李四") && applies.contains("一号楼项目部"));
    }

    /** F5, F6: this month's report reflects the synced shoot records, is shared as a picture, and leads to the history. */
    @Test
    public void monthReportAndHistory() {
        User me = TestUsers.loggedIn(serverRule.server, "13800000001", "张工");
        // The records use the current and the previous month, so the expected counts hold whatever
        // day the test runs.
        String month = new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime());
        String lastMonth = com.zalvolio.gongpaipai.handler.TimeHandler.getLastMonth();
        List<Map<String, String>> records = new ArrayList<>();
        // Three records fall in this month across two days (the 1st twice, the 2nd once) and one
        // falls last month. So this month shows 3 photos over 2 work days, and the totals are 3
        // distinct days and 4 photos.
        for (String dtm : new String[]{month + "-01 08:00:00", month + "-01 15:30:00", month + "-02 09:00:00", lastMonth + "-10 10:00:00"}) {
            Map<String, String> r = new HashMap<>();
            r.put("recordDtm", dtm);
            r.put("projectName", "一号楼");
            r.put("type", "1");
            records.add(r);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("recordList", records);
        // The records are synced through the same endpoint the app uses for shoot records, as one
        // JSON list.
        TestUsers.callJson(API + "userTakeRecord/saveRecord", me.getToken(), body);

        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        MonthReportActivity report = open(info, R.id.user_info_month_report_ll, MonthReportActivity.class);
        TextView takes = report.findViewById(R.id.month_report_take_txt);
        TextView all = report.findViewById(R.id.month_report_all_report_txt);
        // The test waits for both the month's count and the all-time line, so neither assertion
        // below reads a field that is still empty.
        TestUsers.waitFor(() -> "3".contentEquals(takes.getText()) && all.getText().length() > 0);
        assertEquals("2", ((TextView) report.findViewById(R.id.month_report_work_day_txt)).getText().toString());
        assertEquals("累计工作3天，拍摄4张", all.getText().toString());

        report.findViewById(R.id.month_report_share_report_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_wx_imgBtn).performClick();
        // The WeChat share button is expected to render the report to the gpp_report image path; a
        // non-empty file proves the picture was written.
        assertTrue(new File(app().getOtherImgPath("gpp_report")).length() > 0);

        HistoryReportActivity history = open(report, R.id.month_report_history_report_btn, HistoryReportActivity.class);
        assertEquals("累计工作3天，拍摄4张", ((TextView) history.findViewById(R.id.history_report_all_report_txt)).getText().toString());
        ListView list = history.findViewById(R.id.history_report_listView);
        // One row per month with records, so two rows here, with this month on top holding 3
        // photos and last month below holding 1.
        TestUsers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View newest = row(list, 0);
        assertEquals(month + "数据报告", ((TextView) newest.findViewById(R.id.history_report_item_month_txt)).getText().toString());
        assertEquals("3", ((TextView) newest.findViewById(R.id.history_report_item_take_txt)).getText().toString());
        assertEquals("1", ((TextView) row(list, 1).findViewById(R.id.history_report_item_take_txt)).getText().toString());

        // last month's report, from the camera hub's report icon
        MonthReportActivity last = open(cameraHub(), R.id.main_month_report_img, MonthReportActivity.class);
        TextView lastTakes = last.findViewById(R.id.month_report_take_txt);
        // The report opened from the camera hub's icon shows last month: its one record gives 1
        // photo on 1 work day.
        TestUsers.waitFor(() -> "1".contentEquals(lastTakes.getText()));
        assertEquals("1", ((TextView) last.findViewById(R.id.month_report_work_day_txt)).getText().toString());
    }

    /** F7: contact us from the camera hub's "more" dialog; a tap copies the value. */
    @Test
    public void contactValuesAreCopied() {
        MainActivity main = cameraHub();
        main.findViewById(R.id.main_more_imgBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.more_dialog_contact_us_lv).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, next).setup().get();
        // The name-and-version line is expected to start with the letter V.
        assertTrue(((TextView) contact.findViewById(R.id.contact_us_name_version_txt)).getText().toString().startsWith("V"));
        contact.findViewById(R.id.contact_us_qq_group_txt).performClick();
        ClipboardManager clip = (ClipboardManager) contact.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must equal the QQ group string resource exactly.
        assertEquals(contact.getString(R.string.qq_group_value), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    /** F8: the official-account QR screen (manifest entry) saves its picture on a long press. */
    @Test
    public void officialAccountPictureIsSaved() {
        // The screen is reachable from the manifest without extras, so it is built with no intent.
        AttentionGzhActivity gzh = Robolectric.buildActivity(AttentionGzhActivity.class).setup().get();
        assertTrue(gzh.findViewById(R.id.attention_gzh_ll).performLongClick());
        // The picture is expected under the public DCIM Camera folder with this fixed name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/gpp_wx_gzh.jpg");
        assertTrue(saved.length() > 0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    /** F9: the H5 map page (manifest entry) asks to show a file: the net viewer opens under the default group's name. */
    @Test
    public void mapPageShowsAFile() {
        User me = TestUsers.loggedIn(serverRule.server, "13800000001", "张工");
        ProjectGroup group = team(me.getToken(), "一号楼项目部");
        Map<String, String> p = new HashMap<>();
        // The new team is made the user's default on the server. The app is then logged in with
        // the updated user, so the web screen can read the default group's name from it.
        p.put("defaultTeamId", String.valueOf(group.getId()));
        app().login(GsonUtil.parserJsonToBean(TestUsers.call("https://server.example/client/user/update", me.getToken(), p), User.class));

        WebBowerActivity web = Robolectric.buildActivity(WebBowerActivity.class).setup().get();
        BridgeWebView view = web.findViewById(R.id.web_view);
        // The bridge page is the one bundled in the app's assets.
        assertEquals("file:///android_asset/dist/index.html", shadowOf(view).getLastLoadedUrl());
        // the page's call, as the page makes it
        ((BridgeWebView.NativeBridge) shadowOf(view).getJavascriptInterface(BridgeWebView.NATIVE_NAME))
                .send("showFile", "{\"id\":7,\"fileUrl\":\"http://api.example/files/7/a.jpg\"}", "");
        // The bridge handler runs on the main looper, so the looper is idled before the started
        // activity is checked.
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(ImagePagerNetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("一号楼项目部", next.getStringExtra("project_group_name"));
        // the file tapped is the one shown
        assertArrayEquals(new String[]{"http://api.example/files/7/a.jpg"}, next.getStringArrayExtra("net_image_url_list"));
        // One URL at position 0: the viewer opens on exactly the file the page sent.
        assertEquals(0, next.getIntExtra("net_image_position", -1));
    }

    /** F10: the site circle from the profile: three tabs, the add button opens the topic screen. */
    @Test
    public void siteCircleTabsAndAddTopic() {
        TestUsers.loggedIn(serverRule.server, "13800000001", "张工");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        SiteCircleActivity circle = open(info, R.id.user_info_site_circle_ll, SiteCircleActivity.class);
        TabLayout tabs = circle.findViewById(R.id.site_circle_tabLayout);
        // The circle screen has exactly three tabs. Selecting the third tab must move the pager to
        // page 2.
        assertEquals(3, tabs.getTabCount());
        ViewPager pager = circle.findViewById(R.id.site_circle_viewPager);
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        TextView my = tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_title_txt);
        TextView site = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_title_txt);
        // Only the title colour separates the selected tab from the others, so the two colours
        // must differ.
        assertTrue(my.getCurrentTextColor() != site.getCurrentTextColor());

        circle.findViewById(R.id.site_circle_add_imgBtn).performClick();
        // The topic screen is started for a result; its back button finishes it.
        Intent next = shadowOf(circle).getNextStartedActivityForResult().intent;
        assertEquals(AddTopicActivity.class.getName(), next.getComponent().getClassName());
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class, next).setup().get();
        add.findViewById(R.id.add_topic_back_imgBtn).performClick();
        assertTrue(add.isFinishing());
    }
}
