/*
 * Routes the app at start: makes sure the database exists, starts and binds DreamService, and on
 * connection loads stored data and opens the dashboard for a logged-in user or the welcome screen
 * otherwise, finishing itself either way. The receiver ignores every broadcast; it is registered
 * in onCreate and unregistered in onDestroy together with the unbind.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lanvilia.db.DBmanager;
import com.facebook.Settings;

import java.io.IOException;

public class MainActivity extends Activity {
	
	private static final String TAG = "Dream."+MainActivity.class.getSimpleName();

	/*
	 * Database handler
	 */
	private DBmanager db;

	/*
	 * Project specific variables
	 */
	private DreamService dreamService;

	/*
	 * BroadcastReceiver
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Empty handler, so broadcasts delivered here change nothing on this screen.
		@Override
		public void onReceive(Context context, Intent intent) {
			
			}
	};
	
	/*
	 * Service connection
	 */
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, 
									   IBinder service) {
			
			dreamService = ((DreamService.DreamServiceBinder) service).getService();
			
			// Stored data is loaded before isLogged is consulted.
			dreamService.loadAllDataFromDB();
			
			if(dreamService.isLogged()){
				/*
				 * Go to Dashboard
				 */
				Intent dashboard = new Intent(getApplicationContext(), DashboardActivity.class);
				
				// The no-animation flag and overridePendingTransition(0, 0) together remove the
				// transition in both directions.
				dashboard.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				startActivity(dashboard);
				
				// Finishing removes this screen from the back stack, so Back from the next screen
				// does not return to it.
				finish();
				
				overridePendingTransition(0, 0);
				
			}else{
				/*
				 * Move to the start page
				 */
				Intent startpageDream = new Intent(getApplicationContext(), com.lanvilia.android.activity.WelcomeActivity.class);
				
				startpageDream.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				startActivity(startpageDream);
				
				finish();
				
				overridePendingTransition(0, 0);
				
			}
		}
		
		public void onServiceDisconnected(ComponentName arg0) {}
	};

	/**
	 * Reports an app activation to the Facebook SDK on every resume, using the app_id string
	 * resource.
	 */
	@Override
	protected void onResume() {
		/*
		 * Track the installation
		 */
		com.facebook.AppEventsLogger.activateApp(this, getText(R.string.app_id).toString());
		
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		/*
		 * Initialize the database (and create it!!!)
		 */
		try {
			// An IOException is only logged, and onCreate goes on to start the service.
			db = new DBmanager(this);
			
			/*
			 * Check if the default DB has been created, if not move the
			 * initial (essential) data from the bundled in DB to a writable
			 * one
			 */
			db.createDatabase();
		}catch (IOException ioe) {
			Log.e(TAG, "Unable to create database: " + ioe.toString());
			ioe.printStackTrace();
		}
		
		/*
		 * Start dream service
		 */
		Intent intent = new Intent(getApplicationContext(), DreamService.class);
		// Started as well as bound, so the service keeps running after this short-lived screen
		// unbinds in onDestroy.
		startService(intent);
		bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);

		/*
		 * Register receiver
		 */
		registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);

	}
	
	@Override
	protected void onDestroy() {

		/*
		 * Remove receiver
		 */
		unregisterReceiver(broadcastReceiver);

		/*
		 * Unbind service
		 */
		unbindService(dreamServiceConnection);
		
		super.onDestroy();

	}

	
}
