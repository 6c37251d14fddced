/*
 * Shows the stored alarms as a list and lets the user switch each one on or off, or open it for
 * editing. onCreate starts and binds DreamService, registers the broadcast receiver and creates
 * the database helper. onResume then opens the database, reads the alarms into aList, closes it
 * and builds a new adapter, so the list is reloaded each time the screen comes back. ListAdapter
 * builds one row per alarm. Its toggle cancels or schedules an AlarmManager broadcast keyed by the
 * alarm id, then writes the alarm back through db. Both the add button and a row click open
 * AlarmsAddActivity; a row click also passes the alarm as the "target" extra.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvilia.db.DBmanager;
import com.lanvilia.design.ImageViewColorShape;
import com.lanvilia.design.TextViewPlus;
import com.lanvilia.design.Toggle;
import com.lanvilia.libs.Alarm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class AlarmsListActivity extends GeneralActivity{
	
	private static final String TAG = "Dream."+ AddTagActivity.class.getSimpleName();
	/**
	 * Starts as an empty array and is reloaded on every resume, so it is never null when it is
	 * wrapped into aList.
	 */
	private Alarm [] alarmList = new Alarm[0];
	private DBmanager db;
	private Context context;
	private DreamService dreamService;
	private ListView listView;	
	/**
	 * This is the same list object the adapter holds, so the toggles change the Alarm objects the
	 * activity also refers to.
	 */
	private ArrayList<Alarm> aList;
	private ListAdapter adapterList;
	
	/**
	 * Receives "LanviLia" broadcasts; the userinfo_downloaded value is read but not acted on
	 * here.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {				
			if (intent.hasExtra("userinfo_downloaded")) {
				Boolean downloaded = (Boolean)intent.getExtras().get("userinfo_downloaded");
			}
		}
	};
	
	
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {		 
		public void onServiceConnected(ComponentName className, IBinder service) {
			DreamService.DreamServiceBinder binder = (DreamService.DreamServiceBinder) service;
			// Keeps the local service instance once binding completes; a disconnect does not clear
			// it.
			dreamService = binder.getService();
		};
		public void onServiceDisconnected(ComponentName arg0) {	};		 
	};
	
	@Override 
	protected void onResume() { 
		
		try {
			db.openDatabase();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		try {
			// If reading the alarms fails for any reason, the list falls back to empty rather than
			// null.
			alarmList = db.getAlarmsList();
		} catch (Exception e) {
			e.printStackTrace();
			alarmList = new Alarm[0];
		}
		
		try {
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Arrays.asList gives a fixed-size view backed by the array; copying it into an ArrayList
		// gives the adapter its own list.
		aList = new ArrayList<Alarm>(Arrays.asList(alarmList));
		// A new adapter on each resume picks up alarms that were added or edited in
		// AlarmsAddActivity.
		adapterList = new ListAdapter(this, aList);
		listView.setAdapter(adapterList); 
		super.onResume(); 
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_alarm);
		context = getApplicationContext();
		Intent serviceIntent = new Intent(context, DreamService.class);
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds.
		startService(serviceIntent);
        bindService(serviceIntent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
        // Only senders holding the SERVICE_BROADCAST permission can deliver "LanviLia" intents to
        // this receiver.
        registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);
        
        listView = (ListView) findViewById(R.id.alarms_list);
        
        try {
			// The helper is created here because onResume, which runs after onCreate, and the row
			// toggles both use db.
			db = new DBmanager(this); 
			db.createDatabase();
		} catch (IOException e) {
			Log.e(TAG, "Unable to create database: " + e.toString());
			e.printStackTrace();					
		} catch (SQLException e) {
			Log.e(TAG, "Unable open database: " + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_alarm_list;
	}
		
	@Override
	public void onActionBarButtonClick(View v) {
		if (v.getId() == R.id.btn_add) {
			Intent updateAlarmActivity = new Intent(getApplicationContext(),  AlarmsAddActivity.class);
			updateAlarmActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(updateAlarmActivity);
		}
		else super.onActionBarButtonClick(v);
	}	
	
	@Override
	protected void onDestroy() {
		// Registered and bound in onCreate, so released whether or not the service has connected.
		unregisterReceiver(broadcastReceiver);
		unbindService(dreamServiceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		try {
			// navigateUpFromSameTask throws when no parent activity is declared; the catch falls
			// back to the default back handling.
			NavUtils.navigateUpFromSameTask(this);
		} catch (Exception e) {
			super.onBackPressed();
			Log.w(TAG, "No parent selected");
		}		
		// The slide animation and finish() run after either path.
		overridePendingTransition(R.anim.activity_slide_exit_lefttoright, R.anim.activity_slide_exit_righttoleft);
		finish();
	}

	/**
	 * Row adapter built over the activity's alarm list; it shares that ArrayList, along with the
	 * activity's db and system services.
	 */
	public class ListAdapter extends ArrayAdapter<Alarm> {
		private LayoutInflater inflater;
		private ImageViewColorShape shapeManager;
		private ArrayList<Alarm> list;

		public ListAdapter(Activity context, ArrayList<Alarm> list) {
			super(context, R.layout.list_add_alarm, list);
			this.list = list;
			this.inflater = LayoutInflater.from(context);
			shapeManager = new ImageViewColorShape();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View rowView = inflater.inflate(R.layout.list_add_alarm, null);
			// A null entry still returns an inflated row, but with no text and no listeners.
			if (list.get(position) != null) {

				TextViewPlus title = (TextViewPlus) rowView.findViewById(R.id.alarm_time);
				TextViewPlus description = (TextViewPlus) rowView.findViewById(R.id.alarm_desc);
				Toggle enabled = (Toggle) rowView.findViewById(R.id.toggle_enabled);

				String snoozable; 
				// A snooze value of 0 is shown as "non snoozable"; any other value is shown as
				// "snoozable".
				if(list.get(position).getSnooze()==0) snoozable = "non snoozable";
				else snoozable = "snoozable";
				
				title.setText(list.get(position).getTime()); 
				
				// Sound names of 19 characters or fewer are shown whole, followed by ", ". Longer
				// names are cut to 20 characters followed by "... ". For example, a 25-character
				// name shows its characters 0–19 and then "... snoozable".
				if(list.get(position).getSound().length()<20) description.setText(list.get(position).getSound() + ", " + snoozable);
				else description.setText(list.get(position).getSound().substring(0, 20) + "... " + snoozable);
				// Any nonzero enabled value shows the toggle as on.
				enabled.setState(list.get(position).getEnabled() != 0);
				
				rowView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent updateAlarmActivity = new Intent(v.getContext(),  AlarmsAddActivity.class);
						updateAlarmActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						// The whole Alarm object travels as the extra, so AlarmsAddActivity edits
						// a copy rather than this row's object.
						updateAlarmActivity.putExtra("target", list.get(position));
						startActivity(updateAlarmActivity);
					}
				});	
			
			enabled.setOnToggleListener(new Toggle.OnToggleListener() {
				@Override
				public void onToggle(boolean on) {
					if (!on){ 
						list.get(position).setEnabled(0); 
						
						Intent i = new Intent(getApplicationContext(), AlarmReceiverActivity.class);
						i.putExtra("IDalarm", list.get(position).getId());
						// The PendingIntent uses the alarm id as its request code and the same
						// target intent as the scheduling branch. Extras are not part of
						// PendingIntent matching, so cancel() finds the one that was scheduled.
						PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), list.get(position).getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);					
						am.cancel(pi);

					}
					else {
						list.get(position).setEnabled(1);
						// As an edit does; stored that way below.
						list.get(position).moveToNextTime();

						Intent i = new Intent(getApplicationContext(), AlarmReceiverActivity.class);
						i.putExtra("IDalarm", list.get(position).getId());
						PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), list.get(position).getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);				
			            // RTC_WAKEUP fires at the alarm's wall-clock timestamp and wakes the
			            // device if it is asleep.
			            am.set(AlarmManager.RTC_WAKEUP, list.get(position).getTimestamp(), pi);						
					} 
					try {
						// The database is opened only for this write and then closed. If opening
						// fails, the error is only printed and updateAlarm is still called.
						db.openDatabase();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					db.updateAlarm(list.get(position));
					try {
						db.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			});	
			}
			return rowView;
		}
	}
}
