/*
 * Contact screen: it shows the app's version name and, when a contact row is tapped, passes the
 * matching string resource to the inherited copyText.
 */
package com.zalvolio.gongpaipai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.util.ManifestUtil;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_contact_us);

        findViewById(R.id.contact_us_back_imgBtn).setOnClickListener(this);

        TextView versionTxt = (TextView) findViewById(R.id.contact_us_name_version_txt);
        findViewById(R.id.contact_us_qq_group_txt).setOnClickListener(this);
        findViewById(R.id.contact_us_wx_txt).setOnClickListener(this);
        findViewById(R.id.contact_us_gzh_txt).setOnClickListener(this);

        // The text is "V" followed by whatever ManifestUtil returns as the version name.
        versionTxt.setText(new StringBuilder().append("V").append(ManifestUtil.getAppVersionName(this)).toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_us_back_imgBtn:
                finish();
                break;
            // The official-account row copies the app name itself, not a separate contact value.
            case R.id.contact_us_gzh_txt:
                copyText(getString(R.string.app_name));
                break;
            case R.id.contact_us_qq_group_txt:
                copyText(getString(R.string.qq_group_value));
                break;
            case R.id.contact_us_wx_txt:
                copyText(getString(R.string.wx_service_value));
                break;
            default:
                break;
        }
    }

}
