/*
 * Handles both the boot broadcast and the daily reminder broadcast. On boot it re-arms the
 * reminder from the stored date; any other intent shows the reminder notification.
 * scheduleReminder does nothing unless the reminder setting is on, and with no date it uses
 * tomorrow at the stored time of day. It then clears any earlier alarm through cancelReminder and
 * arms a daily inexact RTC_WAKEUP alarm. cancelReminder reverses this: it cancels the alarm,
 * removes the notification and disables this receiver so boot broadcasts stop arriving.
 */
package com.lanvilia.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanvilia.android.util.AlarmNotification;
import com.lanvilia.android.util.DateUtils;
import com.lanvilia.android.util.Settings;
import com.belvadex.library.utils.ApplicationUtils;

import java.util.Date;

public class ReminderReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            // On boot. Set reminder
            Date date = Settings.getReminderDate();
            // Settings.getReminderDate falls back to the current time, so this path never passes
            // null.
            scheduleReminder(date);
        } else {
            // On reminder received. Show notification.
            AlarmNotification.showReminderNotification();
        }
    }

    public static void scheduleReminder(Date date) {

        if (! Settings.isReminderEnabled())
            return;

        if (date == null) {
            // With a stored time of 08:00, this gives tomorrow at 08:00 with seconds zeroed. It is
            // saved so that a later boot re-arms the same moment.
            date = DateUtils.replaceTime(DateUtils.getTomorrow(), Settings.getReminderTime());
            Settings.setReminderDate(date);
        }

        // Cancel existing reminder
        cancelReminder();

        Context context = ApplicationUtils.getApplication();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        // The intent and request code 0 match those in cancelReminder, so its FLAG_NO_CREATE
        // lookup finds this pending intent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, date.getTime(), AlarmManager.INTERVAL_DAY, pi);

        // enable the reminder receiver so it can be notified on device boot.
        ComponentName receiver = new ComponentName(context, ReminderReceiver.class);
        PackageManager pm = context.getPackageManager();
        // This has to come after cancelReminder, which disables the same component; in the reverse
        // order the receiver would end up disabled.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void cancelReminder() {
        Context context = ApplicationUtils.getApplication();

        // Only cancel if there is still one active
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        // FLAG_NO_CREATE returns null when no matching pending intent exists, so none is created
        // just to be cancelled.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            alarmMgr.cancel(pi);
        }

        // Cancel all possible reminder notifications
        AlarmNotification.cancelReminderNotification();

        // Disable reminder receiver so it can't be notified on device boot.
        ComponentName receiver = new ComponentName(context, ReminderReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

}
