/*
 * Drives the alarm and reminder screens through Robolectric. An alarm is picked in the add screen
 * and saved, then read back from the shadow AlarmManager, the database and the list screen. It is
 * then fired to reach the ringing screen, which the tests stop or snooze. Every test starts from
 * setUp, which binds the dream service and lets ringing and playback run on the JVM; most then go
 * through addAlarm, whose ScheduledAlarm carries both the trigger time and the PendingIntent that
 * is later sent to fire it. Times are compared after minute(), so seconds and milliseconds never
 * decide a check.
 */
package com.lanvilia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilia.db.DBmanager;
import com.lanvilia.gson.Dreams;
import com.lanvilia.libs.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;

/** The older version's alarms (add, list, switch, ring, snooze) and the daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class OldAlarmsTest {

    /**
     * One minute in milliseconds; 24 * 60 * MINUTE is one day, the step behind every "rings
     * tomorrow" check.
     */
    private static final long MINUTE = 60 * 1000L;
    private Application mApp;
    private AlarmManager mAlarms;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Binds DreamService for the app before any screen starts; these tests do not use the
        // returned service.
        StandInServer.bindDreamService(mApp);
        // The ringing screen's vibration loop runs until it stops: each task gets its own thread.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            // Daemon threads keep a vibration loop that never ends from holding the JVM open once
            // the tests finish.
            thread.setDaemon(true);
            return thread;
        }));
        // The device: the alarm volume is up, and every sound lasts a second.
        ((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Every data source reports a length of 1000 ms and no preparation delay, so the shadow
        // MediaPlayer can prepare and start the alarm sound at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static void idle() {
        // Runs every task posted to the main looper, so clicks, dialogs and broadcasts have
        // finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is flushed.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static long minute(long time) {
        // Cuts the time down to the start of its minute: 125000 ms gives 120000, so two times in
        // the same minute compare equal.
        return time - time % MINUTE;
    }

    /** Picks the times in turn in the add screen and saves the alarm; returns what was scheduled. */
    private ScheduledAlarm addAlarm(Calendar... times) {
        AlarmsAddActivity add = start(AlarmsAddActivity.class, null);
        for (Calendar time : times) {
            // Each click opens a new TimePickerDialog and the latest dialog is the one just
            // opened, so the times apply in the order given and the last one is the one saved.
            add.findViewById(R.id.alarm_row_time).performClick();
            idle();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The save button sits in the action bar's custom view, not in the activity's layout.
        add.getSupportActionBar().getCustomView().findViewById(R.id.btn_save).performClick();
        idle();
        // The add screen finishes only once the alarm is saved.
        assertTrue(add.isFinishing());
        // Reads the earliest alarm the shadow AlarmManager holds, which in these tests is the one
        // just set.
        return shadowOf(mAlarms).getNextScheduledAlarm();
    }

    private Alarm stored(int id) {
        // A fresh DBmanager on each call reads what the app stored, not a copy that some screen
        // holds in memory.
        DBmanager db = new DBmanager(mApp);
        db.openDatabase();
        Alarm alarm = db.getAlarmFromID(id);
        db.close();
        return alarm;
    }

    /** The intent the alarm manager would deliver. */
    private static Intent fired(PendingIntent operation) {
        // The shadow keeps the Intent the PendingIntent was built from, so extras such as IDalarm
        // can be read without sending it.
        return shadowOf(operation).getSavedIntent();
    }

    @Test
    public void alarmAddedIsListedAndSetAndSwitchedOffIsCancelled() {
        // A time already past today rings tomorrow.
        Calendar now = Calendar.getInstance();
        // Picking the current minute counts as already past, so the trigger lands a day ahead:
        // picked at 07:30:40, it rings tomorrow at 07:30.
        ScheduledAlarm set = addAlarm(now);
        assertEquals(minute(now.getTimeInMillis()) + 24 * 60 * MINUTE, minute(set.triggerAtTime));
        Intent intent = fired(set.operation);
        assertEquals(AlarmReceiverActivity.class.getName(), intent.getComponent().getClassName());
        // -1 comes back when the extra is missing.
        int id = intent.getIntExtra("IDalarm", -1);
        assertEquals(Integer.valueOf(1), stored(id).getEnabled());

        AlarmsListActivity list = start(AlarmsListActivity.class, null);
        ListView rows = (ListView) list.findViewById(R.id.alarms_list);
        // A null convertView makes the adapter build the first row afresh from its data.
        View row = rows.getAdapter().getView(0, null, rows);
        String time = new SimpleDateFormat("HH:mm").format(now.getTime());
        assertEquals(time, ((TextView) row.findViewById(R.id.alarm_time)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.alarm_desc)).getText().toString().endsWith(", snoozable"));

        // Switching the row off cancels the scheduled PendingIntent and stores enabled as 0.
        row.findViewById(R.id.toggle_enabled).performClick();
        assertNull(shadowOf(mAlarms).getNextScheduledAlarm());
        assertEquals(Integer.valueOf(0), stored(id).getEnabled());
    }

    @Test
    public void alarmLaterTodayRingsToday() {
        long inAMinute = minute(System.currentTimeMillis()) + MINUTE;
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(inAMinute);
        // Also after a time already past (tomorrow) was picked first.
        assertEquals(inAMinute, minute(addAlarm(Calendar.getInstance(), time).triggerAtTime));
    }

    @Test
    public void alarmStoredDaysAgoEditedRingsAtItsNextTime() {
        ScheduledAlarm set = addAlarm(Calendar.getInstance());
        int id = fired(set.operation).getIntExtra("IDalarm", -1);
        Alarm old = stored(id);
        // Backdates the alarm by three days, as if it had been saved that long ago and never set
        // again. Only the in-memory object handed to the edit screen changes.
        old.setTimestamp(set.triggerAtTime - 3 * 24 * 60 * MINUTE);
        // A "target" extra makes the add screen edit that alarm instead of adding a new one.
        AlarmsAddActivity edit = start(AlarmsAddActivity.class, new Intent(mApp, AlarmsAddActivity.class).putExtra("target", old));
        edit.getSupportActionBar().getCustomView().findViewById(R.id.btn_save).performClick();
        idle();
        // Saving rolls the trigger forward to the next time it falls due, not three days into the
        // past.
        assertEquals(minute(set.triggerAtTime), minute(shadowOf(mAlarms).getNextScheduledAlarm().triggerAtTime));
        // Stored so too, which the next day's postpone starts from.
        assertEquals(minute(set.triggerAtTime), minute(stored(id).getTimestamp()));
    }

    @Test
    public void alarmStoredDaysAgoSwitchedBackOnRingsAtItsNextTime() {
        ScheduledAlarm set = addAlarm(Calendar.getInstance());
        int id = fired(set.operation).getIntExtra("IDalarm", -1);
        // Cancelled first, so the only alarm scheduled afterwards can come from the toggle.
        mAlarms.cancel(set.operation);
        Alarm old = stored(id);
        old.setTimestamp(set.triggerAtTime - 3 * 24 * 60 * MINUTE);
        old.setEnabled(0);
        DBmanager db = new DBmanager(mApp);
        db.openDatabase();
        // Writes the backdated, disabled alarm straight to the database, so the list shows it
        // switched off.
        db.updateAlarm(old);
        db.close();
        AlarmsListActivity list = start(AlarmsListActivity.class, null);
        ListView rows = (ListView) list.findViewById(R.id.alarms_list);
        // Switching the row back on must schedule the next due time, as the edit screen does.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.toggle_enabled).performClick();
        assertEquals(minute(set.triggerAtTime), minute(shadowOf(mAlarms).getNextScheduledAlarm().triggerAtTime));
        assertEquals(minute(set.triggerAtTime), minute(stored(id).getTimestamp()));
    }

    private static boolean playing(AlarmPlayActivity play) throws Exception {
        // The screen's MediaPlayer is private, so it is read by reflection; its state is then
        // taken from the shadow.
        java.lang.reflect.Field player = AlarmPlayActivity.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(play)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** The alarm fires: its receiver opens the ringing screen with it. */
    private AlarmPlayActivity ring(ScheduledAlarm set) throws Exception {
        // Sending the PendingIntent does what the AlarmManager would do at the trigger time.
        set.operation.send();
        idle();
        Intent toPlay = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlarmPlayActivity.class.getName(), toPlay.getComponent().getClassName());
        // The ringing screen must come up in a new task, clearing any screens above it and reusing
        // an instance that is already on top.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                toPlay.getFlags());
        return start(AlarmPlayActivity.class, toPlay);
    }

    @Test
    public void alarmFiredRingsUntilStoppedThenRingsAgainTomorrow() throws Exception {
        ScheduledAlarm set = addAlarm(Calendar.getInstance());
        AlarmPlayActivity play = ring(set);
        // The screen shows the scheduled trigger time as HH:mm.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(set.triggerAtTime)),
                ((TextView) play.findViewById(R.id.time)).getText().toString());
        assertTrue(playing(play));

        play.findViewById(R.id.btn_stop).performClick();
        idle();
        assertFalse(playing(play));
        assertTrue(play.isFinishing());
        // Stopping the alarm opens the good-morning screen.
        assertEquals(AlarmGoodMorningActivity.class.getName(),
                shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        // The same alarm is set again for exactly one day later.
        assertEquals(minute(set.triggerAtTime) + 24 * 60 * MINUTE,
                minute(shadowOf(mAlarms).getNextScheduledAlarm().triggerAtTime));
    }

    @Test
    public void alarmWhoseDatabaseWontOpenIsSetForTomorrowAndRings() throws Exception {
        ScheduledAlarm set = addAlarm(Calendar.getInstance());
        AlarmPlayActivity play = ring(set);
        // Deleting the file and then making a directory at its path leaves a database that cannot
        // be opened when the stop button needs it.
        mApp.deleteDatabase("database.db");
        assertTrue(mApp.getDatabasePath("database.db").mkdirs());
        play.findViewById(R.id.btn_stop).performClick();
        idle();
        // Takes the good-morning intent off the queue so the next ring() reads the ringing
        // screen's intent.
        shadowOf(mApp).getNextStartedActivity();
        ScheduledAlarm tomorrow = shadowOf(mAlarms).getNextScheduledAlarm();
        assertEquals(minute(set.triggerAtTime) + 24 * 60 * MINUTE, minute(tomorrow.triggerAtTime));
        // The alarm set without a database still opens the ringing screen and plays.
        assertTrue(playing(ring(tomorrow)));
    }

    @Test
    public void snoozeRingsAgainTwoMinutesAfterTheTap() throws Exception {
        ScheduledAlarm set = addAlarm(Calendar.getInstance());
        AlarmPlayActivity play = ring(set);
        assertEquals(View.VISIBLE, play.findViewById(R.id.snooze).getVisibility());
        // A tap anywhere on the ringing screen snoozes it.
        play.findViewById(R.id.alarm_play_container).performClick();
        idle();
        assertTrue(play.isFinishing());
        ScheduledAlarm snooze = null;
        // More than one alarm may be scheduled. The snooze is the one whose PendingIntent was made
        // with ID_SNOOZE as its request code.
        for (ScheduledAlarm alarm : shadowOf(mAlarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == AlarmPlayActivity.ID_SNOOZE) {
                snooze = alarm;
            }
        }
        // A delta of one minute, because the tap and this check may fall in different minutes.
        assertEquals(minute(System.currentTimeMillis()) + 2 * MINUTE, minute(snooze.triggerAtTime), MINUTE);
        // Different defaults (-1 and -2), so two missing extras cannot compare equal.
        assertEquals(fired(set.operation).getIntExtra("IDalarm", -1), fired(snooze.operation).getIntExtra("IDalarm", -2));
    }

    @Test
    public void reminderIsPostedOnlyOnADayWithoutADreamAndIsSetForTomorrow() throws Exception {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sent directly, as the scheduled reminder would be.
        Intent reminder = new Intent(mApp, ReminderReceiverActivity.class);
        mApp.sendBroadcast(reminder);
        idle();
        // The reminder is posted under notification id 1.
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Lanvilia Reminder", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AddDreamActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        ScheduledAlarm next = shadowOf(mAlarms).getNextScheduledAlarm();
        assertEquals(ReminderReceiverActivity.class.getName(), fired(next.operation).getComponent().getClassName());
        // The next reminder is set one day ahead, within a minute.
        assertEquals(minute(System.currentTimeMillis()) + 24 * 60 * MINUTE, minute(next.triggerAtTime), MINUTE);

        // Cleared, so a null from getNotification(1) later shows that nothing new was posted.
        notifications.cancelAll();
        Dreams dream = new Dreams();
        // Today's date at a fixed time, so a dream exists on the current day.
        dream.setDreamDate(new SimpleDateFormat("yyyy-MM-dd'T'12:00:00'Z'").format(new Date()));
        DBmanager db = new DBmanager(mApp);
        db.openDatabase();
        db.saveDream(dream);
        db.close();
        // Fires the scheduled reminder again. With today's dream stored it posts nothing, but it
        // still sets the next one.
        next.operation.send();
        idle();
        assertNull(shadowOf(notifications).getNotification(1));
        // There is still exactly one scheduled alarm after the reminder sets itself for tomorrow.
        assertEquals(1, shadowOf(mAlarms).getScheduledAlarms().size());

        // A database that can't be opened: the reminder is posted and tomorrow's is still set.
        mAlarms.cancel(next.operation);
        mApp.deleteDatabase("database.db");
        assertTrue(mApp.getDatabasePath("database.db").mkdirs());
        next.operation.send();
        idle();
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertEquals(1, shadowOf(mAlarms).getScheduledAlarms().size());
    }
}
