/*
 * Formats dates into display and server strings, and builds Dates by moving a time of day onto
 * another day. Every formatter reuses one static SimpleDateFormat and applies its own pattern just
 * before formatting, so earlier calls have no effect on the result. The Calendar builders work in
 * the default time zone, copy only hour and minute from the source time, and set seconds to zero.
 */
package com.lanvilia.android.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat sdf = new SimpleDateFormat();

    public static String day(Date dt) {
        sdf.applyPattern("EEE, MMM dd, yyyy");
        return sdf.format(dt);
    }

    public static String dayShort(Date dt) {
        sdf.applyPattern("dd/MM/yy");
        return sdf.format(dt);
    }

    public static String dayOfWeek(Date dt) {
        sdf.applyPattern("EEE");
        return sdf.format(dt);
    }

    public static String monthOfYear(Date dt) {
        // The doubled single quote prints a literal apostrophe, so the output is the abbreviated
        // month followed by an apostrophe and a two-digit year.
        sdf.applyPattern("MMM ''yy");
        return sdf.format(dt);
    }

    /**
     * Returns the same 24-hour HH:mm text as hourShort.
     */
    public static String hour(Date dt) {
        return hourShort(dt);
    }

    public static String hourShort(Date dt) {
        sdf.applyPattern("HH:mm");
        return sdf.format(dt);
    }

    public static String dateForServer(Date dt) {
        sdf.applyPattern("yyyy-MM-dd");
        return sdf.format(dt);
    }

    /**
     * Only hour and minute of date are used. An input at 07:30 on any day yields today at
     * 07:30:00.
     */
    public static Date sameTimeToday(Date date) {
        Calendar time = Calendar.getInstance();
        time.setTime(date);

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        return today.getTime();
    }

    public static Date getTomorrow() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(new Date());
        // add rolls over month and year ends, and the current time of day is kept.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.SECOND, 0);

        return tomorrow.getTime();
    }

    /**
     * Gives the same result as replaceTime(getTomorrow(), date).
     */
    public static Date sameTimeTomorrow(Date date) {
        Calendar time = Calendar.getInstance();
        time.setTime(date);

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(new Date());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        tomorrow.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        return tomorrow.getTime();
    }

    /**
     * Keeps the day of date and takes hour and minute from time. A date at 14:10:45 with a time of
     * 08:00 becomes that same day at 08:00:00.
     */
    public static Date replaceTime(Date date, Date time) {
        Calendar oldTime = Calendar.getInstance();
        oldTime.setTime(time);

        Calendar newDate = Calendar.getInstance();
        newDate.setTime(date);
        newDate.set(Calendar.SECOND, 0);
        newDate.set(Calendar.HOUR_OF_DAY, oldTime.get(Calendar.HOUR_OF_DAY));
        newDate.set(Calendar.MINUTE, oldTime.get(Calendar.MINUTE));

        return newDate.getTime();
    }

    /**
     * Settings uses this as the default reminder time; only its hour and minute matter to
     * replaceTime.
     */
    public static Date getDefaultReminderTime() {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.HOUR_OF_DAY, 8);
        today.set(Calendar.MINUTE, 0);

        return today.getTime();
    }
}
