/*
 * Robolectric tests that drive the app's project-group screens (group list, cloud album, history,
 * members, QR card) against a stub server supplied by ServerRule. Each test first sets up server
 * state with direct HTTP calls through the statically imported call and form helpers. It then
 * opens screens by building each activity from the intent the previous screen started, taps views,
 * and waits with waitFor until the asynchronous loads land. The groups and members helpers read
 * the state back through the same API, which shows that a UI action reached the server. Screens
 * act as whichever user app().setUser last chose, so tests switch users before opening another
 * person's view.
 */
package com.zalvolio.gongpaipai.group;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.ServerRule;
import com.zalvolio.gongpaipai.activity.MainActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.group.HistoryGroupActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupListActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupMemberActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupQRCodeActivity;
import com.zalvolio.gongpaipai.activity.user.UserInfoActivity;
import com.zalvolio.gongpaipai.model.group.Member;
import com.zalvolio.gongpaipai.model.group.MemberData;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.group.ProjectGroupData;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static com.zalvolio.gongpaipai.TestUsers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * I1–I8: the project-group jobs, driven from the camera screen, the profile and the cloud album,
 * against the stub server, with a creator and a member (two registered users).
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectGroupJobsTest {

    /**
     * Base URL for the direct server calls in this class; only the default-team update in the
     * history test uses a different host.
     */
    static final String API = "https://api.example/client/";

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own ServerRule
     * and with it a stub server holding no earlier groups.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    /**
     * Reassigned before every test by setUp, so no user state carries over between tests.
     */
    User creator, member;

    @Before
    public void setUp() {
        creator = register(serverRule.server, "13800000001", "老王", null);
        // The member's phone number is the one i8 types into the invite search, and its nickname
        // is what several tests expect in rows and dialogs.
        member = register(serverRule.server, "13800000002", "小李", null);
    }

    // ------------------------------------------------------------------ the jobs

    /** I1: browse groups from the camera screen: 20 a page, the next page at the bottom, pull to refresh. */
    @Test
    public void i1_browsePagedAndRefresh() {
        // The reply is parsed only as a raw JsonObject to pull out tradeNo, which markOrderPaid
        // needs in order to settle the order on the stub server.
        String tradeNo = GsonUtil.parserJsonToBean(call(API + "vipPackage/buyPackage", creator.getToken(), form("id", "2")),
                com.google.gson.JsonObject.class).get("tradeNo").getAsString();
        assertTrue(serverRule.server.markOrderPaid(tradeNo));      // VIP: more than two groups
        List<ProjectGroup> made = new ArrayList<>();
        // Twenty-one groups is one more than a page of 20, so exactly one lands on the second
        // page. The zero padding keeps the prefix of the first name unique, so a startsWith check
        // cannot also match the tenth through nineteenth.
        for (int i = 1; i <= 21; i++) made.add(newGroup(creator, String.format("楼栋%02d", i)));
        app().setUser(creator);
        // Granted before MainActivity is built, so its setup already finds these permissions held.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);  // the user allowed them
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This view on the camera screen leads to the group list, as the next call proves by
        // waiting for that activity's intent.
        main.findViewById(R.id.message_layout).performClick();
        ProjectGroupListActivity list = next(main, ProjectGroupListActivity.class);
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        // rowCount leaves out the footer, so 20 here means exactly one full page of groups.
        waitFor(() -> rowCount(lv) == 20);
        assertEquals(1, lv.getFooterViewsCount());                 // "加载更多"
        assertTrue(rowText(lv, 0).startsWith("楼栋01"));

        // Selecting the last position (the footer) and laying out rows makes the last visible
        // position the end of the list. The idle scroll state then fires the list's load-more;
        // without populateItems the visible range would not follow the selection.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(lv).populateItems();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> rowCount(lv) == 21);
        assertEquals("楼栋21", ((ProjectGroup) lv.getItemAtPosition(20)).getTeamName());

        // The rename goes straight to the server, so only a reload can show it. The count dropping
        // back from 21 to 20 shows that the refresh replaces the list with the first page.
        call(API + "team/updateTeamName", creator.getToken(), form("teamId", "" + made.get(0).getId(), "teamName", "楼栋01主体"));
        list.onRefresh();                                           // pulled down
        waitFor(() -> rowCount(lv) == 20 && rowText(lv, 0).startsWith("楼栋01主体"));
    }

    /** I2: create a group from the profile's group list (opens it) and from the cloud album's group page. */
    @Test
    public void i2_create() {
        ProjectGroupListActivity list = openList(creator);
        // Waiting for the empty text ensures the first load has finished before the add menu is
        // used.
        waitFor(() -> list.findViewById(R.id.project_group_list_empty_txt).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.project_group_list_add_imgBtn).performClick();
        popupClick(R.id.project_group_list_menu_create_txt);
        confirm(R.id.project_group_name_dialog_edt, "二号楼装修");
        Intent opened = awaitStarted(list, ProjectGroupActivity.class);
        // Creating from the profile's list opens the new group, passing it as the
        // project_group_item extra.
        assertEquals("二号楼装修", ((ProjectGroup) opened.getSerializableExtra("project_group_item")).getTeamName());
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(lv) == 1);

        // openAlbum reuses app().getUser_2(), which at this point holds the creator as loaded by
        // user/detail.
        CloudAlbumActivity album = openAlbum();
        ListView glv = album.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(glv) == 1);
        album.findViewById(R.id.more_img).performClick();
        popupClick(R.id.cloud_list_menu_create_txt);
        confirm(R.id.project_group_name_dialog_edt, "三号楼");
        waitFor(() -> rowCount(glv) == 2);
        assertEquals("三号楼", ((ProjectGroup) glv.getItemAtPosition(1)).getTeamName());
        // Both creations, one from each entry point, reached the server as active groups.
        assertEquals(2, groups(creator, "NO").size());
    }

    /** I3: a member applies by code; the request reaches the creator, who accepts; the member is listed. */
    @Test
    public void i3_applyByCode() {
        ProjectGroup g = newGroup(creator, "一号楼主体");
        ProjectGroupListActivity list = openList(member);
        list.findViewById(R.id.project_group_list_add_imgBtn).performClick();
        popupClick(R.id.project_group_list_menu_add_txt);
        // The member applies with the group's team code, which the server returned when the group
        // was made.
        confirm(R.id.project_group_id_dialog_edt, g.getTeamCode());
        waitFor(() -> "申请已发送".equals(ShadowToast.getTextOfLatestToast()));

        // profile switches the app's user to the creator, so the messages screen lists requests
        // addressed to the creator.
        UserInfoActivity profile = profile(creator);                 // the creator's messages (F1)
        profile.findViewById(R.id.user_info_message_notice_ll).performClick();
        Activity messages = next(profile, com.zalvolio.gongpaipai.activity.user.MessageNoticeActivity.class);
        ListView requests = messages.findViewById(R.id.message_listView);
        waitFor(() -> rowCount(requests) == 1);
        assertTrue(text(row(requests, 0), R.id.message_item_content_txt).contains("小李"));
        row(requests, 0).findViewById(R.id.message_item_agree_txt).performClick();
        // Two members: the creator, listed as administrator, plus the accepted applicant.
        waitFor(() -> members(creator, g).size() == 2);

        ProjectGroupMemberActivity members = openMembers(creator, 0);
        ListView mlv = members.findViewById(R.id.project_group_member_listView);
        waitFor(() -> rowCount(mlv) == 2);
        assertEquals("小李", text(row(mlv, 1), R.id.member_item_nickname_txt));
        // profile(creator) switched the app's user, so it is set back to the member before the
        // member's earlier list refreshes.
        app().setUser(member);
        list.onRefresh();
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(lv) == 1 && rowText(lv, 0).startsWith("一号楼主体"));
    }

    /** I4: the row menu: rename, storage size by the ball, move to history, exit (member), delete. */
    @Test
    public void i4_rowMenu() {
        ProjectGroup a = newGroup(creator, "甲楼");
        newGroup(creator, "乙楼");
        // The member joins group a at once, so a carries both an exit entry for the member and the
        // member count checked later.
        invite(creator, member, a);
        ProjectGroupListActivity list = openList(creator);
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(lv) == 2);

        rowMenu(lv, 0, R.id.project_group_menu_edit_txt);
        confirm(R.id.project_group_name_dialog_edt, "甲楼改");
        waitFor(() -> rowText(lv, 0).startsWith("甲楼改"));
        // The rename is read back as the member, so it reached the shared group and not just the
        // creator's list row.
        assertEquals("甲楼改", groups(member, "NO").get(0).getTeamName());

        // The custom ball on a row opens the storage-size dialog, but only for the creator.
        row(lv, 0).findViewById(R.id.custom_ball).performClick();
        Dialog size = ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) size.findViewById(R.id.project_group_size_dialog_seekbar)).setProgress(50);
        positive();
        waitFor(() -> groups(creator, "NO").get(0).getSetSize() == 512);   // 1024 MB × 50 / 100
        waitFor(() -> rowCount(lv) == 2);                                   // the list reloads after the change

        // Row 1 is 乙楼, so after the move the active list keeps one row and the history list holds
        // 乙楼.
        rowMenu(lv, 1, R.id.project_group_menu_change_txt);
        positive();
        waitFor(() -> rowCount(lv) == 1);
        assertEquals("乙楼", groups(creator, "YES").get(0).getTeamName());

        // openList(member) switches the app's user to the member.
        ProjectGroupListActivity memberList = openList(member);
        ListView mlv = memberList.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(mlv) == 1);
        rowMenu(mlv, 0, R.id.project_group_menu_exit_txt);
        positive();
        waitFor(() -> memberList.findViewById(R.id.project_group_list_empty_txt).getVisibility() == View.VISIBLE);
        // Only the creator remains in group a after the member exits.
        assertEquals(1, members(creator, a).size());

        // Switched back so the delete on the creator's still-open list is sent as the creator.
        app().setUser(creator);
        rowMenu(lv, 0, R.id.project_group_menu_delete_txt);
        positive();
        waitFor(() -> list.findViewById(R.id.project_group_list_empty_txt).getVisibility() == View.VISIBLE);
        assertTrue(groups(creator, "NO").isEmpty());
    }

    /** I4: re-order by dragging in the sort dialog; the new order is kept on the server. */
    @Test
    public void i4_reorder() {
        ListView lv = openSortOfTwoGroups();
        Dialog sort = ShadowDialog.getLatestDialog();
        // Running the main looper lets the dialog's grid lay out its cells, so getChildAt returns
        // views with real bounds.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView grid = sort.findViewById(R.id.widget_drag_sort_grid);
        // A long click on the first cell starts the drag; the move and up events below drop it on
        // the centre of the second cell, swapping the two.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View target = grid.getChildAt(1);
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        sort.findViewById(R.id.widget_drag_sort_done_txt).performClick();
        // The toast alone would not prove the new order reached the list, so the first row must
        // also have changed.
        waitFor(() -> "排序成功".equals(ShadowToast.getTextOfLatestToast()) && rowText(lv, 0).startsWith("乙楼"));
        assertEquals("乙楼", groups(creator, "NO").get(0).getTeamName());
    }

    /** I5: groups moved to history list under history (cloud album and group list); rename there, make active. */
    @Test
    public void i5_history() {
        newGroup(creator, "甲楼");
        ProjectGroup b = newGroup(creator, "乙楼");
        CloudAlbumActivity album = openAlbumAs(creator);
        ListView glv = album.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(glv) == 2);
        // Row 0 is 甲楼, which leaves only 乙楼 in the album's active list.
        rowMenu(glv, 0, R.id.project_group_menu_change_txt);
        positive();
        waitFor(() -> rowCount(glv) == 1);
        album.findViewById(R.id.more_img).performClick();
        popupClick(R.id.cloud_list_menu_history_txt);
        HistoryGroupActivity cloudHistory = next(album, HistoryGroupActivity.class);
        ListView chlv = cloudHistory.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(chlv) == 1 && rowText(chlv, 0).startsWith("甲楼"));
        View menu = rowMenu(chlv, 0, R.id.project_group_menu_change_txt);
        // In the history screen the same menu entry offers to make the group active again.
        assertEquals("调整为活跃项目组", text(menu, R.id.project_group_menu_change_txt));
        positive();
        waitFor(() -> cloudHistory.findViewById(R.id.project_group_list_empty_txt).getVisibility() == View.VISIBLE);
        // Both groups are active once more after the move back.
        assertEquals(2, groups(creator, "NO").size());

        // 乙楼 is the default team and was moved to history on another phone
        call("https://server.example/client/user/update", creator.getToken(), form("defaultTeamId", "" + b.getId()));
        // The group is moved to history directly on the server, so the app only learns of it
        // through its next loads.
        call(API + "teamMember/updateIsHistory", creator.getToken(), form("teamId", "" + b.getId(), "isHistory", "1"));
        ProjectGroupListActivity list = openList(creator);
        // Opening the profile reloaded the user, whose default team is now b.
        assertEquals(b.getId(), app().getUser_2().getDefaultTeamName().getId());
        list.findViewById(R.id.project_group_list_add_imgBtn).performClick();
        popupClick(R.id.project_group_list_menu_history_txt);
        HistoryGroupActivity history = next(list, HistoryGroupActivity.class);
        ListView hlv = history.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(hlv) == 1);
        rowMenu(hlv, 0, R.id.project_group_menu_edit_txt);
        confirm(R.id.project_group_name_dialog_edt, "乙楼二期");
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // A rename made in the history screen also updates the app's cached default team, not just
        // the server.
        assertEquals("乙楼二期", app().getUser_2().getDefaultTeamName().getTeamName());
        assertEquals("乙楼二期", groups(creator, "YES").get(0).getTeamName());
    }

    /** A tap on the history list's "load more" footer is no group: nothing opens and nothing breaks. */
    @Test
    public void historyFooterIsNoGroup() {
        String tradeNo = GsonUtil.parserJsonToBean(call(API + "vipPackage/buyPackage", creator.getToken(), form("id", "2")),
                com.google.gson.JsonObject.class).get("tradeNo").getAsString();
        assertTrue(serverRule.server.markOrderPaid(tradeNo));      // VIP: more than two groups
        // Every group is moved to history, so the history screen gets a full page of 20 plus a
        // load-more footer.
        for (int i = 1; i <= 21; i++) {
            ProjectGroup g = newGroup(creator, "楼栋" + i);
            call(API + "teamMember/updateIsHistory", creator.getToken(), form("teamId", "" + g.getId(), "isHistory", "1"));
        }
        ProjectGroupListActivity list = openList(creator);
        list.findViewById(R.id.project_group_list_add_imgBtn).performClick();
        popupClick(R.id.project_group_list_menu_history_txt);
        HistoryGroupActivity history = next(list, HistoryGroupActivity.class);
        ListView hlv = history.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(hlv) == 20);
        // Position 20 is just past the last group row, so the adapter returns the footer view
        // there; clicking it must not start the group screen.
        hlv.performItemClick(hlv.getAdapter().getView(20, null, hlv), 20, 0);
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    /** The history screen, recreated (the phone turned), shows one list, not the restored one and another. */
    @Test
    public void historyListIsOneAfterRecreation() {
        ProjectGroupListActivity list = openList(creator);
        list.findViewById(R.id.project_group_list_add_imgBtn).performClick();
        popupClick(R.id.project_group_list_menu_history_txt);
        // The history activity is built from the intent the list started, keeping the same extras
        // the app passes.
        ActivityController<HistoryGroupActivity> history =
                Robolectric.buildActivity(HistoryGroupActivity.class, awaitStarted(list, HistoryGroupActivity.class)).setup();
        // recreate destroys and rebuilds the activity; the fragment manager restores its
        // fragments, which onCreate could then duplicate.
        history.recreate();
        int lists = 0;
        // Only fragments placed in the fold_content container count, so other fragments in the
        // manager do not affect the result.
        for (android.support.v4.app.Fragment f : history.get().getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fold_content) lists++;
        }
        assertEquals(1, lists);
    }

    /** I6: the group's QR code holds its code; the card is saved as an image and shared to QQ. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void i6_qrCode() throws Exception {
        ProjectGroup g = newGroup(creator, "一号楼主体");
        ProjectGroupListActivity list = openList(creator);
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(lv) == 1);
        rowMenu(lv, 0, R.id.project_group_menu_code_txt);
        ProjectGroupQRCodeActivity qr = next(list, ProjectGroupQRCodeActivity.class);
        ImageView qrImage = qr.findViewById(R.id.qr_code);
        // The code image is set asynchronously; until then the drawable is absent or of another
        // type, and getBitmap cannot be read.
        waitFor(() -> qrImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(g.getTeamCode(), decode(((BitmapDrawable) qrImage.getDrawable()).getBitmap()));

        qr.findViewById(R.id.project_group_qrcode_save_btn).performClick();
        // The saved card's file path is derived from the team code, so the test can find the file
        // without reading it from the UI.
        String path = app().getOtherImgPath(g.getTeamCode());
        assertEquals(g.getTeamCode(), decode(BitmapFactory.decodeStream(new java.io.FileInputStream(path))));

        // Installing a package of this name makes the share dialog find the messaging app and send
        // the share to it.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app().getPackageManager()).installPackage(qq);
        qr.findViewById(R.id.project_group_qrcode_share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_qq_imgBtn).performClick();
        Intent share = shadowOf(qr).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", share.getPackage());
        // The shared image is the same file the save button wrote.
        assertEquals(path, share.getStringExtra("imageLocalUrl"));
    }

    /** I7: members: the list, a member's own remark, the creator removes the member. */
    @Test
    public void i7_members() {
        ProjectGroup g = newGroup(creator, "一号楼主体");
        invite(creator, member, g);
        // Opened as the member, so row 0 is the creator shown as administrator and row 1 is the
        // member's own row.
        ProjectGroupMemberActivity mine = openMembers(member, 0);
        ListView lv = mine.findViewById(R.id.project_group_member_listView);
        waitFor(() -> rowCount(lv) == 2);
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.member_item_admin_txt).getVisibility());
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.member_item_remark_ll).getVisibility());
        // The member viewing the list sees no delete control on any row, checked here on their own
        // row.
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.member_item_del_ll).getVisibility());
        row(lv, 1).findViewById(R.id.member_item_remark_ll).performClick();
        confirm(R.id.member_remark_dialog_edt, "钢筋班小李");
        waitFor(() -> "钢筋班小李".equals(text(row(lv, 1), R.id.member_item_nickname_txt)));
        // The remark was stored on the server for the member's entry, index 1 after the
        // administrator.
        assertEquals("钢筋班小李", members(creator, g).get(1).getRemark());

        ProjectGroupMemberActivity theirs = openMembers(creator, 0);
        ListView clv = theirs.findViewById(R.id.project_group_member_listView);
        waitFor(() -> rowCount(clv) == 2);
        // Opened as the creator, the member's row shows the delete control.
        row(clv, 1).findViewById(R.id.member_item_del_ll).performClick();
        positive();
        waitFor(() -> rowCount(clv) == 1);
        assertEquals(1, members(creator, g).size());
        // Once removed, the member no longer has any active group.
        assertTrue(groups(member, "NO").isEmpty());
    }

    /** I8: invite by phone: search finds the user, the invite makes them a member. */
    @Test
    public void i8_inviteByPhone() {
        ProjectGroup g = newGroup(creator, "一号楼主体");
        ProjectGroupMemberActivity members = openMembers(creator, 0);
        ListView lv = members.findViewById(R.id.project_group_member_listView);
        waitFor(() -> rowCount(lv) == 1);
        members.findViewById(R.id.project_group_member_add_imgBtn).performClick();
        Dialog invite = ShadowDialog.getLatestDialog();
        ((EditText) invite.findViewById(R.id.member_invite_dialog_phone_edt)).setText("13800000002");
        invite.findViewById(R.id.member_invite_dialog_search_txt).performClick();
        // The search result shows the found user's nickname in the dialog's user panel.
        waitFor(() -> "小李".equals(text(invite.findViewById(R.id.member_invite_dialog_user_ll), R.id.member_invite_dialog_nickname_txt)));
        // The phone is shown masked, with only the first three and last four digits visible.
        assertEquals("138****0002", text(invite.findViewById(R.id.member_invite_dialog_user_ll), R.id.member_invite_dialog_phone_txt));
        invite.findViewById(R.id.member_invite_dialog_invite_ll).performClick();
        waitFor(() -> "邀请已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The invited user is a member at once, without accepting anything, as the invite helper
        // also relies on.
        assertEquals(g.getId(), groups(member, "NO").get(0).getId());
        // The members list does not reload by itself after an invite, so a refresh is needed to
        // see the new row.
        members.onRefresh();
        waitFor(() -> rowCount(lv) == 2 && "小李".equals(text(row(lv, 1), R.id.member_item_nickname_txt)));
    }

    // ------------------------------------------------------------------ the rules

    /** Only the creator gets rename/delete and may set the size; the others get exit and a refusal. */
    @Test
    public void menuEntriesAndSizeAreTheCreatorsOnly() {
        ProjectGroup g = newGroup(creator, "一号楼主体");
        invite(creator, member, g);
        ProjectGroupListActivity list = openList(creator);
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(lv) == 1);
        // Entry 0 opens the menu without tapping anything, so its layout can be inspected.
        View menu = rowMenu(lv, 0, 0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.edit_layout).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.exit_layout).getVisibility());

        ProjectGroupListActivity theirs = openList(member);
        ListView mlv = theirs.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(mlv) == 1);
        menu = rowMenu(mlv, 0, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.edit_layout).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.exit_layout).getVisibility());
        // Clearing earlier dialogs lets the null check below show that the ball tap opened no
        // dialog at all.
        ShadowDialog.reset();
        row(mlv, 0).findViewById(R.id.custom_ball).performClick();
        assertEquals("您没有权利操作", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The size sent is canSetSize × progress / 100, as the label shows; "set size" alone sends none (no limit). */
    @Test
    public void sizeIsCanSetSizeTimesProgress() {
        newGroup(creator, "一号楼主体");
        ProjectGroupListActivity list = openList(creator);
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(lv) == 1);
        // canSetSize is the upper bound of the size dialog; the seekbar's percentage is applied to
        // it.
        assertEquals(1024, ((ProjectGroup) lv.getItemAtPosition(0)).getCanSetSize());
        row(lv, 0).findViewById(R.id.custom_ball).performClick();
        Dialog size = ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) size.findViewById(R.id.project_group_size_dialog_seekbar)).setProgress(37);
        // 1024 × 37 / 100 = 378.88, and the label shows 378, the fraction dropped.
        assertEquals("378", ((TextView) size.findViewById(R.id.progress_txt)).getText().toString());
        positive();
        waitFor(() -> groups(creator, "NO").get(0).getSetSize() == 378);

        // The list row must also carry the new size before the dialog is reopened, because the
        // dialog reads its start value from that row.
        waitFor(() -> rowCount(lv) == 1 && ((ProjectGroup) lv.getItemAtPosition(0)).getSetSize() == 378);   // the list reloads
        row(lv, 0).findViewById(R.id.custom_ball).performClick();
        size = ShadowDialog.getLatestDialog();
        // The expected progress matches 378 × 100 / 1024 = 36.9 with the fraction dropped.
        assertEquals(36, ((android.widget.SeekBar) size.findViewById(R.id.project_group_size_dialog_seekbar)).getProgress());
        // This entry sends 0 as the size, which the test title takes to mean no limit.
        size.findViewById(R.id.set_size_txt).performClick();
        waitFor(() -> groups(creator, "NO").get(0).getSetSize() == 0);
    }

    /** Closing the sort dialog without moving anything sends no order (the drag case is I4). */
    @Test
    public void sortIsSentOnlyWhenTheOrderChanged() {
        openSortOfTwoGroups();
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_drag_sort_done_txt).performClick();
        // Waits 600 ms of wall time, giving any sort request the chance to finish and replace the
        // hint toast.
        long end = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > end);
        // The drag hint shown by the dialog is still the latest toast, so no sort success message
        // arrived.
        assertEquals("长按拖动进行排序", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** The creator's group list with two groups, its sort dialog open; returns the list. */
    private ListView openSortOfTwoGroups() {
        newGroup(creator, "甲楼");
        newGroup(creator, "乙楼");
        ProjectGroupListActivity list = openList(creator);
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(lv) == 2);
        // The sort entry lives in the add button's popup, not in a row menu.
        list.findViewById(R.id.project_group_list_add_imgBtn).performClick();
        popupClick(R.id.project_group_list_menu_sort_txt);
        return lv;
    }

    private ProjectGroup newGroup(User u, String name) {
        // The insert reply is the created group itself, including its id and team code.
        return GsonUtil.parserJsonToBean(call(API + "team/insert", u.getToken(), form("teamName", name)), ProjectGroup.class);
    }

    /** The creator invites by phone from another phone (no confirmation needed: the user joins). */
    private void invite(User from, User to, ProjectGroup g) {
        // Sent as the inviting user with type 1 and the group as target; the tests that use it
        // expect the invitee to be a member immediately.
        call(API + "apply/insert", from.getToken(), form("uid", "" + to.getId(), "type", "1", "target", "" + g.getId()));
    }

    private List<ProjectGroup> groups(User u, String history) {
        // Reads only the first page of 20; history "YES" lists history groups and "NO" active
        // ones.
        return GsonUtil.parserJsonToBean(call(API + "team/pageVoByUid1", u.getToken(),
                form("page", "0", "size", "20", "queryHistory", history)), ProjectGroupData.class).getContent();
    }

    private List<Member> members(User u, ProjectGroup g) {
        // The administrator is included and listed first, so a group with one invitee yields two
        // entries.
        return GsonUtil.parserJsonToBean(call(API + "teamMember/pageVoByTeamIdWithAdministrator", u.getToken(),
                form("teamId", "" + g.getId(), "page", "0", "size", "20")), MemberData.class).getContent();
    }

    private UserInfoActivity profile(User u) {
        app().setUser(u);
        // Building the profile triggers the user/detail load, which replaces the app's user
        // object.
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Comparing references works because the reply yields a new User object, even when its
        // data matches.
        waitFor(() -> app().getUser_2() != u);                        // user/detail came back
        return profile;
    }

    private ProjectGroupListActivity openList(User u) {
        UserInfoActivity profile = profile(u);
        // The profile's project-group entry starts the group list as the user just set.
        profile.findViewById(R.id.user_info_project_group_ll).performClick();
        return next(profile, ProjectGroupListActivity.class);
    }

    private CloudAlbumActivity openAlbumAs(User u) {
        UserInfoActivity profile = profile(u);
        profile.findViewById(R.id.project_file_layout).performClick();
        return next(profile, CloudAlbumActivity.class);
    }

    private CloudAlbumActivity openAlbum() {
        // Uses whatever user the app currently holds, so it relies on an earlier profile load.
        return openAlbumAs(app().getUser_2());
    }

    /** Taps the row in the group list, then opens the members screen as the group screen's "more" does (same extra). */
    private ProjectGroupMemberActivity openMembers(User u, int position) {
        ProjectGroupListActivity list = openList(u);
        ListView lv = list.findViewById(R.id.project_group_list_listView);
        waitFor(() -> rowCount(lv) > position);
        // Tapping the row body, not its menu icon, starts the group screen.
        row(lv, position).findViewById(R.id.layout).performClick();
        Intent group = awaitStarted(list, ProjectGroupActivity.class);
        // The members screen is started with the same extra the group screen received, so it loads
        // that group.
        Intent members = new Intent(list, ProjectGroupMemberActivity.class)
                .putExtra("project_group_item", group.getSerializableExtra("project_group_item"));
        return Robolectric.buildActivity(ProjectGroupMemberActivity.class, members).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // The activity that started the intent stays alive, so a test can later go back to it and
        // refresh it.
        return Robolectric.buildActivity(cls, awaitStarted(from, cls)).setup().get();
    }

    /** The next activity started for cls (permission requests and others are skipped). */
    private static Intent awaitStarted(Activity from, Class<?> cls) {
        // A one-element array lets the lambda store the match, since it cannot assign a local
        // variable.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the started-activity queue until a match turns up; intents for other
            // activities, such as permission screens, are consumed and dropped on the way.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Implicit intents have no component and are skipped rather than compared.
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static int rowCount(ListView lv) {
        // Before the first load sets an adapter the count is 0; header and footer views are
        // subtracted so only group rows count.
        return lv.getAdapter() == null ? 0 : lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static View row(ListView lv, int position) {
        // Robolectric does not lay out list children by itself; populateItems builds the views for
        // the visible range.
        shadowOf(lv).populateItems();
        // When the wanted row lies outside the built range, the list is scrolled to it and
        // rebuilt.
        if (position < lv.getFirstVisiblePosition() || position > lv.getLastVisiblePosition()) {
            lv.setSelection(position);
            shadowOf(lv).populateItems();
        }
        // Child views are indexed from the first visible position, not from the adapter start.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String rowText(ListView lv, int position) {
        // Returns an empty string when the row does not exist yet, so waitFor conditions can call
        // startsWith without a null check.
        View r = rowCount(lv) > position ? row(lv, position) : null;
        return r == null ? "" : text(r, R.id.project_group_item_name_img);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the row's menu (…) and taps the entry (none for 0); returns the menu's view. */
    private static View rowMenu(ListView lv, int position, int entry) {
        row(lv, position).findViewById(R.id.more_group_img).performClick();
        // The row menu is shown as a popup window, fetched as the application's latest one.
        View menu = shadowOf(app()).getLatestPopupWindow().getContentView();
        // An entry of 0 means the caller only wants to inspect the menu.
        if (entry != 0) menu.findViewById(entry).performClick();
        return menu;
    }

    private static void popupClick(int id) {
        // Taps an entry in the latest popup, such as the add button's or the album's menu.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void confirm(int editId, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(editId)).setText(text);
        positive();
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and no meta keys are held.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // The ARGB pixels are copied row by row, so the stride equals the width.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader spend more effort finding the code in the image.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // The pixels become a luminance source, then a binary image for the reader. decode throws
        // if no code is found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
    }
}
