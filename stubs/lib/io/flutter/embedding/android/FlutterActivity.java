/*
 * Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android), which no registry here
 * serves. A plain stand-in for the engine's host activity: there is no Flutter engine, so it
 * shows an empty surface where the engine would draw.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class FlutterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
