package com.lanvilia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import com.lanvilia.db.DBmanager;
import com.lanvilia.libs.Alarm;

/**
 * Receiver for the AlarmManager broadcasts that carry "IDalarm". It loads that alarm from the
 * database and opens AlarmPlayActivity with it, or without it when the database won't open.
 */
public class AlarmReceiverActivity extends BroadcastReceiver {
	
	private static final String TAG = "Dream."+ SettingsActivity.class.getSimpleName(); 
	private DBmanager db;	
	private Bundle extras;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			db = new DBmanager(context);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	    Bundle bundle = intent.getExtras();
	    for (String key : bundle.keySet())
	    {
	        Object value = bundle.get(key);
	        Log.d(TAG, String.format("%s %s (%s)", key,  
	                value.toString(), value.getClass().getName()));
	    }
		
		Log.w(TAG, "----------------- ");
		Log.w(TAG, "Alarm received!!! ");
		Log.w(TAG, "----------------- ");
	 			
		//Get posted alarm if any	
		extras = intent.getExtras();
	    if(extras != null && intent.hasExtra("IDalarm")){
	    	
	    	Log.d(TAG, "Alarm ID: "+intent.getExtras().get("IDalarm"));  
	    	try {
				db.openDatabase();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	    	// A database that could not be opened still rings: the screen then plays its default
	    	// sound, as when it is opened without an alarm.
	    	Alarm targetAlarm = new Alarm();
	    	try {
	    		targetAlarm = db.getAlarmFromID(intent.getExtras().getInt("IDalarm"));
	    	} catch (RuntimeException e) {
	    		// Not opened: the failure was logged by openDatabase.
	    	}
	    	try {
				db.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	    	
	    	Log.d(TAG, "sound: "+targetAlarm.getSound()+" "+targetAlarm.getSoundPath());
	    	Log.d(TAG, "ID: "+ targetAlarm.getId()); 
		   
			//Start play activity
		    Intent playAlarm = new Intent(context, AlarmPlayActivity.class);
		    // NEW_TASK is required to start an activity from a receiver context.
		    // Showing over the lock screen and waking the display are window flags, which
		    // AlarmPlayActivity sets on its own window; they are no intent flags.
		    playAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // Read back in AlarmPlayActivity through getSerializable("target").
		    if(targetAlarm.getId() != null){
		    	playAlarm.putExtra("target", targetAlarm);
		    }
		    context.startActivity(playAlarm);
		        
		    Log.d(TAG, "onReceive end");
		    
		    }
	}


}
