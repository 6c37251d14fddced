package com.lanvilia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belvadex.library.utils.ApplicationUtils;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.activity.SleepModeActivity;
import com.lanvilia.android.model.IQIAlarm;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.receivers.ReminderReceiver;
import com.lanvilia.android.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Alarms (N16), sleep mode (N17) and the daily reminder (N18), from the drawer's Alarms and Settings rows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    private final TimeZone mZone = TimeZone.getDefault();
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
    private Application mApp;
    private AlarmManager mAlarms;

    @Before
    public void setUp() {
        // The app reaches its Application through ApplicationUtils, which keeps the first test's one
        mApp = ApplicationUtils.getApplication();
        mApp.getSharedPreferences("alarms", 0).edit().clear().commit();
        mApp.getSharedPreferences("prefs", 0).edit().clear().commit();
        mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (IQIAlarm.IQIAlarmSound s : IQIAlarm.IQIAlarmSound.allSounds) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + s.resId),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        IQIUser user = new IQIUser();
        user.id = 1;
        user.first_name = "Ada";
        user.save();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** Moves the wall clock (through the default time zone) so that it reads h:m:s now. */
    private static void wallClock(int h, int m, int s) {
        long offset = (((h * 60 + m) * 60 + s) * 1000L - System.currentTimeMillis() % DAY + DAY + DAY / 2) % DAY - DAY / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "wall"));
    }

    private static IQIAlarm alarmAt(int h, int m) {
        IQIAlarm alarm = new IQIAlarm();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        alarm.date = c.getTime();
        alarm.vibrate = true;
        return alarm;
    }

    private static MainActivity drawer(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(row);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static View row(Activity a, int position) {
        return ((ListView) a.findViewById(android.R.id.list)).getChildAt(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Drags the slide button's thumb from its start to its end. */
    private static void slide(View button) {
        long t = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, button.getPaddingLeft(), y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, button.getWidth(), y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, button.getWidth(), y, 0));
    }

    /** A 06:45 alarm, one second ahead of the wall clock, taken into sleep mode from the last alarms row. */
    private ActivityController<SleepModeActivity> sleepMode() {
        alarmAt(6, 45).save();
        MainActivity main = drawer(4);
        wallClock(6, 44, 59);
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(1);
        return Robolectric.buildActivity(SleepModeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private MediaPlayer ring(SleepModeActivity sleep) throws Exception {
        assertTrue(text(sleep.getWindow().getDecorView(), R.id.alarm_timer).endsWith("left to sleep"));
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(sleep.getString(R.string.wake_up), text(sleep.getWindow().getDecorView(), R.id.alarm_timer));
        return mPlayers.get(mPlayers.size() - 1);
    }

    private Vibrator vibrator() {
        return (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void alarmIsAddedWithTimeSoundAndVibrateAndListedAfterARestart() {
        MainActivity main = drawer(4);
        shadowOf(main).clickMenuItem(R.id.action_add_alarm);
        ShadowLooper.idleMainLooper();
        click(row(main, 0));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 45);
        click(time.getButton(TimePickerDialog.BUTTON_POSITIVE));
        click(row(main, 1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(mPlayers.get(0).isPlaying());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(TimePickerDialog.BUTTON_POSITIVE));
        assertEquals("Morning Movie", text(row(main, 1), R.id.alarm_sound));
        click(row(main, 2).findViewById(R.id.alarm_vibrate));
        click(row(main, 3).findViewById(R.id.save_alarm_button));
        click(row(main, 0).findViewById(R.id.alarm_active));
        assertFalse(IQIAlarm.getAllAlarms().get(0).active);

        main = drawer(4);
        assertEquals("06:45", text(row(main, 0), R.id.alarm_time));
        assertTrue(text(row(main, 0), R.id.alarm_info).startsWith("Morning Movie"));
        assertFalse(((Switch) row(main, 0).findViewById(R.id.alarm_active)).isChecked());
        assertTrue(IQIAlarm.getAllAlarms().get(0).vibrate);
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        click(row(main, 3).findViewById(R.id.delete_alarm_button));
        assertTrue(IQIAlarm.getAllAlarms().isEmpty());
    }

    @Test
    public void sleepModeRingsAtTheAlarmTimeAndStopsOnSlide() throws Exception {
        SleepModeActivity sleep = sleepMode().get();
        MediaPlayer player = ring(sleep);
        assertTrue(player.isPlaying() && player.isLooping());
        assertTrue(shadowOf(vibrator()).isVibrating());
        slide(sleep.findViewById(R.id.slide_button));
        assertTrue(sleep.isFinishing());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void inTheBackgroundTheSystemAlarmPostsANotificationThatOpensSleepMode() throws Exception {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<SleepModeActivity> sleep = sleepMode();
        Date wakeUp = alarmAt(6, 45).getAlarmDate();
        sleep.pause().stop();
        ScheduledAlarm alarm = shadowOf(mAlarms).getNextScheduledAlarm();
        assertEquals(wakeUp.getTime(), alarm.triggerAtTime, 1000);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertFalse(Robolectric.buildActivity(SleepModeActivity.class, open).setup().get().isFinishing());
    }

    @Test
    public void reminderIsScheduledFromSettingsFiresIntoANotificationAndIsCancelled() throws Exception {
        wallClock(10, 0, 0);
        MainActivity main = drawer(6);
        click(row(main, 1).findViewById(R.id.daily_reminder));
        click(row(main, 1).findViewById(R.id.daily_reminder_time_container));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 30);
        click(time.getButton(TimePickerDialog.BUTTON_POSITIVE));
        ScheduledAlarm alarm = shadowOf(mAlarms).getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + DAY + 11 * 60 * MINUTE + 30 * MINUTE, alarm.triggerAtTime, MINUTE);

        mAlarms.cancel(alarm.operation);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        alarm = shadowOf(mAlarms).getNextScheduledAlarm();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        click(row(main, 1).findViewById(R.id.daily_reminder));
        assertNull(shadowOf(mAlarms).getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mApp.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mApp, ReminderReceiver.class)));
    }
}
