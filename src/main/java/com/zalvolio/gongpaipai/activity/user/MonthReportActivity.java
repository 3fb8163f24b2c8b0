/*
 * Shows work-day and take counts for one month plus all-time totals, and lets the user share the
 * report as an image. onCreate picks the month from the launching intent and draws the year and
 * month as images. It then fires two independent requests to the same endpoint: one with monthStr
 * for the month figures, and one with an empty body whose result is kept in allReport for the
 * history screen. Sharing renders contentLayout to a file once, reuses that path for every share
 * target, and deletes the file in onDestroy.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.handler.TimeHandler;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.Report;
import com.zalvolio.gongpaipai.util.FileUtil;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.ImageUtil;
import com.zalvolio.gongpaipai.widget.BottomDialog;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 本月报表
 * */
public class MonthReportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values for the "month_report_from" extra; any value other than FROM_MAIN, or a missing
     * extra, shows the current month.
     */
    public static final int FROM_USER_INFO = 1;
    public static final int FROM_MAIN = 2;

    private RelativeLayout contentLayout;
    private TextView workDayTextView,takeTextView,allReportTextView;
    private BottomDialog shareDialog;
    /**
     * sharePath stays empty until the first share and then names the saved image; monthStr is the
     * month sent to the server and is split on "-" for the header images.
     */
    private String sharePath,monthStr;
    /**
     * All-time figures from getReport; null until that request succeeds, and also null if the body
     * does not parse.
     */
    private Report allReport;

    //用户信息
    private CircleImageView userIconImageView;
    private ImageView userVipImageView;
    private TextView nicknameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_month_report);

        findViewById(R.id.month_report_back_imgBtn).setOnClickListener(this);

        contentLayout = findViewById(R.id.month_report_content_rl);
        ImageView yearImageView = findViewById(R.id.month_report_year_img);
        ImageView monthImageView = findViewById(R.id.month_report_month_img);
        workDayTextView = findViewById(R.id.month_report_work_day_txt);
        takeTextView = findViewById(R.id.month_report_take_txt);

        userIconImageView = findViewById(R.id.month_report_icon_img);
        userVipImageView = findViewById(R.id.month_report_vip_img);
        nicknameTextView = findViewById(R.id.month_report_nickname_txt);
        allReportTextView = findViewById(R.id.month_report_all_report_txt);
        findViewById(R.id.month_report_history_report_btn).setOnClickListener(this);
        findViewById(R.id.month_report_share_report_btn).setOnClickListener(this);

        int from = getIntent().getIntExtra("month_report_from", FROM_USER_INFO);
        monthStr = TimeHandler.getNowMonth();
        // When opened with FROM_MAIN, the previous month is shown instead of the current one.
        if(from==FROM_MAIN){
            monthStr = TimeHandler.getLastMonth();
        }

        // Expects a "year-month" string with a two-digit month, so "2024-03" gives the 2024 year
        // image and the month 3 image; ms[1] needs at least one "-" in monthStr.
        String[] ms = monthStr.split("-");
        yearImageView.setImageResource(getYearImageRes(ms[0]));
        monthImageView.setImageResource(getMonthImageRes(ms[1]));

        // Both requests run at once, and only getMonthReport shows the loading dialog.
        getReport();
        getMonthReport();

        initUserInfoView();

        app.getuMengEventHandler().openMonthReport();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.month_report_back_imgBtn:
                finish();
                break;
            case R.id.month_report_history_report_btn:
                Intent intent = new Intent(this, HistoryReportActivity.class);
                Bundle bundle = new Bundle();
                // Passes allReport as it stands now, which is null if getReport has not yet
                // succeeded.
                bundle.putSerializable("all_report", allReport);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.month_report_share_report_btn:
                showShareDialog();
                break;
            case R.id.share_dialog_wx_imgBtn:
                // These share ids belong to the dialog view; showShareDialog registers this
                // activity as their listener, so their clicks arrive here.
                if(shareDialog!=null && shareDialog.isShowing())
                    shareDialog.dismiss();

                // Each share target first closes the dialog and then shares the same rendered
                // file; the trailing 1 or 2 goes to the handler as given.
                app.getWxHandler().shareImage(getSharePath(), 1);
                break;
            case R.id.share_dialog_circle_imgBtn:
                if(shareDialog!=null && shareDialog.isShowing())
                    shareDialog.dismiss();

                app.getWxHandler().shareImage(getSharePath(), 2);
                break;
            case R.id.share_dialog_qq_imgBtn:
                if(shareDialog!=null && shareDialog.isShowing())
                    shareDialog.dismiss();

                app.getQqShareHandler().shareImage(this, null, getSharePath(), 1);
                break;
            case R.id.share_dialog_qzone_imgBtn:
                if(shareDialog!=null && shareDialog.isShowing())
                    shareDialog.dismiss();

                app.getQqShareHandler().shareImage(this, null, getSharePath(), 2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the rendered report image, which exists only after a share.
        if(!TextUtils.isEmpty(sharePath)){
            FileUtil.deleteFile(new File(sharePath));
        }
    }

    private int getYearImageRes(String year){
        // Years 2020 to 2029 each have their own image; any other year, including a malformed one,
        // falls back to the 2029 image.
        int res = R.mipmap.report_year_2029;

        if("2020".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2020;
        }else if("2021".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2021;
        }else if("2022".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2022;
        }else if("2023".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2023;
        }else if("2024".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2024;
        }else if("2025".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2025;
        }else if("2026".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2026;
        }else if("2027".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2027;
        }else if("2028".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2028;
        }else if("2029".equalsIgnoreCase(year)){
            res = R.mipmap.report_year_2029;
        }

        return res;
    }

    private int getMonthImageRes(String month){
        // Only zero-padded "01" to "12" match; anything else, such as "3", falls back to the month
        // 1 image.
        int res = R.mipmap.report_month_1;

        if("01".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_1;
        }else if("02".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_2;
        }else if("03".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_3;
        }else if("04".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_4;
        }else if("05".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_5;
        }else if("06".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_6;
        }else if("07".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_7;
        }else if("08".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_8;
        }else if("09".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_9;
        }else if("10".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_10;
        }else if("11".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_11;
        }else if("12".equalsIgnoreCase(month)){
            res = R.mipmap.report_month_12;
        }

        return res;
    }

    private void getMonthReport(){
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("monthStr", monthStr);
        // Sent with the user token; a body that does not parse gives a no-data toast and leaves
        // both counts as laid out.
        HttpClient.getInstance(this).post("https://api.example/client/userTakeRecord/monthReport", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String content) {
                dismissLoadingDialog();
                Report report = GsonUtil.parserJsonToBean(content, Report.class);
                if(report==null){
                    showToast(R.string.no_data);
                }else{
                    workDayTextView.setText(String.valueOf(report.getWorkDayNum()));
                    takeTextView.setText(String.valueOf(report.getTakeNum()));
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    private void initUserInfoView(){
        // Skipped entirely when there is no user, leaving the header as laid out.
        if(app.getUser_2()!=null){
            app.userIconLoader(app.getUser_2().getHeadImg(), userIconImageView);

            userVipImageView.setVisibility(app.getUser_2().isVip() ? View.VISIBLE : View.GONE);

            String nickname = app.getUser_2().getNickname();
            if(TextUtils.isEmpty(nickname))
                nickname = "--";

            nicknameTextView.setText(nickname);
        }
    }

    private void showShareDialog(){
        // Any dialog still open is dismissed before a new one replaces it, so only one share sheet
        // is shown at a time.
        if(shareDialog!=null && shareDialog.isShowing())
            shareDialog.dismiss();

        shareDialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
        View view = getLayoutInflater().inflate(R.layout.dialog_share_layout, null);
        shareDialog.setContentView(view);
        shareDialog.setCancelable(true);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();

        ImageButton wxImgBtn = view.findViewById(R.id.share_dialog_wx_imgBtn);
        ImageButton circleImgBtn = view.findViewById(R.id.share_dialog_circle_imgBtn);
        ImageButton qqImgBtn = view.findViewById(R.id.share_dialog_qq_imgBtn);
        ImageButton qzoneImgBtn = view.findViewById(R.id.share_dialog_qzone_imgBtn);
        View smsImgBtn = view.findViewById(R.id.share_dialog_sms_imgBtn);
        // The SMS button is hidden, which leaves four share targets.
        smsImgBtn.setVisibility(View.GONE);

        wxImgBtn.setOnClickListener(this);
        circleImgBtn.setOnClickListener(this);
        qqImgBtn.setOnClickListener(this);
        qzoneImgBtn.setOnClickListener(this);
    }

    public String getSharePath(){
        // The image is generated only on the first call; later shares reuse that file, so it shows
        // the layout as it was at the first share.
        if(TextUtils.isEmpty(sharePath)){
            sharePath = app.getOtherImgPath("gpp_report");
            //生成bitmap
            Bitmap bitmap = ImageUtil.viewToBitmap(contentLayout);
            //存到本地
            ImageUtil.bitmapToFile(bitmap, sharePath);
        }

        return sharePath;
    }

    private void getReport(){
        // Same endpoint as getMonthReport but with an empty body; the result is formatted into the
        // all_report string with work days first and takes second.
        HttpClient.getInstance(this).post("https://api.example/client/userTakeRecord/monthReport", app.getUserToken(), "", new HttpCallBack() {
            @Override
            public void onHttpSuccess(String content) {
                allReport = GsonUtil.parserJsonToBean(content, Report.class);
                if(allReport==null){
                    showToast(R.string.no_data);
                }else{
                    allReportTextView.setText(String.format(getString(R.string.all_report) , String.valueOf(allReport.getWorkDayNum()) , String.valueOf(allReport.getTakeNum())));
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                // The failure shows the error view, and there is no loading dialog to dismiss on
                // this path.
                showHttpFailureView(error);
            }
        });
    }
}
