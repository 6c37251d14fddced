/*
 * Drives alarms, sleep mode and the daily reminder under Robolectric, from the drawer's Alarms row
 * (4) and Settings row (6). setUp empties the "alarms" and "prefs" preference files, registers
 * media info for every alarm sound so ShadowMediaPlayer can prepare them, collects each created
 * MediaPlayer in mPlayers and saves a current user. wallClock steers the local time by replacing
 * the default time zone instead of the clock, and tearDown puts the old zone back. sleepMode opens
 * SleepModeActivity from the Alarms list two seconds before a 06:45 alarm, and ring waits until
 * that screen shows the wake-up text and returns the player it started.
 */
package com.lanvilia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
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
import com.google.gson.Gson;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.activity.SleepModeActivity;
import com.lanvilia.android.model.IQIAlarm;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.receivers.ReminderReceiver;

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
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Alarms (N16), sleep mode (N17) and the daily reminder (N18), from the drawer's Alarms and Settings rows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * Milliseconds in a minute and in a day, used by the offset arithmetic and the trigger-time
     * checks.
     */
    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    /**
     * The zone at construction, put back after each test because wallClock replaces the
     * process-wide default.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    /**
     * Every MediaPlayer the app creates, in creation order, so the last element is the most recent
     * preview or ring.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
    private Application mApp;

    @Before
    public void setUp() {
        // The code reaches its Application through ApplicationUtils, which keeps the first test's one.
        mApp = ApplicationUtils.getApplication();
        // The same Application serves every test, so both preference files are emptied to start
        // from no saved alarms or settings.
        mApp.getSharedPreferences("alarms", 0).edit().clear().commit();
        mApp.getSharedPreferences("prefs", 0).edit().clear().commit();
        for (IQIAlarm.IQIAlarmSound s : IQIAlarm.IQIAlarmSound.allSounds) {
            // Each sound is registered under an android.resource Uri built from its resId, with a
            // 1000 ms duration and no preparation delay; ShadowMediaPlayer has no media info for
            // any other source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + s.resId),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        // A saved current user named Ada, present before any MainActivity is built.
        IQIUser user = new IQIUser();
        user.first_name = "Ada";
        user.save();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** Moves the wall clock, through the default time zone, so that it reads h:m:s now. */
    private static long wallClock(int h, int m, int s) {
        // Works out the zone offset that makes now read h:m:s. The target time of day minus the
        // current UTC time of day is normalised into [-12 h, 12 h). Example: 06:44:58 is
        // 24,298,000 ms and UTC 10:00:00 is 36,000,000, so the offset is -11,702,000 ms
        // (UTC-3:15:02). Only the zone changes, so System.currentTimeMillis is unaffected and the
        // returned now is a base for expected trigger times.
        long now = System.currentTimeMillis();
        long offset = (((h * 60 + m) * 60 + s) * 1000L - now % DAY + DAY + DAY / 2) % DAY - DAY / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "wall"));
        return now;
    }

    private static IQIAlarm alarmAt(int h, int m) {
        IQIAlarm alarm = new IQIAlarm();
        // The calendar uses the current default zone, so a call after wallClock gives the hour in
        // shifted local time; seconds and milliseconds keep their values from now.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        alarm.date = c.getTime();
        alarm.vibrate = true;
        return alarm;
    }

    private static MainActivity drawer(int row) {
        // Each call builds a new MainActivity, which is how the tests simulate a restart, and then
        // opens the given drawer row.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(row);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    private static View row(Activity a, int position) {
        // getChildAt counts visible children, so the position matches only while the list is
        // scrolled to the top.
        return list(a).getChildAt(position);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void setTime(int h, int m) {
        // The latest dialog must be a time picker, or the cast fails.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(h, m);
        click(time.getButton(TimePickerDialog.BUTTON_POSITIVE));
    }

    private AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Sleep mode from the last alarms row, with a 06:45 alarm that the wall clock reaches in two seconds. */
    private ActivityController<SleepModeActivity> sleepMode() {
        return sleepMode(alarmAt(6, 45));
    }

    private ActivityController<SleepModeActivity> sleepMode(IQIAlarm alarm) {
        // The alarm is saved first so that the Alarms list shows it; item 1 is then the row after
        // it, which starts sleep mode.
        alarm.save();
        MainActivity main = drawer(4);
        shadowOf(list(main)).performItemClick(1);
        // The clock moves after the list click and before SleepModeActivity is created from the
        // started intent, so its countdown starts two seconds before the alarm.
        wallClock(6, 44, 58);
        ActivityController<SleepModeActivity> sleep = Robolectric.buildActivity(SleepModeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(text(sleep.get().findViewById(R.id.alarm_timer)).endsWith("left to sleep"));
        return sleep;
    }

    private MediaPlayer ring(SleepModeActivity sleep) throws Exception {
        String wakeUp = sleep.getString(R.string.wake_up);
        // Up to 40 rounds, each of 100 ms real time and one second of looper time, until the timer
        // reads the wake-up text.
        for (int i = 0; i < 40 && !wakeUp.equals(text(sleep.findViewById(R.id.alarm_timer))); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(wakeUp, text(sleep.findViewById(R.id.alarm_timer)));
        // The player created last is the one the ring started.
        return mPlayers.get(mPlayers.size() - 1);
    }

    @Test
    public void alarmIsAddedWithTimeSoundAndVibrateAndListedAfterARestart() {
        MainActivity main = drawer(4);
        shadowOf(main).clickMenuItem(R.id.action_add_alarm);
        ShadowLooper.idleMainLooper();
        // Row 0 opens the time picker and row 1 the sound list; picking item 1 plays a preview, so
        // the first player created is playing.
        click(row(main, 0));
        setTime(6, 45);
        click(row(main, 1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(mPlayers.get(0).isPlaying());
        // TimePickerDialog.BUTTON_POSITIVE equals the DialogInterface constant, so it finds the
        // sound dialog's OK button.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(TimePickerDialog.BUTTON_POSITIVE));
        assertEquals("Morning Movie", text(row(main, 1).findViewById(R.id.alarm_sound)));
        click(row(main, 2).findViewById(R.id.alarm_vibrate));
        click(row(main, 3).findViewById(R.id.save_alarm_button));
        // Toggling the switch on the saved row writes active=false at once, without another save.
        click(row(main, 0).findViewById(R.id.alarm_active));
        assertFalse(IQIAlarm.getAllAlarms().get(0).active);

        // A new activity reads everything back from storage: time, sound, switch state and
        // vibrate.
        main = drawer(4);
        assertEquals("06:45", text(row(main, 0).findViewById(R.id.alarm_time)));
        assertTrue(text(row(main, 0).findViewById(R.id.alarm_info)).startsWith("Morning Movie"));
        assertFalse(((Switch) row(main, 0).findViewById(R.id.alarm_active)).isChecked());
        assertTrue(IQIAlarm.getAllAlarms().get(0).vibrate);
        shadowOf(list(main)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // Opening the row shows the editor again, and its delete button removes the only alarm.
        click(row(main, 3).findViewById(R.id.delete_alarm_button));
        assertTrue(IQIAlarm.getAllAlarms().isEmpty());
    }

    @Test
    public void soundDialogReleasesPreviewsAndCancelKeepsASoundOutOfTheList() {
        IQIAlarm alarm = alarmAt(7, 0);
        alarm.sound = new Gson().fromJson("{name:'Old tone',resId:1}", IQIAlarm.IQIAlarmSound.class); // an earlier build's
        alarm.vibrate = false;
        alarm.save();
        MainActivity main = drawer(4);
        assertEquals("Old tone, snooze on", text(row(main, 0).findViewById(R.id.alarm_info))); // vibrate off
        shadowOf(list(main)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // Each pass previews items 1 and 2, then leaves the dialog, first by cancelling it as with
        // back and then with the Cancel button. All players must then be released (END), and
        // neither way may replace the stored sound.
        for (int button : new int[] {0, TimePickerDialog.BUTTON_NEGATIVE}) { // back, then Cancel
            click(row(main, 1));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            if (button == 0) ShadowAlertDialog.getLatestAlertDialog().cancel();
            else click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
            ShadowLooper.idleMainLooper();
            for (MediaPlayer p : mPlayers) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        }
        click(row(main, 3).findViewById(R.id.save_alarm_button));
        assertEquals("Old tone", IQIAlarm.getAllAlarms().get(0).sound.name);
    }

    @Test
    public void sleepModeRingsAtTheAlarmTimeAndStopsOnSlide() throws Exception {
        SleepModeActivity sleep = sleepMode().get();
        MediaPlayer player = ring(sleep);
        assertTrue(player.isPlaying() && player.isLooping());
        assertTrue(vibrating());
        View button = sleep.findViewById(R.id.slide_button);
        // A drag in one gesture: down at the slider's left padding, then move and up at its full
        // width, all at one timestamp, at mid-height.
        long t = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, button.getPaddingLeft(), y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, button.getWidth(), y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, button.getWidth(), y, 0));
        assertTrue(sleep.isFinishing());
        assertFalse(vibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aRingingAlarmRingsAgainWhenItsScreenComesBack() throws Exception {
        ActivityController<SleepModeActivity> sleep = sleepMode();
        ring(sleep.get());
        // Pausing the screen silences the ring; resuming and advancing the looper one second
        // restarts both vibration and playback.
        sleep.pause();
        assertFalse(vibrating());
        sleep.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(vibrating());
        assertTrue(mPlayers.get(mPlayers.size() - 1).isPlaying());
    }

    @Test
    public void anAlarmWithAnEarlierBuildsSoundRingsTheFirstSound() throws Exception {
        IQIAlarm alarm = alarmAt(6, 45);
        alarm.sound = new Gson().fromJson("{name:'Old tone',resId:1}", IQIAlarm.IQIAlarmSound.class);
        // An alarm whose stored sound comes from an earlier build must still ring with a playing
        // player.
        assertTrue(ring(sleepMode(alarm).get()).isPlaying());
    }

    @Test
    public void inTheBackgroundTheSystemAlarmPostsANotificationThatOpensSleepMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Firing the reminder receiver directly posts its own notification, which is why two
        // notifications are counted below.
        app.sendBroadcast(new Intent(app, ReminderReceiver.class));
        ShadowLooper.idleMainLooper();
        ActivityController<SleepModeActivity> sleep = sleepMode();
        long wakeUp = alarmAt(6, 45).getAlarmDate().getTime();
        // Stopping sleep mode hands the alarm to AlarmManager, due at the wake-up time to within
        // one second.
        sleep.pause().stop();
        ScheduledAlarm alarm = shadowOf(alarmManager(sleep.get())).getNextScheduledAlarm();
        assertEquals(wakeUp, alarm.triggerAtTime, 1000);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).size());
        // Of the two notifications, the one whose content intent targets SleepModeActivity is
        // opened.
        Intent open = shadowOf(nm).getAllNotifications().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent())
                .filter(i -> i.getComponent().getShortClassName().endsWith("SleepModeActivity")).findFirst().get();
        wallClock(4, 45, 5); // 1 h 59 min 55 s before the alarm: the minutes round up into the hours
        SleepModeActivity opened = Robolectric.buildActivity(SleepModeActivity.class, open).setup().get();
        assertEquals("2H 0M left to sleep", text(opened.findViewById(R.id.alarm_timer)));
        click(opened.findViewById(R.id.exit_button));
        assertTrue(opened.isFinishing());
    }

    @Test
    public void reminderIsScheduledFromSettingsFiresIntoANotificationAndIsCancelled() throws Exception {
        MainActivity main = drawer(6);
        // At 23:59:30 a 21:30 reminder is due 21 h 30 min 30 s later, the 30 seconds to midnight
        // plus 21:30 on the next day, with 5 s of slack.
        long now = wallClock(23, 59, 30);
        click(row(main, 1).findViewById(R.id.daily_reminder));
        click(row(main, 1).findViewById(R.id.daily_reminder_time_container));
        setTime(21, 30);
        AlarmManager am = alarmManager(mApp);
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(now + 21 * 60 * MINUTE + 30 * MINUTE + 30000, alarm.triggerAtTime, 5000);

        am.cancel(alarm.operation);
        // After cancelling, the boot broadcast alone must schedule the reminder again, and firing
        // it posts a notification that opens MainActivity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        shadowOf(am).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(new ComponentName(mApp, MainActivity.class), open.getComponent());

        // Switching the reminder off removes the scheduled alarm and disables ReminderReceiver in
        // the package manager.
        click(row(main, 1).findViewById(R.id.daily_reminder));
        assertNull(shadowOf(am).getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mApp.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mApp, ReminderReceiver.class)));
    }

    @Test
    public void nextAlarmIsTheComingOccurrenceOfItsTimeAcrossMidnight() {
        long now = wallClock(23, 59, 30);
        // 00:00 is 30 s ahead; 23:59 passed 30 s ago, so its next occurrence is tomorrow, one day
        // minus 30 s from now.
        assertEquals(now + 30000, alarmAt(0, 0).getAlarmDate().getTime(), 2000);
        assertEquals(now + DAY - 30000, alarmAt(23, 59).getAlarmDate().getTime(), 2000);
    }

    @Test
    public void snoozeStopsTheAlarmAndMovesItTenMinutes() throws Exception {
        ActivityController<SleepModeActivity> sleep = sleepMode();
        long wakeUp = alarmAt(6, 45).getAlarmDate().getTime();
        MediaPlayer player = ring(sleep.get());
        // Snoozing stops vibration and releases the player, and the countdown restarts from ten
        // minutes.
        click(sleep.get().findViewById(R.id.snooze_button));
        assertFalse(vibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(text(sleep.get().findViewById(R.id.alarm_timer)).startsWith("10M left")); // 9 min 5x s, rounded
        // Once paused, the system alarm is due ten minutes after the original wake-up time.
        sleep.pause();
        assertEquals(wakeUp + 10 * MINUTE, shadowOf(alarmManager(sleep.get())).getNextScheduledAlarm().triggerAtTime, 1000);
    }
}
