/*
 * A service that combines accelerometer and magnetometer readings into a compass heading and
 * broadcasts it. onCreate registers for both sensors, or stops the service if either one is
 * missing; onDestroy unregisters. Each event replaces the latest reading for its sensor type,
 * rebuilds the rotation matrix, remaps it for the current screen rotation and works out the
 * orientation. At most once a second the azimuth goes out in degrees as ACTION_SENSOR, under
 * EXTRA_ANGLE_X.
 */
package com.zalvolio.gongpaipai.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class SensorService extends Service implements SensorEventListener {

    public static final String ACTION_SENSOR =
            "com.zalvolio.gongpaipai.service.SensorService.ACTION_SENSOR";
    public static final String EXTRA_ANGLE_X =
            "com.zalvolio.gongpaipai.service.SensorService.EXTRA_ANGLE_X";

    private SensorManager sensorManager;
    private long startTime;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients get the heading by listening for the broadcast.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (aSensor != null && mSensor != null) {
            sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sensorManager.unregisterListener(this);
    }

    /**
     * Start as zeros and are later replaced, not changed in place, by copies of each event's
     * values.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];
    private Display display;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the framework may reuse the event's values array.
            accelerometerValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();
        }

        float[] r = new float[9];
        float[] values = new float[3];
        float[] values1 = new float[9];
        // The inclination matrix is passed as null because only the rotation matrix is needed.
        SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticValues);
        int[] axis = getAxis();
        // Remapping measures the azimuth against the screen's current orientation rather than the
        // device's natural axes.
        SensorManager.remapCoordinateSystem(r, axis[0], axis[1], values1);
        SensorManager.getOrientation(values1, values);
        // Broadcast the azimuth at most once per second
        if (System.currentTimeMillis() - startTime > 1000L) {
            startTime = System.currentTimeMillis();
            // values[0] is the azimuth in radians, from -π to π; -90° becomes 270°, so the result
            // falls in 0 to 360.
            float angleX = (float) Math.toDegrees(values[0]);
            if (angleX < 0) {
                angleX += 360;
            }

            Intent intent = new Intent(ACTION_SENSOR);
            intent.putExtra(EXTRA_ANGLE_X, angleX);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Picks the remap axes for the display rotation; ROTATION_90, for example, maps X to Y and Y
     * to minus X, and 0 or any other value leaves the axes as they are.
     */
    private int[] getAxis() {
        int x, y;
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Y;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                x = SensorManager.AXIS_X;
                y = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Y;
                y = SensorManager.AXIS_X;
                break;
            default:
                x = SensorManager.AXIS_X;
                y = SensorManager.AXIS_Y;
                break;
        }
        return new int[]{x, y};
    }

}
