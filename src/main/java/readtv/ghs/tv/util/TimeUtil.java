/*
 * Tracks the offset between the server clock and the device clock, and formats offset-corrected
 * times. setWebTime reads an HTTP Date header, stores the raw header under "Date" and stores the
 * offset in milliseconds under "delta-T". The getters that report network time add "delta-T" to
 * System.currentTimeMillis, so they show local time until setWebTime has run once. The other
 * methods parse or convert time strings in the device's default time zone.
 */
package readtv.ghs.tv.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;

import readtv.ghs.tv.App;
import readtv.ghs.tv.PreferencesManager;

public class TimeUtil {

    private static TimeUtil instance = null;

    private Context context;
    /**
     * Holds the last header passed to setWebTime, which getWeek prefers over the stored copy for
     * the rest of the process.
     */
    private Headers headers;

    /**
     * The shared pattern object used by getWebTime and getLocalTime; the other methods build their
     * own formatter on each call.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 获取单例
     */
    public static TimeUtil getInstance() {
        if (instance == null) {
            synchronized (TimeUtil.class) {
                if (instance == null) {
                    instance = new TimeUtil();
                    instance.context = App.getCurrentApp();
                }
            }
        }
        return instance;
    }

    /**
     * 获取网络时间(String类型)
     */
    public String getWebTime() {
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        // The stored offset defaults to 0. For example, a local time of 10:00:00 with a delta-T of
        // 5000 is reported as 10:00:05.
        long currentTime = System.currentTimeMillis() + preferencesManager.getLong("delta-T", 0L);
        String datetime = timeFormat.format(currentTime);
        return datetime;
    }

    /**
     * Returns the same offset-corrected instant as getWebTime, in epoch milliseconds.
     */
    public long getWebTimeLong() {
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        long currentTime = System.currentTimeMillis() + preferencesManager.getLong("delta-T", 0L);
        return currentTime;
    }

    /**
     * 获取当前本地时间
     */
    public String getLocalTime() {
        String localTime = timeFormat.format(System.currentTimeMillis());
        return localTime;
    }

    /**
     * 获取网络时间和本地时间之差
     */
    public long getDeltaT(String webDateTime) {
        long difTime = 0;
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        try {
            // The local reference instant is taken before parsing, and the header's parsed time is
            // then compared against it.
            long locaTimeL = cal.getTimeInMillis();
            // new Date(String) reads RFC 1123 text such as the HTTP Date header and throws
            // IllegalArgumentException on null or unreadable input, which this catch does not
            // cover. Formatting and re-parsing truncates the value to whole seconds.
            cal.setTime(formater.parse(formater.format(new Date(webDateTime))));
            long netTimeL = cal.getTimeInMillis();
            // A positive result means the server is ahead of the device. For example, a server
            // time of 12:00:03 against a local time of 12:00:00.500 gives 2500.
            difTime = netTimeL - locaTimeL;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return difTime;
    }

    /**
     * 从响应头中获得网络时间
     */
    public void setWebTime(Headers headers) {
        this.headers = headers;
        // The raw header is persisted so getWeek can still use it after a restart.
        PreferencesManager.getInstance().saveString("Date", headers.get("Date"));
        String webDateTime = headers.get("Date");
        long difTime = TimeUtil.getInstance().getDeltaT(webDateTime);
        //存储时间差
        PreferencesManager.getInstance().saveLong("delta-T", difTime);
    }

    /**
     * 网络时间转化为毫秒（String类型）
     */
    public String webTime2Str(String webTime) {
        String dateTime = String.valueOf(webTime2Long(webTime));
        return dateTime;
    }

    /**
     * 网络时间转化为年月日时分秒（String类型）
     */
    public String webTime2Date(String webTime) {
        // A parse failure gives 0, which then formats as the epoch in the device's time zone.
        long date = webTime2Long(webTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return formater.format(calendar.getTime());
    }

    /**
     * 网络时间转化为毫秒（long类型）
     */
    public long webTime2Long(String webTime) {
        long time = 0;
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        try {
            // The 'T' separator becomes a space, and only the first 19 characters are kept, which
            // drops fractional seconds or a zone suffix. Input shorter than 19 characters throws
            // StringIndexOutOfBoundsException. Input that cannot be parsed returns 0.
            cal.setTime(formater.parse(webTime.replace('T', ' ').substring(0, 19)));
            time = cal.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 常规时间转化为毫秒
     */
    public long standardTime2Long(String standardTime) {
        Calendar calendar = Calendar.getInstance();
        // Uses the same lenient Date string parser as getDeltaT, with the same
        // IllegalArgumentException on bad input.
        calendar.setTime(new Date(standardTime));
        long time = calendar.getTimeInMillis();
        return time;
    }

    /**
     * 小时换算成毫秒（long类型）
     */
    public long getHourLong(String webTime) {
        long time = 0;
        SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss");
        PreferencesManager.getInstance();
        Calendar cal = Calendar.getInstance();
        try {
            // Only the time fields are parsed, so the date is the epoch day in the local zone and
            // the result includes the zone offset. For example, "01:00:00" at UTC+8 gives 3600000
            // - 28800000 = -25200000.
            cal.setTime(formater.parse(webTime));
            time = cal.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 获取当前网络时间(String类型)
     */
    public String getDateTime() {
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        long currentTime = System.currentTimeMillis() + preferencesManager.getLong("delta-T", 0L);
        String datetime = formater.format(currentTime);
        return datetime;
    }

    /**
     * 获取当前网络时间（小时，分，秒）
     */
    public String getHourTime() {
        SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss");
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        long currentTime = System.currentTimeMillis() + preferencesManager.getLong("delta-T", 0L);
        String datetime = formater.format(currentTime);
        return datetime;
    }

    /**
     * 获取当前网络时间（小时，分）
     */
    public String getHomeTime() {
        SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        long currentTime = System.currentTimeMillis() + preferencesManager.getLong("delta-T", 0L);
        String datetime = formater.format(currentTime);
        return datetime;
    }

    /**
     * 返回当前时间为星期几
     */
    public String getWeek() {
        SimpleDateFormat formater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        // Falls back to the stored header when none has been set in this process. The default "0"
        // fails to parse, which leaves cal at the current local time, so the local weekday is
        // shown.
        String webTime = headers != null ? headers.get("Date") : PreferencesManager.getInstance().getString("Date", "0");
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(formater.parse(webTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String week = "";
        // Maps each Calendar weekday constant to its Chinese name; the string stays empty only if
        // no case matches.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                week = "星期一";
                break;
            case Calendar.TUESDAY:
                week = "星期二";
                break;
            case Calendar.WEDNESDAY:
                week = "星期三";
                break;
            case Calendar.THURSDAY:
                week = "星期四";
                break;
            case Calendar.FRIDAY:
                week = "星期五";
                break;
            case Calendar.SATURDAY:
                week = "星期六";
                break;
            case Calendar.SUNDAY:
                week = "星期日";
                break;
        }
        return week;
    }

    /**
     * 获取当前网络时间(String类型)yyyy-MM-dd
     */
    public String getDay() {
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        // Offset-corrected like the other network-time getters, so the date changes at server
        // midnight rather than device midnight.
        long currentTime = System.currentTimeMillis() + preferencesManager.getLong("delta-T", 0L);
        String datetime = formater.format(currentTime);
        return datetime;
    }
}
