/*
 * Intro screen whose action-bar next button opens NewUserFirstActivity; any other action-bar
 * button is passed to GeneralActivity. onCreate plays the slide-in transition, then starts and
 * binds DreamService and registers a "LanviLia" receiver. onDestroy releases the receiver and the
 * binding.
 */
package com.lanvilia.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

public class BeginANewActivity extends GeneralActivity {

	private DreamService dreamService;
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {				
			
		}
	};
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {		
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			DreamService.DreamServiceBinder binder = (DreamService.DreamServiceBinder) service;
			// Stores the local service instance from the binder; a disconnect does not clear it.
			dreamService = binder.getService();
		}
		
		public void onServiceDisconnected(ComponentName arg0) {	}
	};
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The entry transition is set before the layout is shown, so the screen slides in.
		overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beginanew);
		
        Intent serviceIntent = new Intent(getApplicationContext(), DreamService.class);
        // Starting the service as well as binding it keeps it alive after this screen unbinds.
        startService(serviceIntent);        
        bindService(serviceIntent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
        // Listens for "LanviLia" broadcasts but ignores them.
        registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);
	}
	
	@Override
	protected void onDestroy() {
		// Registered and bound in onCreate, so released whether or not the service has connected.
		unregisterReceiver(broadcastReceiver);
		unbindService(dreamServiceConnection);
		super.onDestroy();
	}
	
	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_begin_a_new;
	}
	
	@Override
	public void onActionBarButtonClick(View v) {
		// Only btn_next is handled here; every other button id goes to GeneralActivity's handler.
		if (v.getId() == R.id.btn_next) {	
		    Intent newUserFirst = new Intent(v.getContext(), NewUserFirstActivity.class);
		    startActivity(newUserFirst);
		}
		else super.onActionBarButtonClick(v);	 	//Call the method implemented in the parent class
	}
}
