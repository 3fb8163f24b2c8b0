/*
 * Shows the signed-in user's profile screen: counts, storage use, invite data, VIP state and
 * unread dots, plus links to related screens. onCreate binds the views and draws from the user
 * cached in app. onResume fetches both the user details and the VIP activity flag from the server.
 * Each successful fetch stores its result (app's user or the actVip field) before updating views.
 * initUserInfoView is the one place that turns the cached user into text and visibility, and it
 * runs again after a fetch succeeds or after the settings or purchase screens return RESULT_OK.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.circle.SiteCircleActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupListActivity;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.ActVip;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

/**
 * Serves as the click listener for every button and row registered in onCreate; per-view handling
 * is chosen by id in onClick.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener
{
    /*用户设置页面Activity的request_code*/
    private static final int REQUEST_CODE_USER_SETTING = 0x03E8;
    /**
     * The VIP and data package purchase screens both use this code, so a RESULT_OK from either
     * leads to the same redraw; it must differ from REQUEST_CODE_USER_SETTING because
     * onActivityResult tells the two apart by value.
     */
    private static final int REQUEST_CODE_BUY_VIP = 0x03E9;

    private CircleImageView userIconImageView;
    private ImageView userVipImageView;
    private TextView nicknameTextView;
    private TextView industryJobTextView;
    private TextView takePictureCountTextView;
    private TextView projectCountTextView;
    private TextView projectMemberTextView;
    private TextView projectPictureTextView;
    private TextView foldSizeTextView;
    private TextView teamSizeTextView;

    /**
     * Both dots show only while the matching unread counts in the cached user are above zero, as
     * set in initUserInfoView.
     */
    private View projectGroupDotView;
    private View myMessageDotView;

    /**
     * Only getActVipInfo changes its visibility, so until that response arrives it keeps the
     * visibility given by the layout.
     */
    private ImageView actVipImageView;
    /*活动会员信息*/
    private ActVip actVip;

    private TextView inviteCodeTextView;
    private TextView inviteRecordTextView;
    private TextView inviteRankingTextView;
    /**
     * Text and colour depend on the VIP status code; for codes other than 1, 2 or 3 they keep
     * their previous values.
     */
    private TextView vipTimeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏透明
        setStatusBarTranslucent();
        //设置状态栏文本颜色
        setAndroidNativeLightStatusBar(true);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_user_info);

        //返回按钮
        findViewById(R.id.user_info_back_imgBtn).setOnClickListener(this);
        //设置按钮
        findViewById(R.id.user_info_setting_imgBtn).setOnClickListener(this);

        //用户头像
        userIconImageView = (CircleImageView) findViewById(R.id.user_info_icon_img);
        //Vip标识
        userVipImageView = (ImageView) findViewById(R.id.user_info_vip_img);

        //用户昵称
        nicknameTextView = (TextView) findViewById(R.id.user_info_nickname_txt);
        //行业和职业
        industryJobTextView = (TextView) findViewById(R.id.user_info_industry_job_txt);
        //拍照数
        takePictureCountTextView = (TextView) findViewById(R.id.user_info_take_picture_count_txt);
        //项目数
        projectCountTextView = (TextView) findViewById(R.id.user_info_project_count_txt);
        //项目成员数
        projectMemberTextView = (TextView) findViewById(R.id.user_info_project_member_txt);
        //项目照片数
        projectPictureTextView = (TextView) findViewById(R.id.user_info_project_picture_txt);
        //折叠空间
        foldSizeTextView = (TextView) findViewById(R.id.user_info_fold_size_txt);
        //项目空间
        teamSizeTextView = (TextView) findViewById(R.id.user_info_team_size_txt);
        //我的钱包
        findViewById(R.id.walletinfo_ll).setOnClickListener(this);
        //本月报表
        findViewById(R.id.user_info_month_report_ll).setOnClickListener(this);
        //项目群
        findViewById(R.id.user_info_project_group_ll).setOnClickListener(this);
        //项目群消息点
        projectGroupDotView = findViewById(R.id.user_info_project_group_dot_view);
        //我的消息
        findViewById(R.id.user_info_message_notice_ll).setOnClickListener(this);
        //我的消息点
        myMessageDotView = findViewById(R.id.user_info_my_message_dot_view);
        //地盘圈
        findViewById(R.id.user_info_site_circle_ll).setOnClickListener(this);

        //活动会员
        actVipImageView = (ImageView) findViewById(R.id.user_info_act_vip_img);
        // Unlike the other rows, this icon is kept in a field so its visibility can change later,
        // and its click forwards the actVip field.
        actVipImageView.setOnClickListener(this);

        //分享邀请码
        findViewById(R.id.user_info_invite_code_ll).setOnClickListener(this);
        //我的邀请码
        inviteCodeTextView = (TextView) findViewById(R.id.user_info_invite_code_txt);
        //邀请记录
        findViewById(R.id.user_info_invite_record_ll).setOnClickListener(this);
        //邀请用户数
        inviteRecordTextView = (TextView) findViewById(R.id.user_info_invite_record_txt);
        //邀请榜
        findViewById(R.id.user_info_invite_ranking_ll).setOnClickListener(this);
        //我的排名
        inviteRankingTextView = (TextView) findViewById(R.id.user_info_invite_ranking_txt);
        //我的VIP
        findViewById(R.id.user_info_my_vip_ll).setOnClickListener(this);
        //我的数据包
        findViewById(R.id.user_info_my_data_ll).setOnClickListener(this);
        //Vip到期时间
        vipTimeTextView = (TextView) findViewById(R.id.user_info_my_vip_txt);
        //用户反馈
        findViewById(R.id.user_info_feedback_ll).setOnClickListener(this);

        //我的项目文件
        findViewById(R.id.project_file_layout).setOnClickListener(this);

        //折叠空间
        findViewById(R.id.user_fold).setOnClickListener(this);

        //初始化用户资料
        initUserInfoView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取用户资料
        getUserInfo();
        // Runs on every return to the screen, so data changed on other screens is picked up. The
        // two requests are independent and may finish in either order, since each updates
        // different views.
        getActVipInfo();
    }

    @Override
    public void onClick(View v) {
        // An id with no matching case does nothing.
        switch (v.getId())
        {
            //返回按钮
            case R.id.user_info_back_imgBtn:
                this.finish();
                break;

            //设置按钮
            case R.id.user_info_setting_imgBtn:
                // Started for a result so that a logout in settings can also close this screen;
                // see onActivityResult.
                startActivityForResult(new Intent(this, UserSettingActivity.class), REQUEST_CODE_USER_SETTING);
                break;

            //我的钱包
            case R.id.walletinfo_ll:
                startActivity(new Intent(this, WalletInfoActivity.class));
                break;

            //本月报表
            case R.id.user_info_month_report_ll:
                startActivity(new Intent(this, MonthReportActivity.class));
                break;

            //项目群
            case R.id.user_info_project_group_ll:
                startActivity(new Intent(this, ProjectGroupListActivity.class));
                break;

            //我的消息
            case R.id.user_info_message_notice_ll:
                startActivity(new Intent(this, MessageNoticeActivity.class));
                break;

            //地盘圈
            case R.id.user_info_site_circle_ll:
                startActivity(new Intent(this, SiteCircleActivity.class));
                break;

            //我的项目文件

            case R.id.project_file_layout:

                // Putting the flag in a Bundle ends up in the same extras as putExtra below, so
                // CloudAlbumActivity reads "group" or "fold" under the same "type" key.
                Intent it = new Intent(UserInfoActivity.this, CloudAlbumActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "group");
                it.putExtras(bundle);
                startActivity(it);
                break;

            //折叠空间

            case R.id.user_fold:

                Intent intent = new Intent(UserInfoActivity.this, CloudAlbumActivity.class);
                intent.putExtra("type", "fold");
                startActivity(intent);
                break;

            //活动会员
            case R.id.user_info_act_vip_img:
                Intent intent1 = new Intent(this, ActVipActivity.class);
                // Passes the last value stored by getActVipInfo, which is null if no response has
                // arrived or the last one parsed to null.
                intent1.putExtra("act_vip_item", actVip);
                startActivity(intent1);

                break;

            //分享邀请码
            case R.id.user_info_invite_code_ll:
                startActivity(new Intent(this, InviteFriendActivity.class));
                break;

            //邀请记录
            case R.id.user_info_invite_record_ll:
                startActivity(new Intent(this, InviteRecordActivity.class));
                break;

            //邀请榜
            case R.id.user_info_invite_ranking_ll:
                startActivity(new Intent(this, InviteRankingActivity.class));
                break;

            //我的VIP
            case R.id.user_info_my_vip_ll:
                startActivityForResult(new Intent(this, BuyVipActivity.class), REQUEST_CODE_BUY_VIP);
                break;

            //我的数据包
            case R.id.user_info_my_data_ll:
                // Shares the VIP request code, so a RESULT_OK from the data package screen is
                // handled by the same redraw branch.
                startActivityForResult(new Intent(this, BuyDataPackageActivity.class), REQUEST_CODE_BUY_VIP);
                break;

            //用户反馈
            case R.id.user_info_feedback_ll:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
        }
    }

    /**
     * @explain Activity返回
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_CODE_USER_SETTING:
                if(resultCode == RESULT_OK) {
                    // When a settings result carries logout_status=true, the same intent is passed
                    // on to this screen's caller and the screen closes, so the logout reaches
                    // whoever opened it. A missing extra counts as false and only redraws.
                    if(data != null && data.getBooleanExtra("logout_status", false)) {
                        setResult(RESULT_OK, data);
                        this.finish();
                    }
                    else
                        initUserInfoView();
                }
                break;

            case REQUEST_CODE_BUY_VIP:
                // Android calls onActivityResult before onResume, so even a cancelled purchase is
                // followed by a fresh fetch; on RESULT_OK the cached user is drawn at once and
                // then redrawn when that fetch returns.
                if(resultCode == RESULT_OK)
                    initUserInfoView();
                break;
        }
    }

    /**
     * @explain 获取用户资料
     * */
    private void getUserInfo() {
        // Posts with the user's token and an empty body; the response JSON is parsed directly into
        // a User.
        HttpClient.getInstance(this).post("https://server.example/client/user/detail", app.getUserToken(), "", new HttpCallBack() {

            @Override
            public void onHttpSuccess(String json) {
                User user = GsonUtil.parserJsonToBean(json, User.class);
                // A response that doesn't parse to a User is ignored, which leaves both the cache
                // and the screen unchanged.
                if(user != null) {
                    //保存用户资料
                    app.setUser(user);
                    //初始化用户资料视图
                    initUserInfoView();
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                // Clears the cached user only when the server itself refused (not on -1, no
                // connection, or -2, no usable answer), and does not redraw, so the screen keeps
                // the last values it showed.
                if (error.getCode() != -1 && error.getCode() != -2) {
                    app.clearUser();
                }
            }
        });
    }

    private void getActVipInfo() {
        // GETs the activity flag with the user's token and no parameters; the result decides only
        // whether the activity icon shows and what its click forwards.
        HttpClient.getInstance(this).get("https://server.example/client/systemConfig/isOpenVipActivity", app.getUserToken(), null, new HttpCallBack() {

            @Override
            public void onHttpSuccess(String json) {
                // Overwrites actVip even when parsing yields null, so a later icon click forwards
                // that null.
                actVip = GsonUtil.parserJsonToBean(json, ActVip.class);

                // The icon shows only when a parsed response reports the activity as open; a null
                // parse and a closed flag both give GONE.
                if(actVip != null && actVip.isOpenVipActivity())
                    actVipImageView.setVisibility(View.VISIBLE);
                else
                    actVipImageView.setVisibility(View.GONE);
            }

            // On failure nothing changes: the icon keeps its visibility and actVip keeps its
            // previous value.
            @Override
            public void onHttpFailure(HttpError error) {

            }
        });
    }

    /**
     * @explain 初始化用户资料视图
     * */
    private void initUserInfoView() {
        // With no cached user nothing is drawn, so every view keeps its text from the layout or
        // from the previous draw.
        if(app.getUser_2() == null)
            return;

        //用户头像
        app.userIconLoader(app.getUser_2().getHeadImg(), userIconImageView);
        //用户VIP标识
        userVipImageView.setVisibility(app.getUser_2().isVip() ? View.VISIBLE : View.GONE);

        //初始化用户昵称
        String nickname = app.getUser_2().getNickname();
        nickname = TextUtils.isEmpty(nickname) ? "--" : nickname;
        nicknameTextView.setText(nickname);
        //行业和专业
        String industry = app.getUser_2().getIndustry();
        industry = TextUtils.isEmpty(industry) ? "--" : industry;
        String job = app.getUser_2().getJob();
        // Null or empty values become "--", so a user with an industry but no job shows "industry
        // | --".
        job = TextUtils.isEmpty(job) ? "--" : job;

        //个人已使用空间
        String userUsedFoldSize = app.getUser_2().getTotalUsedFoldSize() > 1024 ? String.format("%.2f", app.getUser_2().getTotalUsedFoldSize() / 1024) + "GB" : String.format("%.2f", app.getUser_2().getTotalUsedFoldSize()) + "MB";
        //个人总空间
        String userTotalFoldSize = app.getUser_2().getTotalFoldSize() > 1024 ?  String.format("%.2f", (double)app.getUser_2().getTotalFoldSize()/1024) + "GB" : app.getUser_2().getTotalFoldSize() + "MB";

        //团队已使用空间
        String teamUsedFoldSize = app.getUser_2().getTotalUsedTeamSize() > 1024 ? String.format("%.2f", app.getUser_2().getTotalUsedTeamSize() / 1024) + "GB" :  String.format("%.2f", app.getUser_2().getTotalUsedTeamSize()) + "MB";
        //团队总空间
        String teamTotalFoldSize = app.getUser_2().getTotalTeamSize() > 1024 ? String.format("%.2f", (double)app.getUser_2().getTotalTeamSize() /1024 ) + "GB" : app.getUser_2().getTotalTeamSize() + "MB";

        // Sizes are held in MB and switch to GB only above 1024, so exactly 1024 stays in MB. Used
        // sizes go straight into %.2f, which needs a floating value: 1536 becomes "1.50GB" and 300
        // becomes "300.00MB". Totals are cast to double only in the GB branch, so 2048 becomes
        // "2.00GB" while 500 stays "500MB" with no decimals. String.format uses the default
        // locale, so the decimal mark can be a comma.
        foldSizeTextView.setText("个人容量" +"  " + userUsedFoldSize + "/" + userTotalFoldSize);
        // Further down, a ranking of 0 or less shows the not-on-list text, while a ranking of 5 is
        // put into ranking_txt as "5". The personal dot shows if either the message count or the
        // notice count is above zero.
        teamSizeTextView.setText("项目容量" +"  " + teamUsedFoldSize + "/" + teamTotalFoldSize);

        //行业&专业
        industryJobTextView.setText(industry + " | " + job);

        //拍照数
        takePictureCountTextView.setText(String.valueOf(app.getUser_2().getTakeNum()));

        //项目数
        projectCountTextView.setText(String.valueOf(app.getUser_2().getTeamNum()));
        //项目成员数
        projectMemberTextView.setText(String.valueOf(app.getUser_2().getTeamMemberNum()));
        //项目照片数
        projectPictureTextView.setText(String.valueOf(app.getUser_2().getTeamPhotoNum()));

        //我的邀请码
        inviteCodeTextView.setText(app.getUser_2().getSelfCode());
        //邀请记录
        inviteRecordTextView.setText(getString(R.string.invited) + app.getUser_2().getInviteTol() + getString(R.string.person));

        //项目群消息点
        projectGroupDotView.setVisibility(app.getUser_2().getTeamMessageNum() > 0 ? View.VISIBLE : View.GONE);
        //个人消息点
        myMessageDotView.setVisibility(app.getUser_2().getMessageNum() > 0 || app.getUser_2().getNoticeMessageNum() > 0 ? View.VISIBLE : View.GONE);

        //我的排名
        if(app.getUser_2().getRanking() <= 0)
            inviteRankingTextView.setText(R.string.not_on_list);
        else
            inviteRankingTextView.setText(String.format(getString(R.string.ranking_txt), String.valueOf(app.getUser_2().getRanking())));

        //Vip会员
        int isVip = app.getUser_2().getVipStatus();
        // Status 1 shows the expired text in red. Status 2 shows the expiry string, or "--" when
        // it is empty, in the subtext colour. Status 3 shows the forever text. Any other value,
        // such as 0, leaves the text and colour from the previous draw.
        if(isVip == 1) {
            vipTimeTextView.setText(R.string.expired);
            vipTimeTextView.setTextColor(Color.RED);
        }
        else if(isVip == 2) {
            String vipExpiredDtm = app.getUser_2().getVipExpiredDtm();
            vipExpiredDtm = !TextUtils.isEmpty(vipExpiredDtm) ? vipExpiredDtm : "--";
            vipTimeTextView.setText(vipExpiredDtm);
            // The colour is reset here because an earlier draw with status 1 may have turned the
            // text red; the same holds for status 3 below.
            vipTimeTextView.setTextColor(ActivityCompat.getColor(this, R.color.subtext));
        }
        else if(isVip == 3) {
            vipTimeTextView.setText(R.string.forever);
            vipTimeTextView.setTextColor(ActivityCompat.getColor(this, R.color.subtext));
        }
    }
}
