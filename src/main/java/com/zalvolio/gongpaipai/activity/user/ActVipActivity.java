/*
 * Shows the user's progress in an invitation-based VIP campaign. onCreate binds the views and
 * fills the campaign date range from the serialized "act_vip_item" extra, then getActVipInviteList
 * fetches the user's invite records with the user token. On success initActView picks one of four
 * stages from the record count, sets the two description lines and loads up to six avatars. A
 * loading dialog covers the request, and a failed request only dismisses it, leaving the stage
 * views as laid out.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.ActVip;
import com.zalvolio.gongpaipai.model.user.ActVipUser;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

public class ActVipActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Campaign passed in by the launching screen; only its start and end dates are read here, and
     * when it is null the time label keeps its layout text.
     */
    private ActVip actVip;
    /**
     * Stays null until the response arrives, and is also null when parsing yields nothing;
     * initActView treats null as zero invites.
     */
    private List<ActVipUser> actVipUserList;
    private TextView desc1TextView;
    private TextView desc2TextView;
    private LinearLayout stageLayout;
    /**
     * Six avatar slots in layout order: slot i shows the i-th invite record's avatar, and the
     * stage logic hides trailing slots.
     */
    private CircleImageView[] inviteImageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_act_vip);

        findViewById(R.id.act_vip_back_imgBtn).setOnClickListener(this);
        desc1TextView = findViewById(R.id.act_vip_desc_1_txt);
        desc2TextView = findViewById(R.id.act_vip_desc_2_txt);
        stageLayout = findViewById(R.id.act_vip_stage_ll);
        inviteImageViews = new CircleImageView[6];
        inviteImageViews[0] = findViewById(R.id.act_vip_invite_1_img);
        inviteImageViews[1] = findViewById(R.id.act_vip_invite_2_img);
        inviteImageViews[2] = findViewById(R.id.act_vip_invite_3_img);
        inviteImageViews[3] = findViewById(R.id.act_vip_invite_4_img);
        inviteImageViews[4] = findViewById(R.id.act_vip_invite_5_img);
        inviteImageViews[5] = findViewById(R.id.act_vip_invite_6_img);
        findViewById(R.id.act_vip_invite_btn).setOnClickListener(this);
        TextView timeTextView = findViewById(R.id.act_vip_time_txt);

        Intent intent = getIntent();
        actVip = (ActVip) intent.getSerializableExtra("act_vip_item");
        // Both dates must be non-empty, so a half-filled range such as "start ~ " is never shown.
        if (actVip != null && !TextUtils.isEmpty(actVip.getVipActivityStartDate()) && !TextUtils.isEmpty(actVip.getVipActivityEndDate())) {
            timeTextView.setText(getString(R.string.act_time) + ": " + actVip.getVipActivityStartDate() + " ~ " + actVip.getVipActivityEndDate());
        }

        // Started only after every view is bound, because the success callback writes to those
        // views.
        getActVipInviteList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_vip_back_imgBtn: {
                finish();
                break;
            }
            case R.id.act_vip_invite_btn: {
                Intent intent = new Intent(this, InviteFriendActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    private void getActVipInviteList() {
        showLoadingDialog();
        HttpClient.getInstance(this).get("https://invitecode.example/client/activity/myInviteRecord", app.getUserToken(), null, new HttpCallBack() {

            @Override
            public void onHttpSuccess(String result) {
                dismissLoadingDialog();
                // The parsed list feeds initActView directly, so an empty or unparseable response
                // lands in the first stage.
                actVipUserList = GsonUtil.parserJsonToBeans(result, ActVipUser.class);
                initActView();
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
            }
        });
    }

    private void initActView() {
        stageLayout.setVisibility(View.VISIBLE);

        int inviteCount = actVipUserList == null ? 0 : actVipUserList.size();
        // Fewer than 3 invites: for example, 1 invite formats 3 - 1 = 2 into the text, and only
        // the first three avatar slots stay visible.
        if (inviteCount < 3) {
            desc1TextView.setText(String.format(getString(R.string.act_vip_desc_2_txt), (3 - inviteCount), 1));
            highLightText(desc1TextView, 2, 4, ActivityCompat.getColor(this, R.color.vip_year_txt));
            desc2TextView.setVisibility(View.GONE);
            inviteImageViews[3].setVisibility(View.GONE);
            inviteImageViews[4].setVisibility(View.GONE);
            inviteImageViews[5].setVisibility(View.GONE);

        } else if (inviteCount < 5) {
            // 3 or 4 invites: for example, with 4 the second line gets 5 - 4 = 1, and only the
            // sixth slot is hidden.
            desc1TextView.setText(String.format(getString(R.string.act_vip_desc_1_txt), 1));

            desc2TextView.setVisibility(View.VISIBLE);
            desc2TextView.setText(String.format(getString(R.string.act_vip_desc_2_txt1), (5 - inviteCount), 1));
            highLightText(desc2TextView, 3, 5, ActivityCompat.getColor(this, R.color.vip_year_txt));
            inviteImageViews[5].setVisibility(View.GONE);

        } else if (inviteCount < 6) {
            // Exactly 5 invites: the second line gets 6 - 5 = 1, and all six slots stay visible.
            desc1TextView.setText(String.format(getString(R.string.act_vip_desc_1_txt), 2));

            desc2TextView.setVisibility(View.VISIBLE);
            desc2TextView.setText(String.format(getString(R.string.act_vip_desc_2_txt1), (6 - inviteCount), 1));
            highLightText(desc2TextView, 3, 5, ActivityCompat.getColor(this, R.color.vip_year_txt));

        } else {
            // Six or more invites show the finished text and hide the second line.
            desc1TextView.setText(R.string.act_vip_stage_finish_txt);
            desc2TextView.setVisibility(View.GONE);
        }

        if (actVipUserList != null && actVipUserList.size() > 0) {
            for (int i = 0; i < actVipUserList.size(); i++) {
                // Guards the six-slot array, so records beyond the sixth are skipped instead of
                // overflowing it.
                if (i < 6) {
                    app.userIconLoader(actVipUserList.get(i).getBeInviteHeadImg(), inviteImageViews[i]);
                }
            }
        }
    }

    /**
     * Recolours characters [start, end) of the text the view already holds, so it must run after
     * setText; for example, 2 and 4 colour the third and fourth characters. The offsets are fixed,
     * so they only match as long as the formatted strings keep that layout.
     */
    private void highLightText(TextView textView, int start, int end, int color) {
        String content = textView.getText().toString();
        SpannableString spannableString = new SpannableString(content);
        spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
