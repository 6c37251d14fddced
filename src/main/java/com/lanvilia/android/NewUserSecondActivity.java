/*
 * Second registration step: collects an e-mail and password for the username and avatar passed in
 * the launching intent, and shows the action-bar continue button only while both inputs pass
 * validation. Continuing shows a loading dialog and hands a UserInfo to the bound DreamService,
 * whose results come back as broadcasts on the "LanviLia" action. A successful account creation
 * triggers an auth-token download. A successful download stores the token in the local database,
 * refreshes the service's data and starts NewUserThirdActivity with the same fields. Failures and
 * lost connectivity show the shared error dialog; dreamService is set only once binding has
 * completed.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.lanvilia.db.DBmanager;
import com.lanvilia.design.AvatarCreator;
import com.lanvilia.design.ButtonActionBar;
import com.lanvilia.gson.UserInfo;
import com.lanvilia.libs.Constant;
import com.lanvilia.libs.Util;

import java.io.IOException;

public class NewUserSecondActivity extends GeneralActivity {

	private static final String TAG = "Dream." + NewUserSecondActivity.class.getSimpleName();
	private DreamService dreamService;
	private DBmanager db;

	/**
	 * Ids passed to showDialog and mapped back to the prebuilt dialogs in onCreateDialog.
	 */
	private static final int LOADING_DIALOG = 1;
	private static final int ERROR_DIALOG = 2;

	private Dialog loadingDialog;
	private Dialog errorDialog;
	private TextView errorDialog_message_text;
	private Button errorDialog_btnOk;

	private EditText newuser_email;
	private EditText newuser_password;
	private ButtonActionBar btnContinue;
	/**
	 * Minimum password length in characters: a 7-character password keeps the continue button
	 * hidden, and an 8-character one shows it.
	 */
	private final int PASSWORD_MIN_LENGHT = 8;
	private ImageView newuserAvatar;
	private TextView newuser_username;

	/**
	 * Filled from the intent extras. An empty avatar string means no avatar is drawn or sent.
	 */
	private String username = "";
	private String avatarBase64 = "";

    /**
     * Valid e-mail and a password of at least the minimum length.
     */
    private boolean checkInputs() {
    	// Non-short-circuit & runs every check, and any false leaves ok false. Only the emptiness
    	// check trims the text; the password is not trimmed, so spaces count toward the minimum
    	// length.
    	boolean ok = true;
		ok = ok & newuser_email.getText().toString().trim().length() > 0;
		ok = ok & Constant.EMAIL_ADDRESS_PATTERN.matcher(newuser_email.getText().toString()).matches();
		ok = ok & newuser_password.getText().toString().length() >= PASSWORD_MIN_LENGHT;
    	return ok;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user_second);

		/* start dreamService */
        Intent dreamIntent = new Intent(getApplicationContext(), DreamService.class);
        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy. The binding delivers the instance to dreamServiceConnection asynchronously.
        startService(dreamIntent);
        bindService(dreamIntent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
        // Only broadcasts with action "LanviLia" from senders holding SERVICE_BROADCAST reach the
        // receiver; it is unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);

        /* loading spinner*/
		loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        loadingDialog.setContentView(R.layout.activity_message_loading);
		errorDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		errorDialog.setContentView(R.layout.activity_message_error);
		errorDialog_message_text = (TextView) errorDialog.findViewById(R.id.message_text);
		errorDialog_btnOk = (Button) errorDialog.findViewById(R.id.btnOk);
		errorDialog_btnOk.setText("OK");
		// Pressing OK also cancels a loading dialog still showing, so after a failed request the
		// form can be used again.
		errorDialog_btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(loadingDialog.isShowing()){ loadingDialog.cancel(); }
				errorDialog.dismiss();
			}
		});

		newuserAvatar = (ImageView) findViewById(R.id.newuser_avatar);
		newuser_username = (TextView) findViewById(R.id.newuser_username);
		Bundle extras = getIntent().getExtras();
				if(extras != null) {
					username = extras.getString("username");
				avatarBase64 = extras.getString("avatar");
				newuser_username.setText(username);
				avatarBase64 = extras.getString("avatar");
				if(!avatarBase64.equals("")){
					Bitmap b = AvatarCreator.base64ToBitmap(avatarBase64);
					newuserAvatar.setImageDrawable(new BitmapDrawable(getResources(), b));
				}
			}
		newuser_email = (EditText) findViewById(R.id.newuser_email);
		// Each edit in either field re-runs checkInputs. btnContinue stays null until the options
		// menu is created, so edits before then only change the text.
		newuser_email.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(btnContinue != null){
					if(checkInputs()){
						btnContinue.setVisibility(View.VISIBLE);
					}else{
						btnContinue.setVisibility(View.GONE);
					}
				}
            }
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

		newuser_password = (EditText) findViewById(R.id.newuser_password);
		newuser_password.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(btnContinue != null){
					if(checkInputs()){
						btnContinue.setVisibility(View.VISIBLE);
					}else{
						btnContinue.setVisibility(View.GONE);
					}
				}
            }
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
		// The Enter key or the IME Done action submits directly when the inputs are valid.
		// Returning false leaves the event for the system to handle as well.
		newuser_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					if ( checkInputs() ) {
						continueRegistration();
					};
				}	
				return false;
			}
		});

		// Checked once at creation; connectivity lost later is caught in the broadcast receiver.
		if(!Util.isNetworkAvailable(getApplicationContext())){
			if(loadingDialog.isShowing()){ loadingDialog.cancel(); }
			errorDialog_message_text.setText("The internet connection is required!");
			showDialog(ERROR_DIALOG);
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		unbindService(dreamServiceConnection);			
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean dreamSuperCreate = false;
		dreamSuperCreate = super.onCreateOptionsMenu(menu);
		// The button lives in the custom action-bar view from getActionBarLayoutId, and it is the
		// one the text watchers toggle.
		btnContinue = (ButtonActionBar) getSupportActionBar().getCustomView().findViewById(R.id.btn_next);
		// From the fields, which a recreation may already have restored.
		btnContinue.setVisibility(checkInputs() ? View.VISIBLE : View.GONE);
		return dreamSuperCreate;
	}

	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_new_user;
	}

	@Override
	public void onActionBarButtonClick(View v){
		if(v.getId() == R.id.btn_next){
			continueRegistration();
		}else{
			super.onActionBarButtonClick(v);
		}
	 }
	
	/**
	 * Builds the request from the current field text plus the username and avatar from the extras.
	 * The outcome arrives later as a new_user_added broadcast, which either continues to the token
	 * download or shows the error dialog.
	 */
	private void continueRegistration() {
		showDialog(LOADING_DIALOG);
		UserInfo userInfo = new UserInfo();
		userInfo.setEmail(newuser_email.getText().toString());
		userInfo.setPassword(newuser_password.getText().toString());
		userInfo.setUsername(username);
		if(!avatarBase64.equals("")) userInfo.setAvatar(avatarBase64);
		userInfo.setLanguage(Util.getLanguage());
		dreamService.addNewUser(userInfo);	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // Returns the instances built in onCreate rather than new dialogs, so text set on
	    // errorDialog_message_text before showDialog appears in the shown dialog.
	    switch (id) {
		    case LOADING_DIALOG:
		        return loadingDialog;
		    case ERROR_DIALOG:
		    	return errorDialog;
	        default:
	            return null;
		}
	}

	/**
	 * dreamServiceConnection
	 */
	private ServiceConnection dreamServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder comes from DreamService in this process.
			DreamService.DreamServiceBinder binder = (DreamService.DreamServiceBinder) service;
			dreamService = binder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {}};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	/* Is user added */
        	if(intent.hasExtra("new_user_added")){
        		// The extra is read as a boxed Boolean. On true, the e-mail and password are read
        		// again from the fields to request the auth token.
        		if((Boolean) intent.getExtras().get("new_user_added")){
        			dreamService.downloadAuthToken(newuser_email.getText().toString(), newuser_password.getText().toString());
        		}else{
        			// Falls back to "UNKNOWN ERROR" when the message extra is absent or null. The
        			// loading dialog is not cancelled here; the OK button cancels it.
        			if(intent.hasExtra("new_user_added_error_message") & intent.getExtras().get("new_user_added_error_message")!=null){
        				errorDialog_message_text.setText((String) intent.getExtras().get("new_user_added_error_message"));
        			}else{
        				errorDialog_message_text.setText("UNKNOWN ERROR");
        			}
            		showDialog(ERROR_DIALOG);
        		}
        	}

			/* Is AuthToken downloaded */
        	if(intent.hasExtra("new_authtoken_downloaded")){
        		if((Boolean) intent.getExtras().get("new_authtoken_downloaded")){
        			/* SET THE TOKEN HERE */
        			try {
        				// Creates the database if needed, then opens it. On IOException or
        				// SQLException only a log entry is written, and the steps below still run.
        				db = new DBmanager(getApplicationContext());
        				db.createDatabase();
        				db.openDatabase();
        			} catch (IOException e) {

        				Log.e(TAG,"Unable to create database: "+e.toString());
        				e.printStackTrace();
        			}catch(SQLException e){
        				Log.e(TAG,"Unable open database: "+e.toString());
        				e.printStackTrace();
        			}
					// Requests a refresh of every data category. It then stores the service's
					// token under DATABASE_TOKEN and has the service reload its data from the
					// database.
					dreamService.updateAllData(true,true,true,true);
					String dbTokenName = DBmanager.DATABASE_TOKEN;
					String dbTokenValue = dreamService.getAuthToken();
					db.setDBValue(dbTokenName, dbTokenValue);
					db.close();
					dreamService.loadAllDataFromDB();
					if(loadingDialog.isShowing()){ loadingDialog.cancel(); }
	        		// Passes the username, e-mail, password and avatar to the third step, then
	        		// finishes so that Back does not return here.
	        		Intent newUserThird = new Intent(getApplicationContext(), NewUserThirdActivity.class);
	        		newUserThird.putExtra("username", username);
	        		newUserThird.putExtra("email", newuser_email.getText().toString());
	        		newUserThird.putExtra("password", newuser_password.getText().toString());
	        		newUserThird.putExtra("avatar", avatarBase64);
	        		startActivity(newUserThird);
	        		finish();
        		}else{
        			// Token-download failure uses the same fallback text but cancels the loading
        			// dialog before showing the error.
        			if(intent.hasExtra("new_authtoken_downloaded_error_message") & intent.getExtras().get("new_authtoken_downloaded_error_message")!=null){
        				errorDialog_message_text.setText((String) intent.getExtras().get("new_authtoken_downloaded_error_message"));
        			}else{
        				errorDialog_message_text.setText("UNKNOWN ERROR");
        			}
        			if(loadingDialog.isShowing()){ loadingDialog.cancel(); }
            		showDialog(ERROR_DIALOG);
        		}
        	}
        	
        	/* Connection lost */
        	if(!Util.isNetworkAvailable(context)){
        		if(loadingDialog.isShowing()){ loadingDialog.cancel(); }
				errorDialog_message_text.setText("The internet connection is required!");
        		showDialog(ERROR_DIALOG);
        	}
        	
     }};
   
}
