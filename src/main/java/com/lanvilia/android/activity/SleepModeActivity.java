package com.lanvilia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIAlarm;
import com.lanvilia.android.model.IQIAlarm.IQIAlarmSound;
import com.lanvilia.android.receivers.AlarmReceiver;
import com.lanvilia.android.util.DateUtils;
import com.lanvilia.android.util.WakeLocker;
import com.lanvilia.android.widget.SlideButton;
import com.google.gson.Gson;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;

import java.util.Date;

/**
 * Bedside clock shown until the alarm time, then vibrates and loops the alarm sound until slid off
 * or snoozed. While this screen is resumed it rings the alarm itself; the system alarm is
 * cancelled in onResume and set again in onPause.
 */
public class SleepModeActivity extends Activity {
    
    /**
     * Key of the extra that carries the alarm as Gson JSON. It is prefixed with the class name to
     * keep it apart from other extras.
     */
    public static final String EXTRA_ALARM = SleepModeActivity.class.getName() + ".EXTRA_ALARM";
    
    @InjectView(R.id.alarm_hour)    
    TextView alarmHour;

    @InjectView(R.id.alarm_timer)
    TextView alarmTimer;

    @InjectView(R.id.alarm_slide_text)
    TextView alarmSlideText;

    @InjectView(R.id.alarm_clock)
    TextView alarmClock;
    
    @InjectView(R.id.slide_button)
    SlideButton slideButton;

    @InjectView(R.id.alarm_week_day)
    TextView alarmWeekDay;

    @InjectView(R.id.snooze_button)
    Button snoozeButton;
    
    @InjectView(R.id.exit_button)
    Button exitButton;
    
    Handler timerHandler = new Handler();
    
    Vibrator vibrator;

    MediaPlayer player;
    
    /**
     * True from startFiring until stopFiring or onPause. It keeps the once-a-second tick from
     * restarting the sound and vibration; cleared in onPause, the first tick after onResume starts
     * them again.
     */
    private boolean firing;
    
    private IQIAlarm alarm;

    /**
     * Reposts itself every second, so it must be removed in onPause or it keeps running in the
     * background.
     */
    Runnable updateClockRunnable = new Runnable() {
        @Override
        public void run() {
            updateClock();
            timerHandler.postDelayed(this, 1000);
        }
    };
    
    AlarmReceiver alarmReceiver = new AlarmReceiver();

    /**
     * Starts as the alarm date and moves forward with each snooze. Both the tick and
     * updateReminder read it.
     */
    private Date wakeUpDate = null;

    /**
     * The alarm travels as JSON, so this activity works on its own deserialized object. A snooze
     * here never changes the caller's instance.
     */
    public static void show(Context context, IQIAlarm alarm) {
        Intent intent = new Intent(context, SleepModeActivity.class);
        intent.putExtra(EXTRA_ALARM, new Gson().toJson(alarm));
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_mode);
        
        if (getIntent() != null && getIntent().getExtras() != null) {
            String alarmJSON = getIntent().getExtras().getString(EXTRA_ALARM);
            // Missing or malformed JSON leaves alarm null, which the check below handles.
            try {
                alarm = new Gson().fromJson(alarmJSON, IQIAlarm.class);
            } catch (Exception e) {}
        }
        // The alarm notification's intent carries no alarm: take the first active one, as the list does.
        for (IQIAlarm stored : IQIAlarm.getAllAlarms()) {
            if (alarm == null && stored.active) {
                alarm = stored;
            }
        }
        
        // With no alarm the activity finishes before views are injected. A finish from onCreate
        // skips onResume and onPause, which both assume alarm and views are set.
        if (alarm == null) {
            finish();
        } else {
            wakeUpDate = alarm.getAlarmDate();
            Injector.inject(this);
            
            exitButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    snooze();
                }
            });
            
            slideButton.setSlideButtonListener(new SlideButton.SlideButtonListener() {

                @Override
                public void handleSlide(SlideButton button) {
                    stopFiring();
                    finish();
                }
            });
            
            // May be null, so every use below checks it first.
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The alarm is rung from the clock tick while this screen is resumed, so the scheduled one
        // is cancelled to avoid ringing twice. The WakeLocker lock is released as soon as the
        // screen is resumed.
        alarmReceiver.cancelAlarm();
        WakeLocker.release();
        
        // Zero delay draws the clock at once instead of after the first second.
        timerHandler.postDelayed(updateClockRunnable, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Arms the system alarm for the current, possibly snoozed, wake-up time before the local
        // sound and vibration are stopped. This lets it still ring while the screen is away.
        updateReminder();
        timerHandler.removeCallbacks(updateClockRunnable);

        if (vibrator != null) {
            vibrator.cancel();
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        firing = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Sleep Mode");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Runs after onPause, so this also cancels the reminder armed there. The alarm stays
        // scheduled only while the activity is paused or stopped, not after it is destroyed.
        alarmReceiver.cancelAlarm();
        
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
    
    /**
     * Back is ignored. The only ways out are the exit button, the slide, or the system.
     */
    @Override
    public void onBackPressed() {
    }
    
    
    /**
     * Update the clock
     * 
     */
    private void updateClock() {
        Date now = new Date();
        
        // Fires on the first tick at or after the wake-up time. The firing check stops later ticks
        // from restarting it.
        if (now.compareTo(wakeUpDate) >= 0 && !firing) {
            startFiring();
        }
        // Redrawn every tick so the clock and countdown stay current.
        initInterface();
    }

    /**
     * Schedule the alarm for the current wake up date
     * 
     */
    private void updateReminder() {       
        alarmReceiver.setAlarm(this, wakeUpDate, alarm.sound.resId);
    }

    /**
     * Init interface components 
     * 
     */
    private void initInterface() {
        
        alarmClock.setText(nowHours());
        alarmWeekDay.setText(nowDate());
        alarmHour.setText(alarm.getAlarmTime());
        
        // While firing, only slide and snooze are offered. Exit is kept INVISIBLE so the layout
        // does not shift; snooze is GONE otherwise.
        if (firing) {
            alarmTimer.setText(R.string.wake_up);
            alarmSlideText.setVisibility(View.VISIBLE);
            slideButton.setVisibility(View.VISIBLE);
            snoozeButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.INVISIBLE);
        } else {
            alarmTimer.setText(getString(R.string.sleep_timer, nowInterval()));
            alarmSlideText.setVisibility(View.INVISIBLE);
            slideButton.setVisibility(View.INVISIBLE);
            snoozeButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
        }
    }    

    /**
     * Start vibrate and play sound
     * 
     */
    private void startFiring() {
        if (!firing) {
            firing = true;
            if (alarm.vibrate && vibrator != null) {
                // Pattern: wait 0 ms, vibrate 500 ms, pause 1500 ms. Repeat index 0 loops the
                // whole pattern until cancel().
                long[] pattern  = new long[3];
                pattern[0] = 0; // delay
                pattern[1] = 500;
                pattern[2] = 1500;
                vibrator.vibrate(pattern, 0);
            }
            
            // Release any earlier player before replacing it so its resources are not leaked.
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            // A sound kept from an earlier build may no longer be in the list; the first one rings.
            player = MediaPlayer.create(this, IQIAlarmSound.allSounds.contains(alarm.sound)
                    ? alarm.sound.resId : IQIAlarmSound.allSounds.get(0).resId);
            
            try {
                player.setLooping(true);
                player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stop all
     * 
     */
    private void stopFiring() {
        // Safe to call when not firing; it does nothing then.
        if (firing) {
            firing = false;
            if (vibrator != null) {
                vibrator.cancel();
            }
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }
    }

    /**
     * Pause alarm for 10 minutes
     * 
     */
    private void snooze() {
        stopFiring();
        
        // 10 minutes = 600000 ms, added to the previous wake-up time, not to now. For example, an
        // alarm at 07:00 snoozed at 07:03 rings again at 07:10. Snoozed more than ten minutes
        // late, that time has passed: it rings ten minutes from now instead.
        wakeUpDate = new Date(wakeUpDate.getTime() + 1000 * 60 * 10);
        if (wakeUpDate.before(new Date())) {
            wakeUpDate = new Date(new Date().getTime() + 1000 * 60 * 10);
        }
        // Redraw now rather than on the next tick, so the countdown replaces the slide controls at
        // once.
        initInterface();
    }

    /**
     * Return hours
     * 
     * @return String with hours
     */
    private String nowHours() {
        return DateUtils.hourShort(new Date());
    }
    
    /**
     * Return date for today
     * 
     * @return the short day string
     */
    private String nowDate() {
        return DateUtils.dayShort(new Date());
    }

    /**
     * Return interval from now to wake up
     * 
     * @return the interval
     */
    private String nowInterval() {
        // Whole seconds until wake-up, plus 30 s so that the time rounds to the nearest minute
        // before it is split. For example, 9020 s gives 9050 s, hours 2, leaving 1850 s, which
        // gives minutes 30, shown as "2H 30M"; 7195 s gives "2H 0M". Under an hour only minutes
        // are shown.
        long secondsInFuture = (wakeUpDate.getTime() - new Date().getTime()) / 1000 + 30;
        int hours = (int) (secondsInFuture / 3600);
        secondsInFuture -= hours * 3600;
        int minutes = (int) (secondsInFuture / 60);
        
        return (hours > 0) ? String.format("%dH %dM", hours, minutes) : String.format("%dM", minutes);
    }

}
