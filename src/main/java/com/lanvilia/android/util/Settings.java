/*
 * Reads and writes user preferences in one private SharedPreferences file: theme, whether the
 * reminder is on, the next reminder date and the reminder time of day. Dates are stored as epoch
 * milliseconds. Each setter commits synchronously before returning. Getters fall back to theme -1,
 * reminder off, the current time for the date, and today at 08:00 for the time.
 */
package com.lanvilia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvadex.library.utils.ApplicationUtils;

import java.util.Date;

public class Settings {

    private static final String PREFS = "prefs";

    public static int getUserTheme() {
        SharedPreferences sp = ApplicationUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sp.getInt("theme", -1);
    }

    public static void setUserTheme(int theme) {
        SharedPreferences sp = ApplicationUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("theme", theme);
        editor.commit();
    }

    public static boolean isReminderEnabled() {
        SharedPreferences sp = ApplicationUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean("reminder_enabled", false);
    }

    public static void setReminderEnabled(boolean enable) {
        SharedPreferences sp = ApplicationUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("reminder_enabled", enable);
        editor.commit();
    }

    public static Date getReminderDate() {
        SharedPreferences sp = ApplicationUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaulting to now means this never returns null, so a boot with nothing stored arms the
        // reminder at the current moment.
        long time = sp.getLong("reminder_date", new Date().getTime());
        return new Date(time);
    }

    public static void setReminderDate(Date date) {
        SharedPreferences sp = ApplicationUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("reminder_date", date.getTime());
        editor.commit();
    }

    public static Date getReminderTime() {
        SharedPreferences sp = ApplicationUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Callers combine this with another day through replaceTime, so only its hour and minute
        // are meaningful.
        long time = sp.getLong("reminder_time", DateUtils.getDefaultReminderTime().getTime());
        return new Date(time);
    }

    public static void setReminderTime(Date date) {
        SharedPreferences sp = ApplicationUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("reminder_time", date.getTime());
        editor.commit();
    }
}
