/*
 * Reads the alarm passed as the serialized "target" extra, or uses a blank alarm with snooze on
 * and the default notification sound. It then starts a looping MediaPlayer and a background
 * vibration loop. The volatile isAllarming flag is the state that the UI thread and the vibration
 * thread share: stopAlarm clears it once and releases the player, and onDestroy calls stopAlarm,
 * so finishing through any handler here silences the alarm. Stop and back re-set the alarm's
 * broadcast to AlarmReceiverActivity under the alarm id as request code, while snooze posts that
 * broadcast under the fixed ID_SNOOZE code.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.db.DBmanager;
import com.lanvilia.libs.Alarm;
import com.lanvilia.libs.Util;

import java.io.IOException;
import java.util.Calendar;

/**
 * Full-screen screen shown when an alarm fires. It plays sound and vibrates until stopped. Stop or
 * back moves the alarm to the same time next day. When snooze is on, tapping the screen re-fires
 * it two minutes after the tap.
 */
public class AlarmPlayActivity extends Activity {
	
	private static final String TAG = "Dream."+ AlarmPlayActivity.class.getSimpleName();
    /**
     * Request code for the snooze broadcast. Because it is fixed, a second snooze replaces the
     * first pending one, and the alarm's own broadcast, keyed by its id, stays scheduled.
     */
    public final static int ID_SNOOZE = 198308;
	private DBmanager db;
    private MediaPlayer mMediaPlayer;
    /**
     * Written by stopAlarm on the UI thread and read by the vibration loop on a worker thread,
     * hence volatile. It starts true so the loop started in onCreate runs at once.
     */
    private volatile boolean isAllarming = true;
	
	private TextView txtSnooze;
	private TextView txtTime;
	private Button btnStop;
	private LinearLayout alarmPlayContainer;
    private Calendar cal;
    private Alarm targetAlarm;
    /**
     * The stop, back and snooze handlers test this for null to tell a posted alarm from a bare
     * launch.
     */
    private Bundle extras;
    private String soundPath;
    private Integer snooze;
    private Vibrator vibe; 
    public AsyncVibrTask vibrTask = new AsyncVibrTask(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "Alarm PLAY ");
		
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		    			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		    			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		    			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		
		setContentView(R.layout.activity_play_alarm);
		
		 try {
				db = new DBmanager(getApplicationContext());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		
		txtTime = (TextView)findViewById(R.id.time);
		txtSnooze = (TextView)findViewById(R.id.snooze);
		btnStop = (Button)findViewById(R.id.btn_stop);
		alarmPlayContainer = (LinearLayout)findViewById(R.id.alarm_play_container);
		 
	    cal = Calendar.getInstance();
	    cal.setTimeInMillis(System.currentTimeMillis());
	    txtTime.setText(Util.pad(cal.get(Calendar.HOUR_OF_DAY)) +":"+Util.pad(cal.get(Calendar.MINUTE)));
	 
	    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		soundPath = defaultRingtoneUri.toString();
	 
		//Get posted alarm if any
		snooze = 0;
		// When no target is posted, this blank alarm with snooze 1 drives the snooze branch below.
		targetAlarm = new Alarm();
		targetAlarm.setSnooze(1);
		extras = getIntent().getExtras();
	    if(extras != null && getIntent().hasExtra("target")){
	    	targetAlarm = (Alarm) extras.getSerializable("target");
	    	if(targetAlarm.getSoundPath()==null){
	    		// The empty string makes playSound load the bundled alarmdefault.mp3 asset instead
	    		// of a URI.
	    		soundPath="";
	    	}else{
	    		soundPath = targetAlarm.getSoundPath();
	    	}
	    	
	    	snooze = targetAlarm.getSnooze();
	    	txtTime.setText(targetAlarm.getTime());
	    }
	    
		btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	
            	// Stops sound and vibration here; the onDestroy call that follows finish finds
            	// isAllarming false and does nothing.
            	stopAlarm();
            	finish();
            
	            //Only if posted from a REAL alarm
	            if(extras != null){
	            	 postponeAlarmOneDay();
	            }
	           
	    	    Intent goodmorningActivity = new Intent(view.getContext(), AlarmGoodMorningActivity.class);
	    	    goodmorningActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    startActivity(goodmorningActivity);	          
	           
            }
            
		});
    
    	mMediaPlayer = new MediaPlayer();
    	mMediaPlayer.reset();
    	mMediaPlayer.setLooping(true);
      	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    	public void onCompletion(MediaPlayer mediaPlayer) {
    		// reset returns the player to idle so playSound may set a data source again; that call
    		// also starts another vibration task.
    		mMediaPlayer.reset();
    		playSound(getApplicationContext(), Uri.parse(soundPath) );
    	}
    	});
      	
		if (!mMediaPlayer.isPlaying()){
			playSound(this, Uri.parse(soundPath));
		}	      	
	
		//If SNOOZE is enabled
		if(targetAlarm.getSnooze()==1){
			
			 txtSnooze.setVisibility(View.VISIBLE);
			 alarmPlayContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {			
						 // This handler never calls stopAlarm; finish leads to onDestroy, which
						 // stops the sound and vibration.
						 if(extras != null){
					    	 snoozeAlarm();
					     }
				       
						 finish();
					}
				});
		
		}else{
				//If SNOOZE is disabled
				alarmPlayContainer.setClickable(false);
		}
		
		
	}

	
	
	
	/**
	 * The empty string selects the bundled asset, and anything else is parsed as a URI. An
	 * IOException from setDataSource or prepare resets the player and falls back to the first
	 * non-null URI among the default alarm, notification and ringtone sounds. A second IOException
	 * shows a toast and leaves only vibration running.
	 */
	private void playSound(Context context, Uri alert) {
		
		vibe = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		
		vibrTask = new AsyncVibrTask(); 
		vibrTask.execute();
	 try {
		try{
			if(alert.toString().equals("")){
				AssetFileDescriptor afd = getAssets().openFd("alarmdefault.mp3");
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}else{
				// This only initializes the player; prepare below can still throw IOException and
				// take the fallback path.
				mMediaPlayer.setDataSource(context, alert);
			}
		    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    final int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		    // alarmVolume holds the alarm stream volume. At 0 nothing is prepared or played, and
		    // only vibration runs.
		    if (alarmVolume != 0) {
		    	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		    	mMediaPlayer.prepare();
		    	mMediaPlayer.start();
		    }

	        } catch (IOException e) {
	        	// The failed source may have been set already; reset makes setDataSource legal again.
	        	mMediaPlayer.reset();
	        	Uri alert2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	            if(alert2 == null) {
	                alert2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	                if( alert2 == null ) {
	                	alert2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	                }
	            }	        	
	            
				mMediaPlayer.setDataSource(context, alert2);
			    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			    final int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			    if (alarmVolume != 0) {
			    	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			    	mMediaPlayer.prepare();
			    	mMediaPlayer.start();
			    }	            
	        }
	    
	    }catch (IOException e) {
	    	Toast.makeText(context, "Wrong audio file",  Toast.LENGTH_SHORT).show();
	    }

	}
	
	
	
	/**
	 * The body runs at most once per activity. cancel(true) interrupts the task's sleep, and
	 * player exceptions are swallowed after vibration has already been cancelled.
	 */
	private void stopAlarm(){
		
		 if(isAllarming){
			 // Cleared before the cancel, so the vibration loop starts no pulse after its next
			 // check. A loop that passed its check just before this line can still start one
			 // 600 ms pulse after the cancel.
			 isAllarming = false;
			 vibe.cancel();  
			 vibrTask.cancel(true);
			 try{
				 if (mMediaPlayer.isPlaying()){
					 mMediaPlayer.stop();
				 }
				 mMediaPlayer.release();
			 }catch(Exception e){
				 
			 }
		    
		 }
	     isAllarming = false;
	}
	 
	 
	
	
	/**
	 * Moves the stored time forward by one calendar day, saves it, and sets the alarm's broadcast
	 * for that moment: 07:00 on one day becomes 07:00 the next. Adding DATE keeps the wall-clock
	 * hour across a daylight-saving change. The request code is the alarm id with
	 * FLAG_UPDATE_CURRENT, so this replaces the broadcast the alarm was saved with.
	 */
	private void postponeAlarmOneDay(){
    	// Counts from the stored time, not from now, so an alarm for 07:00 stopped at 07:04 is set
    	// for 07:00.
    	cal.setTimeInMillis(targetAlarm.getTimestamp()); 	
		cal.add(Calendar.DATE, 1);
		
		targetAlarm.setTimestamp(cal.getTimeInMillis());
		
		 try {
			db.openDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try{
			db.updateAlarm(targetAlarm);
		}catch(RuntimeException e){
			// Not opened: the failure was logged by openDatabase; tomorrow's alarm is still set.
		}
		
		try {
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		 
		Intent intent = new Intent(getApplicationContext(), AlarmReceiverActivity.class);
		intent.putExtra("IDalarm",  targetAlarm.getId());
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),  targetAlarm.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi); // Rescheduled Alarm			
		// Calendar.MONTH is zero-based, so January logs as 0.
		Log.d(TAG, "Rescheduled at "+cal.get(Calendar.YEAR)+"-"+cal.get(Calendar.MONTH)+"-"+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND));
		
	}
	
	
	/**
	 * Two minutes after now, not after the stored alarm time, which a snoozed alarm keeps: a tap at
	 * 07:05 snoozes to 07:07, and so does a second snooze.
	 */
	private void snoozeAlarm(){
		    
		   	cal.setTimeInMillis(System.currentTimeMillis()); 	
			cal.add(Calendar.MINUTE, 2);
			
			Intent intent = new Intent(getApplicationContext(), AlarmReceiverActivity.class);
			intent.putExtra("IDalarm",  targetAlarm.getId());
			PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),  ID_SNOOZE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi); 			
			Log.d(TAG, "Snoozed at "+cal.get(Calendar.YEAR)+"-"+cal.get(Calendar.MONTH)+"-"+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND));
			
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
            // Older platforms have no onBackPressed callback of their own
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR))
            {
                    onBackPressed();
                    
            }
            // On newer platforms the back key goes on to super, whose handling reaches
            // onBackPressed by itself.
            return super.onKeyDown(keyCode, event);
    }
   
   /**
    * Does the same as the Stop button, except that the good-morning screen opens without animation
    * and finish comes last.
    */
   @Override
   public void onBackPressed() 
   {
	   	 	stopAlarm();
	        //Only if posted from a REAL alarm
	        if(extras != null){
	        	postponeAlarmOneDay();
	        }
	        
		    Intent goodmorningActivity = new Intent(getApplicationContext(), AlarmGoodMorningActivity.class);
		    goodmorningActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    startActivity(goodmorningActivity);
	   
	     finish();
   }
	
	
   
   
   
   	@Override
	protected void onPause() {
	    super.onPause();  // Always call the superclass method first
	}
	
	@Override
    protected void onStop(){
		super.onStop();
	}
   
	@Override
	protected void onDestroy() {
		
		// Covers finishes that skip stopAlarm, such as the snooze tap; after Stop or back this is
		// a no-op.
		stopAlarm();//Stop alarm on destroy 
		super.onDestroy();
		
	}
	
	
	
	
	/**
	 * Each round vibrates for 600 ms and then sleeps 1100 ms, giving 600 ms on and 500 ms off,
	 * until isAllarming goes false. An interrupt from cancel(true) only cuts a sleep short; the
	 * loop ends at its next flag check, and any exception is logged and ends it too.
	 */
	class AsyncVibrTask extends AsyncTask<Integer, String, Long> {
	    @Override
	    public Long doInBackground(Integer... params) {
	    	try{
	    		while(isAllarming){
	    			vibe.vibrate(600); 
		    		try {
					Thread.sleep(1100);
		    		} catch ( InterruptedException e ) {} 
	    		}
	    		
	    	}catch(java.lang.RuntimeException e){
	    		e.printStackTrace();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	        return null;
	    }

	    @Override
	    public void onPostExecute(Long time) {
	    }

	    @Override
	    public void onPreExecute() {
	    }

	    @Override
	    public void onProgressUpdate(String... text) {
	    }
	    };
   
   
   
}
