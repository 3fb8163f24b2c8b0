/*
 * Shows the members of one project group passed in through the intent. Members load from the
 * server in pages of 20 into a pull-to-refresh list, and the user can change a member's remark,
 * remove a member, or look up a user by phone number and send them an invite. Paging state lives
 * in pageIndex, isHasMore and isLoading: onRefresh resets to page 0, and the scroll listener asks
 * for the next page once the last row is on screen. Row actions from the adapter record
 * operatePosition first, and the dialogs and HTTP callbacks that follow read the member at that
 * index. A successful phone lookup stores searchUser, which the invite button needs before it
 * sends anything.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.MemberAdapter;
import com.zalvolio.gongpaipai.handler.EditTextHandler;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.listener.MemberListener;
import com.zalvolio.gongpaipai.model.group.InviteMember;
import com.zalvolio.gongpaipai.model.group.Member;
import com.zalvolio.gongpaipai.model.group.MemberData;
import com.zalvolio.gongpaipai.model.group.OwnerInfo;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.BottomDialog;
import com.zalvolio.gongpaipai.widget.CircleImageView;
import com.zalvolio.gongpaipai.widget.ListViewSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks on the activity's own buttons and on the invite dialog's buttons, pull-to-refresh
 * gestures, and the remark and delete callbacks from the member rows.
 */
public class ProjectGroupMemberActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, MemberListener {
    /**
     * Stays null when the intent carries no group, which is why dismissRefreshLayout checks it
     * before use.
     */
    private ListViewSwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyTextView;

    private ListView listView;
    /**
     * Inflated once and swapped in and out as list footers by initListView, depending on whether
     * more pages remain.
     */
    private View loadMoreView, noMoreView;

    /**
     * Read from the intent extra; its id is sent as teamId in the page, delete, search and invite
     * requests.
     */
    private ProjectGroup projectGroup;
    /**
     * Collects every page loaded so far. It is cleared in place on refresh rather than replaced,
     * so the same instance handed to the adapter keeps being filled.
     */
    private List<Member> memberList;
    private MemberAdapter memberAdapter;

    /**
     * pageIndex is the zero-based page number sent as "page". operatePosition is the index of the
     * row last acted on through onRemark or onDelete.
     */
    private int pageIndex = 0, operatePosition;
    /**
     * True while the page just loaded is not the last page the server reported, as computed in the
     * page callback.
     */
    private boolean isHasMore;
    /**
     * True while a member page request is pending.
     */
    private boolean isLoading;

    private BottomDialog memberInviteDialog;
    private EditText searchPhoneEditText;
    private TextView searchEmptyTextView;
    public TextView searchNameTextView, searchPhoneTextView;
    private LinearLayout searchUserLayout;
    public CircleImageView searchIconImageView;
    public ImageView searchVipImageView;
    /**
     * Result of the last phone lookup. It is null before any search or when the lookup returned
     * nothing, and invite clicks are ignored while it is null.
     */
    private OwnerInfo searchUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();

        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_project_group_member);

        findViewById(R.id.project_group_member_back_imgBtn).setOnClickListener(this);
        findViewById(R.id.project_group_member_add_imgBtn).setOnClickListener(this);

        // Without this extra only a toast is shown; the list, refresh layout and first load are
        // never set up.
        projectGroup = (ProjectGroup) getIntent().getSerializableExtra("project_group_item");
        if (projectGroup == null) {
            showToast(R.string.no_data);
        } else {
            swipeRefreshLayout = (ListViewSwipeRefreshLayout) findViewById(R.id.project_group_member_swipeRefreshLayout);
            emptyTextView = (TextView) findViewById(R.id.project_group_member_empty_txt);
            listView = (ListView) findViewById(R.id.project_group_member_listView);

            loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
            noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);

            swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setViewGroup(listView);
            // Shows the spinner for the first load; either HTTP callback turns it off through
            // dismissRefreshLayout.
            swipeRefreshLayout.setRefreshing(true);

            onRefresh();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.project_group_member_back_imgBtn:
                finish();
                break;

            case R.id.project_group_member_add_imgBtn:
                showMemberInviteDialog();
                break;

            // The invite dialog's buttons reach this method because showMemberInviteDialog
            // registers the activity as their listener.
            case R.id.member_invite_dialog_cancel_txt:
                if (memberInviteDialog != null && memberInviteDialog.isShowing()) {
                    memberInviteDialog.dismiss();
                }
                break;

            case R.id.member_invite_dialog_search_txt:
                search();
                break;

            case R.id.member_invite_dialog_invite_ll:
                if (searchUser != null) {
                    inviteMember();
                }
                break;
        }
    }

    @Override
    public void onRemark(int position) {
        // The position is stored before the dialog opens because the confirm handler and the HTTP
        // callback run later and read it from this field.
        operatePosition = position;

        showEditRemark();
    }

    @Override
    public void onDelete(int position) {
        operatePosition = position;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_hint);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRefresh() {
        // The first call creates the list; later calls empty the existing one so the adapter's
        // reference stays valid.
        if (memberList == null) {
            memberList = new ArrayList<>();
        } else {
            memberList.clear();
        }
        pageIndex = 0;
        getMemberData();
    }

    public void dismissRefreshLayout() {
        if (swipeRefreshLayout != null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void getMemberData() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("teamId", String.valueOf(projectGroup.getId()));
        map.put("page", String.valueOf(pageIndex));
        // Set before the request and cleared in both callbacks, so the scroll listener cannot
        // start a second page request while one is pending.
        isLoading = true;
        // Fixed page size of 20 members per request.
        map.put("size", String.valueOf(20));
        HttpClient.getInstance(this).post("https://api.example/client/teamMember/pageVoByTeamIdWithAdministrator",
                app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                isLoading = false;
                dismissRefreshLayout();

                MemberData memberData = GsonUtil.parserJsonToBean(result, MemberData.class);
                // On an unparsable reply or missing content, the list is left as it was and
                // isHasMore keeps its previous value.
                if (memberData == null || memberData.getContent() == null) {
                    showToast(R.string.no_data);
                } else {
                    memberList.addAll(memberData.getContent());
                    // Pages are zero-based. With 3 total pages, page 0 gives 0 < 2, so more
                    // remain; page 2 gives 2 < 2, false, so no further page is asked for.
                    isHasMore = pageIndex < memberData.getTotalPages() - 1;
                    initListView();
                }
            }

            @Override
            public void onHttpFailure(HttpError httpError) {
                isLoading = false;
                dismissRefreshLayout();

                showHttpFailureView(httpError);
            }
        });
    }

    private void initListView() {
        // An empty list after loading shows the empty text in place of the list.
        if (memberList == null || memberList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // The adapter and scroll listener are created once, on the first non-empty result.
            // Later loads only refresh the adapter with the same list.
            if (memberAdapter == null) {
                // Mode 1 when the current user created the group, 2 otherwise
                memberAdapter = new MemberAdapter(this, memberList, projectGroup.getCreatorId() == app.getUser_2().getId() ? 1 : 2);
                listView.setAdapter(memberAdapter);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            // getCount includes footer views, so the check fires when the
                            // load-more footer itself is the last visible row and the scroll has
                            // come to rest.
                            if (listView.getLastVisiblePosition() == listView.getCount() - 1 && isHasMore && !isLoading) {
                                pageIndex++;
                                getMemberData();
                            }
                            int firstVisibleItem = listView.getFirstVisiblePosition();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
            } else {
                memberAdapter.refresh(memberList);
            }

            // Both footers are removed before one is re-added, so repeated loads never stack
            // footers.
            listView.removeFooterView(loadMoreView);
            listView.removeFooterView(noMoreView);
            if (isHasMore) {
                listView.addFooterView(loadMoreView);
            } else {
                // A single-page result shows no footer at all. The no-more footer appears only
                // after at least one extra page was fetched.
                if (pageIndex > 0) {
                    listView.addFooterView(noMoreView);
                }
            }
        }
    }

    private void showEditRemark() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remark);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_member_remark_layout, null);
        builder.setView(contentView);
        final EditText nameEditText = (EditText) contentView.findViewById(R.id.member_remark_dialog_edt);
        // An empty remark falls back to the member's nickname, so the field opens with a name in
        // it when one exists.
        String remark = memberList.get(operatePosition).getRemark();
        if (TextUtils.isEmpty(remark)) {
            remark = memberList.get(operatePosition).getCreatorInfo().getNickname();
        }
        nameEditText.setText(remark);
        // Places the cursor at the end of the prefilled text, or at 0 when neither a remark nor a
        // nickname exists.
        nameEditText.setSelection(remark == null ? 0 : remark.length());
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String remark = nameEditText.getText().toString();
                // An empty entry is rejected with a hint and no request is sent.
                if (TextUtils.isEmpty(remark)) {
                    showToast(R.string.member_remark_hint);
                } else {
                    editRemark(remark);
                }
            }
        });
        builder.create().show();
    }

    private void editRemark(final String remark) {
        showLoadingDialog();
        Map<String, String> map = new HashMap<String, String>();
        // The member at operatePosition is read again here, after the dialog, and once more in the
        // success callback.
        map.put("teamMemberId", String.valueOf(memberList.get(operatePosition).getId()));
        map.put("remark", remark);
        HttpClient.getInstance(this).post("https://api.example/client/teamMember/updateRemark", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                dismissLoadingDialog();

                // On success the remark is written into both the creator info nickname and the
                // remark field before the adapter is refreshed, so no reload is needed.
                memberList.get(operatePosition).getCreatorInfo().setNickname(remark);
                memberList.get(operatePosition).setRemark(remark);
                memberAdapter.refresh(memberList);
            }

            @Override
            public void onHttpFailure(HttpError httpError) {
                dismissLoadingDialog();

                showHttpFailureView(httpError);
            }
        });
    }

    private void delete() {
        showLoadingDialog();
        Map<String, String> map = new HashMap<String, String>();
        map.put("teamId", String.valueOf(projectGroup.getId()));
        map.put("teamMemberId", String.valueOf(memberList.get(operatePosition).getId()));
        HttpClient.getInstance(this).post("https://api.example/client/teamMember/delete", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                dismissLoadingDialog();

                showToast(R.string.delete_successful);

                // The row is removed locally by index after the server confirms, rather than
                // reloading the page.
                memberList.remove(operatePosition);
                memberAdapter.refresh(memberList);
            }

            @Override
            public void onHttpFailure(HttpError httpError) {
                dismissLoadingDialog();

                showHttpFailureView(httpError);
            }
        });
    }

    private void showMemberInviteDialog() {
        // Any open invite dialog is dismissed, and a fresh one is built each time, so earlier
        // search results and input do not carry over.
        if (memberInviteDialog != null && memberInviteDialog.isShowing()) {
            memberInviteDialog.dismiss();
        }
        memberInviteDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_member_invite_layout, null);
        memberInviteDialog.setContentView(contentView);
        memberInviteDialog.setCancelable(true);
        memberInviteDialog.setCanceledOnTouchOutside(true);
        memberInviteDialog.show();

        // The view fields below are rebound to the new dialog's views on every opening.
        memberInviteDialog.findViewById(R.id.member_invite_dialog_cancel_txt).setOnClickListener(this);
        searchPhoneEditText = (EditText) memberInviteDialog.findViewById(R.id.member_invite_dialog_phone_edt);
        EditTextHandler.setPhoneFormat(searchPhoneEditText);
        searchPhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search action runs the same check as the search button; returning
                // true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();

                    return true;
                }
                return false;
            }
        });
        memberInviteDialog.findViewById(R.id.member_invite_dialog_search_txt).setOnClickListener(this);
        searchEmptyTextView = (TextView) memberInviteDialog.findViewById(R.id.member_invite_dialog_empty_txt);
        searchUserLayout = (LinearLayout) memberInviteDialog.findViewById(R.id.member_invite_dialog_user_ll);
        searchIconImageView = (CircleImageView) memberInviteDialog.findViewById(R.id.member_invite_dialog_icon_img);
        searchVipImageView = (ImageView) memberInviteDialog.findViewById(R.id.member_invite_dialog_vip_img);
        searchNameTextView = (TextView) memberInviteDialog.findViewById(R.id.member_invite_dialog_nickname_txt);
        searchPhoneTextView = (TextView) memberInviteDialog.findViewById(R.id.member_invite_dialog_phone_txt);
        memberInviteDialog.findViewById(R.id.member_invite_dialog_invite_ll).setOnClickListener(this);
    }

    private void search() {
        // Spaces are stripped before checking, so input holding 11 digits with spaces between them
        // passes the length test.
        String phone = searchPhoneEditText.getText().toString().replaceAll(" ", "");
        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.phone_hint);
        } else if (phone.length() != 11) {
            showToast(R.string.phone_error);
        } else {
            searchMember(phone);
        }
    }

    private void searchMember(String phone) {
        showLoadingDialog();
        Map<String, String> map = new HashMap<String, String>();
        map.put("teamId", String.valueOf(projectGroup.getId()));
        map.put("phone", phone);
        HttpClient.getInstance(this).post("https://api.example/client/teamMember/selectByPhoneAndTeamId", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                dismissLoadingDialog();

                // The field is overwritten by every lookup, so a failed parse also clears any
                // earlier result and disables inviting.
                searchUser = GsonUtil.parserJsonToBean(result, OwnerInfo.class);
                if (searchUser == null) {
                    searchEmptyTextView.setVisibility(View.VISIBLE);
                    searchUserLayout.setVisibility(View.GONE);
                } else {
                    searchEmptyTextView.setVisibility(View.GONE);
                    searchUserLayout.setVisibility(View.VISIBLE);

                    app.userIconLoader(searchUser.getHeadImg(), searchIconImageView);
                    searchVipImageView.setVisibility(searchUser.isVip() ? View.VISIBLE : View.GONE);
                    String nickname = searchUser.getNickname();
                    if (TextUtils.isEmpty(nickname)) {
                        // Missing nickname or phone is shown as "--" in place of a blank field.
                        nickname = "--";
                    }
                    searchNameTextView.setText(nickname);
                    String phone = searchUser.getPhone();
                    if (TextUtils.isEmpty(phone)) {
                        phone = "--";
                    }
                    searchPhoneTextView.setText(StringUtil.hidePhoneNumber(phone));
                }
            }

            @Override
            public void onHttpFailure(HttpError httpError) {
                dismissLoadingDialog();

                showHttpFailureView(httpError);
            }
        });
    }

    private void inviteMember() {
        showLoadingDialog();
        HttpClient.getInstance(this).post("https://api.example/client/apply/insert", app.getUserToken(),
                new InviteMember(searchUser.getUid(), 1, String.valueOf(projectGroup.getId())), new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();

                        // The dialog closes only on success; after a failure it stays open with
                        // the found user, so the invite can be tried again.
                        if (memberInviteDialog != null && memberInviteDialog.isShowing()) {
                            memberInviteDialog.dismiss();
                        }

                        showToast(R.string.invite_send);
                    }

                    @Override
                    public void onHttpFailure(HttpError httpError) {
                        dismissLoadingDialog();

                        showHttpFailureView(httpError);
                    }
                });
    }
}
