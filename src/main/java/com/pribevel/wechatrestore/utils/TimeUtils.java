/*
 * Date helpers: one shifts the current time by a signed amount of the Calendar field a
 * TimeUnitEnum names, and the other formats with the pattern GsonUtil also uses.
 */
package com.pribevel.wechatrestore.utils;

import com.pribevel.wechatrestore.constants.TimeUnitEnum;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    public static final String YYYYMMDDHHMMSS = "yyyy-MM-dd HH:mm:ss";

    public static Date getTimeAfterNow(int amount, TimeUnitEnum unit) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(unit.getCalendarField(), amount);
        return calendar.getTime();
    }

    public static SimpleDateFormat formatYYYYMMDDHHMMSS() {
        // A new formatter is made on every call because SimpleDateFormat holds mutable state and
        // is not thread-safe.
        return new SimpleDateFormat(YYYYMMDDHHMMSS, Locale.CHINA);
    }
}
