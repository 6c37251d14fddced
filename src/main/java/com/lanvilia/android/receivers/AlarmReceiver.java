/*
 * Schedules a daily repeating wake-up broadcast that carries a wake date and a sound resource id.
 * On delivery it shows the alarm notification and holds a wake lock for ten seconds. setAlarm
 * keeps the alarm manager and pending intent in instance fields, and cancelAlarm reads them, so
 * the system alarm is cancelled only on the instance that set it; the notification is cleared
 * either way.
 */
package com.lanvilia.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanvilia.android.R;
import com.lanvilia.android.util.AlarmNotification;
import com.lanvilia.android.util.WakeLocker;

import java.util.Date;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The lock is taken before any other work and released by the runnable posted below, so
        // the device stays awake while the notification is built and sounded.
        WakeLocker.acquire(context);

        Date wakeupDate = (Date) intent.getSerializableExtra("wakeup");
        // Falls back to R.raw.ring_b when the broadcast carries no sound extra.
        int soundId = intent.getIntExtra("sound", R.raw.ring_b);

        /*
         * Show a notification
         */
        AlarmNotification.showAlarmNotification(wakeupDate, soundId);

        // new Handler() binds to the looper of the thread running onReceive, and the delay is 10 *
        // 1000 = 10,000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WakeLocker.release();
            }
        }, 10 * 1000);
    }

    public void cancelAlarm() {
        if (alarmMgr != null)
            alarmMgr.cancel(alarmIntent);

        AlarmNotification.cancelAlarmNotification();
    }

    public void setAlarm(Context context, Date wakeupDate, int soundId) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("sound", soundId);
        intent.putExtra("wakeup", wakeupDate);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later setAlarm replaces the extras of
        // the same pending intent instead of adding a second alarm intent.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the alarm to start at wakeup date
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, wakeupDate.getTime(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }
}
