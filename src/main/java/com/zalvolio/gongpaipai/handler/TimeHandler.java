/*
 * Turns millisecond timestamps and Dates into display strings. Instance methods use weekday names
 * loaded from resources at construction and offer seven numbered layouts. These can be reached one
 * at a time through getFormat or all at once through getAllFormat, whose array index equals the
 * layout number. Static helpers cover fixed patterns, a mm:ss countdown, month strings, parsing, a
 * five-minute test and a relative label such as 刚刚, 昨天 or a weekday. Every formatter builds a
 * fresh SimpleDateFormat in the device's default time zone, so no formatter state is shared
 * between calls.
 */
package com.zalvolio.gongpaipai.handler;

import android.content.Context;
import android.text.TextUtils;

import com.zalvolio.gongpaipai.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 时间处理者
 */
public class TimeHandler {

	/**
	 * Holds names indexed by Calendar.DAY_OF_WEEK minus one, so the resource array must start with
	 * Sunday and hold at least seven entries, or the weekday layouts throw.
	 */
	private String[] weekDays;

    public TimeHandler(Context context) {
        weekDays = context.getResources().getStringArray(R.array.week_array);
    }

	/**
	 * 返回格式: 0:yyyy.MM.dd HH:mm
	 * @param time
	 * @return
	 */
	private String getFormat0(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(calendar.getTime());
	}

    /**
     * 返回格式: 1:yyyy.MM.dd 星期几
     * @param time
     * @return
     */
    private String getFormat1(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, giving indexes 0 to 6; a Saturday
        // time picks weekDays[6].
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekIndex < 0) {
            weekIndex = 0;
        }
        return format.format(calendar.getTime()) + " " + weekDays[weekIndex];
    }

    /**
     * 返回格式: 2:星期几 HH:mm
     * @param time
     * @return
     */
    private String getFormat2(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekIndex < 0) {
            weekIndex = 0;
        }
        return weekDays[weekIndex] + " " + format.format(calendar.getTime());
    }

	/**
	 * 返回格式: 3:yyyy.MM.dd
	 * @param time
	 * @return
	 */
	public String getFormat3(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return new SimpleDateFormat("yyyy.MM.dd").format(calendar.getTime());
	}

    /**
     * 返回格式: 4:yyyy.MM.dd 星期几 HH:mm
     * @param time
     * @return
     */
    private String getFormat4(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat format0 = new SimpleDateFormat("yyyy.MM.dd");
        SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekIndex < 0) {
            weekIndex = 0;
        }
        // Both patterns format the same Calendar instant, so the date, weekday and time always
        // agree.
        return format0.format(calendar.getTime()) + " " + weekDays[weekIndex]
                + " " + format1.format(calendar.getTime());
    }

    /**
     * 返回格式: 5:星期几
     * @param time
     * @return
     */
    private String getFormat5(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekIndex < 0) {
            weekIndex = 0;
        }
        return weekDays[weekIndex];
    }

    /**
     * 返回格式: 6:HH:mm
     * @param time
     * @return
     */
    private String getFormat6(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return new SimpleDateFormat("HH:mm").format(calendar.getTime());
    }




	/**
	 * 返回所有格式
	 * @param time
	 * @return
	 */
	public String[] getAllFormat(long time) {
		// Slot k holds layout k, the same string getFormat(k, time) returns for k from 0 to 6.
		String[] allFormat = new String[7];
		allFormat[0] = getFormat0(time);
		allFormat[1] = getFormat1(time);
        allFormat[2] = getFormat2(time);
        allFormat[3] = getFormat3(time);
		allFormat[4] = getFormat4(time);
        allFormat[5] = getFormat5(time);
        allFormat[6] = getFormat6(time);
		return allFormat;
	}

	/**
	 * 根据收到的格式类型返回对应的格式时间字符串
	 * @param type
	 * @param time
	 * @return
	 */
	public String getFormat(int type, long time) {
        // Types 1 to 6 select their layout; 0 and every other value, including negatives, fall
        // through to layout 0.
        if (type == 1) {
            return getFormat1(time);
        } else if (type == 2) {
            return getFormat2(time);
        } else if (type == 3) {
            return getFormat3(time);
        } else if (type == 4) {
            return getFormat4(time);
        } else if (type == 5) {
            return getFormat5(time);
        } else if (type == 6) {
            return getFormat6(time);
        } else {
            return getFormat0(time);
        }
	}

	/**
	 * 返回格式:  yyyy年M月d日
	 * @param time
	 * @return
	 */
	public static String getDate(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return new SimpleDateFormat("yyyy年M月d日").format(calendar.getTime());
	}

	/**
	 * 格式化倒计时
	 * @param second 单位:秒
	 * @return
	 */
	public static String formatTimer(long second) {
		// Splits whole seconds into minutes and remainder and zero-pads each below 10, so 125
		// gives 2 and 5, shown as 02:05. Minutes are not capped, so 3700 gives 61:40.
		long min = second / 60;
		long sec = second - 60 * min;
		String timer = (min < 10 ? "0" + min : "" + min) + ":"
				+ (sec < 10 ? "0" + sec : "" + sec);
		return timer;
	}

	/**
	 * 获取格式为: yyyy-MM-dd HH:mm:ss
	 * @param time
	 * @return
     */
	public static String getRecordFormat(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
	}

	/**
	 * 获取上个月，格式: yyyy-MM
	 * @return
     */
	public static String getLastMonth() {
		return getLastMonth(Calendar.getInstance());
	}

	/**
	 * Moves the supplied Calendar itself back one month, so a caller passing its own Calendar sees
	 * it changed; the public overload passes the current time.
	 */
	static String getLastMonth(Calendar cal) {
		// add() keeps the day inside a shorter month (31 Mar -> Feb) and rolls January back to December
		cal.add(Calendar.MONTH, -1);
        return new SimpleDateFormat("yyyy-MM").format(cal.getTime());
	}

	/**
	 * 获取当前月份
	 * @return
     */
	public static String getNowMonth() {
		Calendar cal = Calendar.getInstance();
		return new SimpleDateFormat("yyyy-MM").format(cal.getTime());
	}


    /**
     * 字符串转时间
     * @param strDate
     * @return
     */
    public static Date strToDate(String strDate) {
        // A null or empty string, or one not matching yyyy-MM-dd HH:mm:ss, yields the current time
        // instead of null, so callers cannot tell a failed parse from now.
        if (!TextUtils.isEmpty(strDate)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return format.parse(strDate);
            } catch (ParseException e) {
            }
        }
        return new Date();
    }

    /**
     * 判断是否在5分钟内发送了信息
     * @param sentTime 发送时间
     * @param currentTime 当前时间
     * @return true:在5分钟内, false:超过5分钟
     */
    public static boolean isWhitIn5Minute(Date sentTime, Date currentTime) {
        // The difference is truncated to whole minutes, so 5 minutes 59 seconds counts as 5 and
        // returns true, while 6 minutes returns false. A sentTime later than currentTime gives a
        // negative value and also returns true; both arguments must be non-null.
        long timeDiff = (currentTime.getTime() - sentTime.getTime()) / 60000;
        if (timeDiff > 5){
            return false;
        } else{
            return true;
        }
    }


    /**
     *  自动返回 刚刚/HH:mm/昨天/前天/周几/日期 格式的时间
     * @param nonFormatDate
     * @param mustIncludeTime 非当天时是否追加 HH:mm
     * @return 格式化后的时间字符串
     */
    public static String getTimeStringAutoShort(Date nonFormatDate, boolean mustIncludeTime) {

        String result = "";
        try {
            // The current date is split into year, 1-based month and day so the message date can
            // be compared field by field in local time.
            GregorianCalendar currentMFDMsgCalendar = new GregorianCalendar();
            Date curDateTemp = new Date();
            currentMFDMsgCalendar.setTime(curDateTemp);
            int curYear = currentMFDMsgCalendar.get(Calendar.YEAR);
            int curMonth = currentMFDMsgCalendar.get(Calendar.MONTH)+1;//月份从0算起
            int curDay = currentMFDMsgCalendar.get(Calendar.DAY_OF_MONTH);

            GregorianCalendar msgTimeCalendar = new GregorianCalendar();
            msgTimeCalendar.setTime(nonFormatDate);
            int msgYear = msgTimeCalendar.get(Calendar.YEAR);
            int msgMonth = msgTimeCalendar.get(Calendar.MONTH)+1;
            int msgDay = msgTimeCalendar.get(Calendar.DAY_OF_MONTH);
            // The time suffix is built once with a leading space and is appended only to the
            // yesterday, day-before, weekday and date labels; same-day results ignore it.
            String timeStr = mustIncludeTime ? " " + getTimeString(nonFormatDate, "HH:mm") :  "";


            // Yesterday and weekday labels are tried only within the current calendar year, so a
            // message from the last day of the previous year is shown as a date.
            if (curYear == msgYear) {
                long curTimeMillis = currentMFDMsgCalendar.getTimeInMillis();
                long msgTimeMills = msgTimeCalendar.getTimeInMillis();
                long timeDiff = curTimeMillis - msgTimeMills;

                if (curMonth == msgMonth && curDay == msgDay) { // 同一天

                    // Under 60000 ms on the same day gives 刚刚; a message time in the future also
                    // has a negative difference and lands here.
                    if (timeDiff < (60 * 1000)) {
                        result = "刚刚";
                    }else{
                        result = getTimeString(nonFormatDate, "HH:mm");
                    }

                }else{// 当年，非今天

                    // New calendars start at now and are shifted back one and two days. add()
                    // carries across month ends, so on the first of a month, yesterday is the last
                    // day of the previous month.
                    GregorianCalendar yesterdayMFDMsgCalendar = new GregorianCalendar();
                    yesterdayMFDMsgCalendar.add(Calendar.DATE, -1);
                    GregorianCalendar truebyMFDMsgCalendar = new GregorianCalendar();
                    truebyMFDMsgCalendar.add(Calendar.DATE, -2);

                    if (msgMonth == yesterdayMFDMsgCalendar.get(Calendar.MONTH)+1
                            && msgDay == yesterdayMFDMsgCalendar.get(Calendar.DAY_OF_MONTH)) {// 昨天

                        result = "昨天" + timeStr;
                    }else if(msgMonth == truebyMFDMsgCalendar.get(Calendar.MONTH)+1
                            && msgDay == truebyMFDMsgCalendar.get(Calendar.DAY_OF_MONTH)){//前天

                        result = "前天" + timeStr;
                    }else{
                        // Whole hours since the message. Below 168 the weekday is shown, so a
                        // message 78 hours old from three days back gives its weekday name plus
                        // the suffix.
                        long lX = ( timeDiff / (1000 * 60 * 60) );
                        if (lX < (24 * 7)) {//一周之内，显示周几
                            String[] mfdWEEK = new String[7];
                            String[] mfdWeek = { "周日", "周一", "周二",
                                    "周三", "周四", "周五", "周六" };
                            System.arraycopy(mfdWeek, 0, mfdWEEK, 0, 7);

                            result = mfdWEEK[msgTimeCalendar.get(Calendar.DAY_OF_WEEK) - 1] + timeStr;
                        }else{//一周外，显示日期
                            result = getTimeString(nonFormatDate, "yyyy/M/d")+timeStr;
                        }
                    }
                }
            }
            else {// 非今年
                // Other years always show the full date as yyyy/M/d, without padding on month or
                // day.
                result = getTimeString(nonFormatDate, "yyyy/M/d")+timeStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, such as a null date, is printed and leaves result as the empty string.
        return result;
    }

    /**
     * Formats with any SimpleDateFormat pattern in the default zone; an invalid pattern or a null
     * date returns an empty string instead of throwing.
     */
    public static String getTimeString(Date nonFormatDate, String parttern) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(parttern);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String sdf = simpleDateFormat.format(nonFormatDate);
            return sdf;
        } catch (Exception e) {
            return "";
        }
    }
}
