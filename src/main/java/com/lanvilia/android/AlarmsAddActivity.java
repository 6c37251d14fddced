/*
 * Screen for creating or editing one alarm. onCreate seeds the hour, minute and date fields and an
 * Alarm object from the current time, or from the serialized "target" extra when editing. The time
 * picker and the ringtone picker then update both the fields and that Alarm. Save writes the Alarm
 * to the database and schedules a broadcast to AlarmReceiverActivity from the date and time
 * fields, keyed by the alarm id. Delete removes the row and cancels that broadcast.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvilia.db.DBmanager;
import com.lanvilia.design.Toggle;
import com.lanvilia.libs.Alarm;
import com.lanvilia.libs.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;
import java.util.Locale;

public class AlarmsAddActivity extends GeneralActivity {
	
	private static final String TAG = "Dream."+ AlarmsAddActivity.class.getSimpleName();	
	
	private DBmanager db;	

	private RelativeLayout rowTime;
	private RelativeLayout rowSound;
	private RelativeLayout rowSnooze;
	private Button btnDelete;
	private TextView textTime;
	private TextView textSound;
	
	private String soundPath;
	private String sound;
	private Toggle toggleSnooze;
	
	
	private Calendar cal;
	/**
	 * The picked moment in epoch milliseconds, copied into newAlarm; save schedules from the
	 * separate fields below instead.
	 */
	private Long timestamp;
	private int hour;
	private int minute;
	private int day;
	private int month;
	private int year;
	private String time;
	private Integer enabled;
	private Integer snooze;
	private Alarm newAlarm;
	/**
	 * True when editing a posted alarm; save then updates the row and reuses its id instead of
	 * inserting.
	 */
	private boolean update;
	private static final int TIME_DIALOG_ID = 15;
	private static final int PICK_AUDIO = 5;

	
	 /**
	  * Returns the default alarm ringtone's title, "default" when no Ringtone can be made, or the
	  * empty string when the lookup throws.
	  */
	 private String getDefaultAlarm(Context context) {
			String msg = "";
			try {
				Uri uri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				Ringtone alarm=RingtoneManager.getRingtone(this, uri);

				if ( alarm == null) {
						msg = "default";
				}
				else {
						msg = alarm.getTitle(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}		   
			return msg;
	 }

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		setContentView(R.layout.activity_add_alarm);  
		
	    
	    // A failure in any step shows an Error[1] toast, and the steps after it are skipped.
	    try {
			overridePendingTransition(0, 0);
			
			db = new DBmanager(getApplicationContext());
			
			rowTime = (RelativeLayout)findViewById(R.id.alarm_row_time);
			rowSound = (RelativeLayout)findViewById(R.id.alarm_row_sound);
			rowSnooze = (RelativeLayout)findViewById(R.id.alarm_row_snooze);
			textTime = (TextView)findViewById(R.id.alarm_time);
			textSound = (TextView)findViewById(R.id.alarm_sound);
			toggleSnooze = (Toggle)findViewById(R.id.toggle_snooze);
			btnDelete = (Button)findViewById(R.id.btn_delete);
	   
			cal = Calendar.getInstance(Locale.getDefault());
		    hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			day = cal.get(Calendar.DAY_OF_MONTH);
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);	    
			// Until a time is picked, a new alarm carries the current moment and the current hour
			// and minute.
			timestamp = System.currentTimeMillis();
			
		    time =Util.pad(hour) +":"+Util.pad(minute);
		    textTime.setText(time);
		    sound = getDefaultAlarm(getApplicationContext());
		   
			// Titles of 30 characters or more are cut to their first 30 plus "...", so a
			// 34-character title shows 30 characters and the dots. An edited alarm's label below
			// is shown uncut.
			if(sound.length() < 30){
				textSound.setText(sound);
   			}else{
   				textSound.setText(sound.substring(0, 30)+"...");
   			}

		    snooze = 1;
		    enabled = 1; 
		
			rowTime.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	 showDialog(TIME_DIALOG_ID);
	            } 	            
	 		});
			
			rowSound.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	 Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	            	 
	            	 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
	            	           RingtoneManager.TYPE_ALL);
	            	 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Sound");
	            	 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
	            	 
	            	 startActivityForResult(intent, PICK_AUDIO);
	            } 	            
	 		});
			
			toggleSnooze.setState(snooze==1);
			toggleSnooze.setOnToggleListener(new Toggle.OnToggleListener() {
	            @Override
	            public void onToggle(boolean on) {
	            	// The newAlarm field is read when the toggle fires, so once an edited alarm
	            	// replaces it below, the change goes to that alarm.
	            	snooze = (on)? 1 : 0;
			    	newAlarm.setSnooze(snooze);
	            }
	 
	        }); 
			
			
			// soundPath is still null here and is set only when a ringtone is picked; the play
			// screen turns a null path into its bundled sound.
			newAlarm = new Alarm(time, timestamp, sound, snooze, enabled,soundPath);
			
			// get the intent extras
		    Bundle extras = getIntent().getExtras();
		    if(extras != null){
		    	if(getIntent().hasExtra("target")){
		    		update = true;
		    		// Editing replaces the new-alarm defaults. The date and time fields are
		    		// re-derived from the stored timestamp, so save reschedules that moment, or its
		    		// next time of day once it has passed, unless the time is changed.
		    		newAlarm = (Alarm) extras.getSerializable("target");
		    		// Stored that way on save, as a picked time is.
		    		newAlarm.moveToNextTime();
		    		
		    		cal.setTimeInMillis(newAlarm.getTimestamp());
		    	    hour = cal.get(Calendar.HOUR_OF_DAY);
		    		minute = cal.get(Calendar.MINUTE);
		    		day = cal.get(Calendar.DAY_OF_MONTH);
		    		month = cal.get(Calendar.MONTH);
		    		year = cal.get(Calendar.YEAR);
		    		
		    		textSound.setText(newAlarm.getSound());
		    		textTime.setText(newAlarm.getTime());
		    		
		    		snooze = newAlarm.getSnooze();
					toggleSnooze.setState(snooze==1);
		    		btnDelete.setVisibility(RelativeLayout.VISIBLE);
		    		
		    		btnDelete.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View view) {
			            	try {
								db.openDatabase();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						
							// Cancelling matches the PendingIntent saved under the same receiver
							// class and request code, the alarm id. Extras do not count in that
							// match.
							db.deleteAlarm(newAlarm.getId());
							try {
								db.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}
							 
							 //---cancel the alarm---
							Intent intent = new Intent(getApplicationContext(), AlarmReceiverActivity.class);
							intent.putExtra("IDalarm", newAlarm.getId());
							PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), newAlarm.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							am.cancel(pi); 
							 
							EasyTracker.getTracker().sendEvent("android_ui", "user_action", "AlarmDelete", null);
							 
			            	finish();
			            } 	            
			 		});
		    		
		    }else{
				update = false;
				btnDelete.setVisibility(RelativeLayout.GONE);
		    }

		 }else{
				update = false;
				btnDelete.setVisibility(RelativeLayout.GONE);
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		    Toast.makeText(getApplicationContext(), "Error[1]: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	} 
	
	
	@Override 
	protected Dialog onCreateDialog(int id) { 
	 switch (id) {
	    case TIME_DIALOG_ID: 
	      // showDialog makes the activity create this dialog once and reuse it, so hour and minute
	      // seed only its first display; for an edited alarm those are its stored values.
	      return new TimePickerDialog(this, timePickerListener, hour, minute, true); 
	      } 
	    return null; 
   } 

  private TimePickerDialog.OnTimeSetListener timePickerListener =  new TimePickerDialog.OnTimeSetListener() {
          public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) { 
              try{
    			  // Takes today's date and the picked time, with seconds at 0. A time not in the
    			  // future moves to the next day: at 09:00, picking 08:30 gives 08:30 tomorrow,
    			  // and picking 09:00 does too.
    			  cal.setTimeInMillis(System.currentTimeMillis());
    			  cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), selectedHour, selectedMinute, 0);    				
    			
    			  if( cal.getTimeInMillis() <= System.currentTimeMillis() ){
    				  cal.add(Calendar.DATE,1);
    			  }
    			  
    			// Save builds the trigger time from these fields, not from timestamp.
    			minute = cal.get(Calendar.MINUTE);
      			hour = cal.get(Calendar.HOUR_OF_DAY);
      			day = cal.get(Calendar.DAY_OF_MONTH);
      			month = cal.get(Calendar.MONTH);
      			year = cal.get(Calendar.YEAR);
      			timestamp = cal.getTimeInMillis();
      			
    			newAlarm.setTimestamp(timestamp);  				
    			
    		}catch(Exception e){
    			Log.e(TAG, "TimePickerDialog exception."); 
    			e.printStackTrace();
    		}
    		
    	    // This also runs after an exception above, and then shows the fields' earlier hour and
    	    // minute.
    	    time =Util.pad(hour) +":"+Util.pad(minute);
    	    textTime.setText(time);	
    	    newAlarm.setTime(time);	
         } 
	}; 
	
	/**
	 * Handles the ringtone picker's result; a null data intent or a null picked URI changes
	 * nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == Activity.RESULT_OK) {
    		if (requestCode == PICK_AUDIO) {
    			if(data==null) {
                    return;
                 }else{
                	 Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                	 if(uri != null) {
                         Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                         if(ringtone != null) {
                                 sound = ringtone.getTitle(this);
                         }
                         
                         // Falls back to the default alarm's title when no Ringtone could be made
                         // or its title is empty; the path is still stored as picked.
                         if(ringtone==null|sound.equals("")){
                        	 sound =  getDefaultAlarm(getApplicationContext());
                         }
                         soundPath = uri.toString();
                         newAlarm.setSound(sound);
                         newAlarm.setSoundPath(soundPath);
                         textSound.setText(sound);
               	 }
                         
                 }            		
    			
    		}
	    }
	}


	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_add_alarm;
	}

	@Override
	public void onActionBarButtonClick(View view) {
			
		// btn_close is not btn_save, so after onBackPressed a close click also reaches the
		// superclass handler in the else branch.
		if(view.getId()==R.id.btn_close){
			onBackPressed();
		}
		     		
		if(view.getId()==R.id.btn_save){
			try{	    		
				
				//Save or Update alarm
				 try {
						db.openDatabase();
					} catch (SQLException e) {
						e.printStackTrace();
					}
						
					int IDalarm;
					// Editing keeps the row's id; inserting takes the id the database returns, and
					// a negative one skips scheduling and shows a toast.
					if(update){
						db.updateAlarm(newAlarm);
						IDalarm = newAlarm.getId();
					}else{
						IDalarm = db.insertAlarm(newAlarm);
					}
					
					try {
						db.close();
					} catch (SQLException e) {
						e.printStackTrace();
					} 
					
					if(IDalarm >= 0){
						//Install the alarm
		    			Calendar alarmCalendar = Calendar.getInstance(); 	
		    			// set leaves the milliseconds from getInstance untouched, so picking 06:30
		    			// schedules 06:30:00 plus the current millisecond count.
		    			alarmCalendar.set(year, month, day, hour, minute, 0);
		    		
						Intent intent = new Intent(getApplicationContext(), AlarmReceiverActivity.class);
						intent.putExtra("IDalarm", IDalarm);
						// Keyed by the alarm id with FLAG_UPDATE_CURRENT, so saving an edited
						// alarm replaces its earlier broadcast instead of adding a second one.
						PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), IDalarm, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						am.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pi); 
				
						EasyTracker.getTracker().sendEvent("android_ui", "user_action", "AlarmSave", null);
						Log.d(TAG, "YEAR "+alarmCalendar.get(Calendar.YEAR)+
					    ", MONTH "+alarmCalendar.get(Calendar.MONTH)+
					    ", DAY_OF_MONTH "+alarmCalendar.get(Calendar.DAY_OF_MONTH)+
					    ", HOUR_OF_DAY "+alarmCalendar.get(Calendar.HOUR_OF_DAY)+
					    ", MINUTE "+alarmCalendar.get(Calendar.MINUTE));
					}else{
	    				//Failed
	    				Toast.makeText(getApplicationContext(), "Invalid alarm ID", Toast.LENGTH_LONG).show();
	    			}
	    		}catch(Exception e){
	    			//Failed
	    			Toast.makeText(getApplicationContext(), "Error[2]: " + e.getMessage(), Toast.LENGTH_LONG).show();
	    		}
	    		
	    		// Closes the screen whether saving succeeded or failed.
	    		finish();	
	    		
		}else{
		
			super.onActionBarButtonClick(view);
		}
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	
}
