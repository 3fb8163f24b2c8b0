/*
 * Hosts a history list of project groups in the fold_content container under a fixed title. The
 * int "type" extra, defaulting to 0, is read in onCreate and passed to the list fragment as its
 * "type" argument. On recreation the existing fragment is fetched back from the manager instead of
 * being added again.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.fragment.HistoryGroupListFragment;

public class HistoryGroupActivity extends BaseActivity implements View.OnClickListener {
    private FragmentManager fragmentManager;
    private TextView titleTextView;

    HistoryGroupListFragment historyGroupListFragment;

    /**
     * Stays 0 when the starting intent carries no "type" extra.
     */
    private int type =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        // Reuses the gallery layout, which supplies the back button, the title view and the
        // fold_content container.
        setContentView(R.layout.activity_fold_gallery);
        type = getIntent().getIntExtra("type",0);
        fragmentManager = getSupportFragmentManager();
        findViewById(R.id.project_group_back_imgBtn).setOnClickListener(this);
        titleTextView=(TextView)findViewById(R.id.fold_title_txt);
        titleTextView.setText("历史项目组");
        if (savedInstanceState == null) {
            initContentView();
        } else {
            historyGroupListFragment = (HistoryGroupListFragment) fragmentManager.findFragmentById(R.id.fold_content);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.project_group_back_imgBtn:
                finish();
                break;

        }
    }

    private void initContentView(){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        historyGroupListFragment=new HistoryGroupListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type",type);
        historyGroupListFragment.setArguments(bundle);
        transaction.add(R.id.fold_content, historyGroupListFragment);
        transaction.commit();
    }
}
