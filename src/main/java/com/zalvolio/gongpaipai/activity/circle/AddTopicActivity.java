/*
 * Shows the add-topic screen under a translucent status bar with dark status-bar icons, and closes
 * itself when the back button is tapped, handing no data back to the caller.
 */
package com.zalvolio.gongpaipai.activity.circle;

import android.os.Bundle;
import android.view.View;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;

public class AddTopicActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_add_topic);
        findViewById(R.id.add_topic_back_imgBtn).setOnClickListener(this);
    }

    /**
     * The back button is the only view wired to this listener, so its id is the only case handled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_topic_back_imgBtn:
                this.finish();
                break;
        }
    }
}
