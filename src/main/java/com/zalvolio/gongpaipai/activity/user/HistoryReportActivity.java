/*
 * Shows the signed-in user's avatar, VIP badge, nickname and an all-time summary passed in by the
 * caller, then loads the user's past monthly reports from the server into a list. onCreate binds
 * the views, reads the summary extra and fills the header from app.getUser_2() before it starts
 * the request. The HTTP callback switches between the empty-state text and the list, and hands the
 * parsed reports to a HistoryReportAdapter.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.HistoryReportAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.Report;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

public class HistoryReportActivity extends BaseActivity implements View.OnClickListener {

    private CircleImageView userIconImageView;
    private ImageView userVipImageView;
    private TextView nicknameTextView;
    private TextView allReportTextView;
    private TextView emptyTextView;
    private ListView listView;

    /**
     * Summary read from the "all_report" intent extra. It may be null, and then the summary line
     * keeps its layout text.
     */
    private Report allReport;
    private List<Report> reportList;
    private HistoryReportAdapter historyReportAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_history_reprot);

        findViewById(R.id.history_reprot_back_imgBtn).setOnClickListener(this);
        userIconImageView = findViewById(R.id.history_report_icon_img);
        userVipImageView = findViewById(R.id.history_report_vip_img);
        nicknameTextView = findViewById(R.id.history_report_nickname_txt);
        allReportTextView = findViewById(R.id.history_report_all_report_txt);
        emptyTextView = findViewById(R.id.history_report_empty_txt);
        listView = findViewById(R.id.history_report_listView);

        // Must run before initUserInfoView, which reads allReport to build the summary line.
        allReport = (Report) getIntent().getSerializableExtra("all_report");

        initUserInfoView();
        getHistoryReport();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.history_reprot_back_imgBtn:
                finish();
                break;

        }
    }

    private void initUserInfoView() {
        // With no user the method returns before the summary line as well, so a passed-in
        // allReport is not shown either.
        if (app.getUser_2() == null) return;

        app.userIconLoader(app.getUser_2().getHeadImg(), userIconImageView);
        userVipImageView.setVisibility(app.getUser_2().isVip() ? View.VISIBLE : View.GONE);

        String nickname = app.getUser_2().getNickname();
        // An empty or null nickname is shown as "--".
        if (TextUtils.isEmpty(nickname)) nickname = "--";
        nicknameTextView.setText(nickname);

        if (allReport != null) {
            // The all_report format string receives two strings, the working-day count first and
            // the take count second; for example 22 and 5 are passed as "22" and "5" in that
            // order.
            allReportTextView.setText(String.format(getString(R.string.all_report), String.valueOf(allReport.getWorkDayNum()), String.valueOf(allReport.getTakeNum())));
        }
    }

    private void getHistoryReport() {
        showLoadingDialog();
        HttpClient.getInstance(this).post("https://api.example/client/userTakeRecord/monthReportHistory", app.getUserToken(), "", new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();
                // The body is parsed as a JSON array of Report. A null result and an empty list
                // both take the empty-state branch.
                reportList = GsonUtil.parserJsonToBeans(json, Report.class);
                if (reportList == null || reportList.size() == 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // The adapter is created and attached once. Any later load reuses it through
                    // refresh instead of setting a new adapter on the list.
                    if (historyReportAdapter == null) {
                        historyReportAdapter = new HistoryReportAdapter(HistoryReportActivity.this, reportList);
                        listView.setAdapter(historyReportAdapter);
                    } else {
                        historyReportAdapter.refresh(reportList);
                    }
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                // The loading dialog is closed on both paths before any UI change.
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }
}
