/*
 * Shows the signed-in user's earnings records in a list, loaded by one POST request made when the
 * screen is created. The request carries the user token held by the app object. On success the
 * JSON reply is parsed into a list of WinRecordData and passed to initListView, which shows either
 * the list or an empty-state text. On failure the shared failure view is shown instead. The back
 * button only closes the screen.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.WinRecordListAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.WinRecordData;
import com.zalvolio.gongpaipai.util.GsonUtil;

import java.util.List;

public class WinRecordActivity extends BaseActivity implements View.OnClickListener{

    private ListView listView;
    private TextView emptyTextView;

    private List<WinRecordData> winRecordDataList;
    private WinRecordListAdapter winRecordListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_win_record);

        findViewById(R.id.win_record_back_imgBtn).setOnClickListener(this);

        emptyTextView = (TextView) findViewById(R.id.win_record_empty_txt);
        listView = (ListView) findViewById(R.id.win_record_listView);

        //获取收益记录
        showLoadingDialog();
        // The loading dialog shown just before this request is closed in both callbacks, so it
        // goes away whether the request succeeds or fails.
        HttpClient.getInstance(this).post("https://api.example/client/winRecord/winRecord", app.getUserToken(), "", new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                // The parsed list is kept in a field so that initListView can read it; a null or
                // empty result is handled there the same way.
                winRecordDataList = GsonUtil.parserJsonToBeans(response, WinRecordData.class);
                initListView();
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so any other id falls through
        // without effect.
        switch (v.getId()){
            case R.id.win_record_back_imgBtn:
                finish();
                break;
        }
    }

    /**
     * After each call exactly one of the empty text and the list is visible. The adapter is
     * created only on the first non-empty result and set on the list once; later calls only hand
     * it the new list through refresh, so the ListView keeps the same adapter.
     */
    private void initListView(){
        if(winRecordDataList == null || winRecordDataList.size() == 0){
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }else{
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if(winRecordListAdapter == null){
                winRecordListAdapter = new WinRecordListAdapter(this, winRecordDataList);
                listView.setAdapter(winRecordListAdapter);
            }else{
                winRecordListAdapter.refresh(winRecordDataList);
            }
        }
    }
}
