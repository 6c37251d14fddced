/*
 * Developer menu with buttons that open most of the app's screens and trigger DreamService
 * actions. onCreate wires the views and creates and opens the database, which stays open until
 * onDestroy closes it. It then starts and binds DreamService and registers the "LanviLia"
 * receiver. Finally it shows only btnStart when no token is stored, and every button otherwise;
 * onResume repeats that check. Binding makes the service load its data from the database. The
 * photo button asks the service for the avatar, and the receiver decodes it into the image view
 * when a broadcast reports it downloaded.
 */
package com.lanvilia.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.db.DBmanager;
import com.lanvilia.design.AvatarCreator;
import com.lanvilia.gson.Tags;

import java.io.IOException;

public class DebugActivity extends GeneralActivity {
	private static final String TAG = "Dream."+DebugActivity.class.getSimpleName();
	/**
	 * Dialog id understood by onCreateDialog; any other id yields no dialog.
	 */
	private static final int LOADING_DIALOG = 0;
	
	Button btnStart;
	Button addDream;
	Button btnJournal;
	Button btnSettings;	
	Button btnUpdate;
	Button btnDashboard;
	Button btnAddAlarm;
	Button btnListAlarm;
	Button btnAlarm;
	Button btnGoodMorning;
	TextView prova;
	private Tags [] tagList;
	private DBmanager db;
	private TextView stuffs;
	private DreamService dreamService;
	ImageView userPictureImageView;
	Button btnPhoto;
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {				
			// The two extras are checked independently, so one broadcast can carry both.
			boolean isUpdated = false;
			if (intent.hasExtra("all_data_updated")) {
				// A false all_data_updated value is only logged.
				isUpdated = (boolean)intent.getExtras().get("all_data_updated");
				if (!isUpdated){
					Log.i(TAG, "ERRORE");
				}				
			}
			if (intent.hasExtra("avatart_downloaded")) {
				Boolean downloaded = (Boolean)intent.getExtras().get("avatart_downloaded");
				if (downloaded){
					// Only a non-empty avatar from the service is decoded from base64 into a
					// bitmap; otherwise a toast is shown.
					if (!dreamService.getAvatar().equals("")) {
						Bitmap avatar = AvatarCreator.base64ToBitmap(dreamService.getAvatar());
						userPictureImageView.setImageDrawable(new BitmapDrawable(getResources(), avatar));			
					}
					else 
						Toast.makeText(getApplicationContext(), "Invalid or unset avatar", Toast.LENGTH_SHORT).show();
				}
				else {
					Log.i(TAG, "ERRORE");
				}	
			}
		}
	};
	
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {		 
		public void onServiceConnected(ComponentName className, IBinder service) {
			DreamService.DreamServiceBinder binder = (DreamService.DreamServiceBinder) service;
			dreamService = binder.getService();
			// Data loading starts as soon as binding completes, not in onCreate, because the
			// service reference exists only from here on.
			dreamService.loadAllDataFromDB();
			
		};
		public void onServiceDisconnected(ComponentName arg0) {	};		 
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		btnStart = (Button)findViewById(R.id.btnStart);
		addDream = (Button)findViewById(R.id.btnAddDream);
		btnJournal = (Button)findViewById(R.id.btnJournal);
		btnSettings = (Button)findViewById(R.id.btnSettings);
		btnUpdate = (Button)findViewById(R.id.btnUpdate);
		btnDashboard = (Button)findViewById(R.id.btnDashboard);
		btnAddAlarm = (Button)findViewById(R.id.btnAddAlarm);
		btnListAlarm = (Button)findViewById(R.id.btnListAlarm);
		btnAlarm = (Button)findViewById(R.id.btnAlarm);
		btnGoodMorning = (Button)findViewById(R.id.btnGoodMorning);
		prova = (TextView)findViewById(R.id.prova);
		userPictureImageView = (ImageView) findViewById(R.id.userPictureImageView);
		btnPhoto = (Button)findViewById(R.id.btnPhotoShot);
		btnPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// The avatar is displayed by the receiver above when a broadcast carries
				// "avatart_downloaded" set to true.
				dreamService.downloadAvatar();
            }
        });

		// The database stays open until onDestroy, and onResume reads the token from it.
		try {
			db = new DBmanager(this);
			db.createDatabase();
			// Unlike the alarm list, the database is opened once here and not closed after each
			// read.
			db.openDatabase();
		} catch (IOException e) {
			Log.e(TAG, "Unable to create database: " + e.toString());
			e.printStackTrace();
					
		} catch (SQLException e) {
			Log.e(TAG, "Unable open database: " + e.toString());
			e.printStackTrace();
		}
        Intent serviceIntent = new Intent(getApplicationContext(), DreamService.class);
        startService(serviceIntent);        
        bindService(serviceIntent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);
        
        // A missing token is treated the same as an empty one.
        String tk = db.getDBValue(DBmanager.DATABASE_TOKEN);
		if (tk == null) tk = "";

		// With no token, only btnStart is visible and the other nine buttons are hidden; with a
		// token, all ten are shown.
		if (tk.equals("")){
			btnStart.setVisibility(View.VISIBLE);
			addDream.setVisibility(View.GONE);
			btnJournal.setVisibility(View.GONE);
			btnSettings.setVisibility(View.GONE);	
			btnUpdate.setVisibility(View.GONE);
			btnDashboard.setVisibility(View.GONE);
			btnAddAlarm.setVisibility(View.GONE);
			btnListAlarm.setVisibility(View.GONE);
			btnAlarm.setVisibility(View.GONE);
			btnGoodMorning.setVisibility(View.GONE);
		}
		else {
			btnStart.setVisibility(View.VISIBLE);
			addDream.setVisibility(View.VISIBLE);
			btnJournal.setVisibility(View.VISIBLE);
			btnSettings.setVisibility(View.VISIBLE);	
			btnUpdate.setVisibility(View.VISIBLE);
			btnDashboard.setVisibility(View.VISIBLE);
			btnAddAlarm.setVisibility(View.VISIBLE);
			btnListAlarm.setVisibility(View.VISIBLE);
			btnAlarm.setVisibility(View.VISIBLE);
			btnGoodMorning.setVisibility(View.VISIBLE);
		}
		
        addDream.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Intent addDream = new Intent(v.getContext(), AddDreamActivity.class);
				addDream.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    startActivity(addDream);
            }
        });
        btnJournal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Intent journal = new Intent(v.getContext(), JournalActivity.class);
				journal.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    startActivity(journal);
            }
        });
        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

				Intent startpageDream = new Intent(v.getContext(), com.lanvilia.android.activity.WelcomeActivity.class);
				startpageDream.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    startActivity(startpageDream);
            }
        });
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

				Intent settings = new Intent(v.getContext(), SettingsActivity.class);
				settings.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    startActivity(settings);
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	// All four update flags are passed as true; a broadcast with all_data_updated
            	// false is logged by the receiver.
            	dreamService.updateAllData(true, true, true, true);
            }
        }); 

		btnDashboard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent dash = new Intent(v.getContext(), DashboardActivity.class);
			    startActivity(dash);
			}
		});
		btnAddAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent addala = new Intent(v.getContext(), AlarmsAddActivity.class);
			    startActivity(addala);
			}
		});
		btnListAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent listala = new Intent(v.getContext(), AlarmsListActivity.class);
			    startActivity(listala);
			}
		});
		btnAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent play = new Intent(v.getContext(), AlarmPlayActivity.class);
			    startActivity(play);
			}
		});
		btnGoodMorning.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goodmorningActivity = new Intent(v.getContext(), AlarmGoodMorningActivity.class);
				goodmorningActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(goodmorningActivity);
			}
		});
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case LOADING_DIALOG: {
				dialog = getInstanceMyDialog();
				break;
			}
		}
		return dialog;
	}

	private Dialog getInstanceMyDialog() {
		// The translucent, title-less theme lets the loading layout sit over the current screen.
		Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.activity_message_loading);
		return d;
	}
	
	@Override 
	protected void onResume() { 
		// The check is repeated on every resume so the buttons change after a token is stored
		// elsewhere, for example after returning from WelcomeActivity. It relies on the database
		// opened in onCreate.
		String tk = db.getDBValue(DBmanager.DATABASE_TOKEN);
		if (tk == null) tk = "";
		if (tk.equals("")){
			btnStart.setVisibility(View.VISIBLE);
			addDream.setVisibility(View.GONE);
			btnJournal.setVisibility(View.GONE);
			btnSettings.setVisibility(View.GONE);	
			btnUpdate.setVisibility(View.GONE);
			btnDashboard.setVisibility(View.GONE);
			btnAddAlarm.setVisibility(View.GONE);
			btnListAlarm.setVisibility(View.GONE);
			btnAlarm.setVisibility(View.GONE);
			btnGoodMorning.setVisibility(View.GONE);
		}
		else {
			btnStart.setVisibility(View.VISIBLE);
			addDream.setVisibility(View.VISIBLE);
			btnJournal.setVisibility(View.VISIBLE);
			btnSettings.setVisibility(View.VISIBLE);		
			btnUpdate.setVisibility(View.VISIBLE);
			btnDashboard.setVisibility(View.VISIBLE);
			btnAddAlarm.setVisibility(View.VISIBLE);
			btnListAlarm.setVisibility(View.VISIBLE);
			btnAlarm.setVisibility(View.VISIBLE);
			btnGoodMorning.setVisibility(View.VISIBLE);
		}
		
		super.onResume(); 
	} 
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		unbindService(dreamServiceConnection);
		// Closes the database opened in onCreate, after the receiver and service binding are
		// released.
		db.close();
		super.onDestroy();
	}	
}
