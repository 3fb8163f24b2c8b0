/*
 * Turns a compass angle in degrees into a degree value followed by a localized direction name in
 * parentheses.
 */
package com.zalvolio.gongpaipai.handler;

import android.content.Context;

import com.zalvolio.gongpaipai.R;

public class AngleHandler {
    private Context context;

    public AngleHandler(Context context){
        this.context = context;
    }

    public String getAngleStr(float angle){
        // Rounds, then clamps to 0 to 360; for example 359.6 rounds to 360 and reads as north with
        // 0°, and -5 becomes 0.
        int angleFloat = Math.round(angle);

        if (angleFloat < 0){
            angleFloat = 0;
        }

        if(angleFloat > 360){
            angleFloat = 360;
        }

        // Exact cardinal points print 0° with their name; angles between them keep their own
        // degree, so 45.4 gives 45° with R.string.east_north.
        if(angleFloat == 0 || angleFloat == 360){
            return format(0, R.string.north);
        }else if(angleFloat > 0 && angleFloat < 90) {
            return format(angleFloat, R.string.east_north);
        }else if(angleFloat == 90){
            return format(0, R.string.east);
        }else if(angleFloat > 90 && angleFloat < 180) {
            return format(angleFloat, R.string.east_south);
        }else if(angleFloat == 180){
            return format(0, R.string.south);
        }else if(angleFloat > 180 && angleFloat < 270) {
            return format(angleFloat, R.string.western_south);
        }else if(angleFloat == 270){
            return format(0, R.string.western);
        }else if(angleFloat > 270 && angleFloat < 360) {
            return format(angleFloat, R.string.south_north);
        }
        return "";
    }

    private String format(int degree, int resId){
        return degree + "°" + "(" + context.getString(resId) + ")";
    }
}
