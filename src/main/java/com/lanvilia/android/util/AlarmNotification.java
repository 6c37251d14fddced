/*
 * Builds and removes the app's two notifications, each under a fixed id, so posting again replaces
 * the earlier one and cancel targets it. The alarm notification opens the sleep mode screen, plays
 * the given raw sound through an android.resource URI and vibrates. The reminder notification
 * opens the main screen and uses the system default sound, vibration and lights. Every method uses
 * the application context from ApplicationUtils rather than a caller's context.
 */
package com.lanvilia.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.activity.SleepModeActivity;
import com.belvadex.library.utils.ApplicationUtils;

import java.util.Date;

public class AlarmNotification {

    /**
     * The two ids differ, so cancelling one kind of notification leaves the other shown.
     */
    private static final int ALARM_NOTIFICATION = 1;
    private static final int REMINDER_NOTIFICATION = 2;

    public static void cancelAlarmNotification() {
        Context context = ApplicationUtils.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ALARM_NOTIFICATION);
    }

    public static void showAlarmNotification(Date wakeUpDate, int soundId) {
        Context context = ApplicationUtils.getApplication();

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);

        Intent launcherIntent = new Intent(context, SleepModeActivity.class);
        // NEW_TASK is needed because the intent is started from the application context, not an
        // Activity. SINGLE_TOP and REORDER_TO_FRONT bring an existing sleep mode screen forward
        // instead of stacking a new one.
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Both notifications use request code 0, but their intents target different activities, so
        // their pending intents stay distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // wakeUpDate must not be null because its time is read for setWhen. The vibrate pattern
        // waits 0 ms and then alternates 500 ms on and 500 ms off, giving three pulses.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.alarm_notification_message))
                .setWhen(wakeUpDate.getTime())
                    .setSound(sound)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 500, 500, 500, 500, 500})
                .setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing ALARM_NOTIFICATION replaces any alarm notification still showing.
        nm.notify(ALARM_NOTIFICATION, builder.build());
    }

    public static void cancelReminderNotification() {
        Context context = ApplicationUtils.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(REMINDER_NOTIFICATION);
    }

    public static void showReminderNotification() {
        Context context = ApplicationUtils.getApplication();

        Intent launcherIntent = new Intent(context, MainActivity.class);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // DEFAULT_ALL takes sound, vibration and lights from system defaults instead of setting
        // them explicitly as the alarm does.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_notification_message))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(REMINDER_NOTIFICATION, builder.build());
    }

}
