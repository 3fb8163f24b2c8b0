/*
 * Formats a latitude and longitude as text in three styles: decimal degrees with N and E,
 * degrees-minutes-seconds, and degrees-minutes behind localized latitude and longitude labels.
 * getFormat picks a style by number and falls back to the decimal style. getAllFormat returns all
 * three in index order.
 */
package com.zalvolio.gongpaipai.handler;

import android.content.Context;

import java.math.BigDecimal;

import com.zalvolio.gongpaipai.R;

public class LatLonHandler {
    private Context context;

    public LatLonHandler(Context context){
        this.context = context;
    }

    private String getFormat0(double lat, double lng){
        return lat + "°N," + lng + "°E";
    }

    private String getFormat1(double lat, double lng){
        String[] dmsLat = toDMS(lat);
        String[] dmsLng = toDMS(lng);
        return dmsLat[0] + "°" + dmsLat[1] + "′" + dmsLat[2] + "″," + dmsLng[0] + "°" + dmsLng[1] + "′" + dmsLng[2] + "″";
    }

    private String getFormat2(double lat, double lng){
        String[] dmsLat = toDMS(lat);
        String[] dmsLng = toDMS(lng);
        return context.getString(R.string.north_latitude) +  dmsLat[0] + "°" + dmsLat[1] + "′," + context.getString(R.string.east_longitude) + dmsLng[0] + "°" + dmsLng[1] + "′";
    }

    /**
     * Splits the plain decimal text at the point: the integer part is the degrees, the fraction
     * times 60 gives the minutes, and that result's fraction times 60 gives the seconds, each
     * truncated. Example: 30.5 gives "30", then 0.5×60 = 30.0 gives "30", then 0.0×60 = 0.0 gives
     * "0".
     */
    private String[] toDMS(Double locationValue){
        String[] arr = new String[3];
        String[] arrValue = BigDecimal.valueOf(locationValue).toPlainString().split("[.]");
        arr[0] = arrValue[0];
        Double decimalValue = Double.parseDouble("0." + arrValue[1]) * 60;
        arrValue = BigDecimal.valueOf(decimalValue).toPlainString().split("[.]");
        arr[1] = arrValue[0];
        decimalValue = Double.parseDouble("0." + arrValue[1]) * 60;
        arrValue = BigDecimal.valueOf(decimalValue).toPlainString().split("[.]");
        arr[2] = arrValue[0];
        return arr;
    }

    public String[] getAllFormat(double lat, double lng){
        String[] locations = new String[3];
        locations[0] = getFormat0(lat, lng);
        locations[1] = getFormat1(lat, lng);
        locations[2] = getFormat2(lat, lng);
        return locations;
    }

    public String getFormat(int format, double lat, double lng){
        String result;
        if(format == 1){
            result = getFormat1(lat, lng);
        }else if(format == 2){
            result = getFormat2(lat, lng);
        }else{
            result = getFormat0(lat, lng);
        }
        return result;
    }
}
