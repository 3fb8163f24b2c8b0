/*
 * Hosts the Flutter UI and, on each creation, pre-initializes the Umeng SDK with an app key and
 * channel, then enables its logging.
 */
package com.example.flutter_gpp;

import android.os.Bundle;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

import android.support.annotation.Nullable;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Android requires this superclass call, and making it first lets Flutter set up before
        // the SDK calls.
        super.onCreate(savedInstanceState);

        // 预初始化
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "Umeng");

        // 设置日志
        UMConfigure.setLogEnabled(true);

        Log.i("UMLog", "onCreate@MainActivity");
    }
}
