/*
 * Lets a user sign in with email and password, start a Twitter or Facebook login screen, or
 * request a password-recovery mail, handing all network work to the bound DreamService and
 * reacting to its answers in a broadcast receiver. onCreate starts and binds the service,
 * registers the receiver for "LanviLia" broadcasts guarded by the SERVICE_BROADCAST permission,
 * and builds four dialogs once; onCreateDialog hands them out by id. When the service connects,
 * checkIntentForAuth inspects the launching intent for social login extras. A successful token
 * broadcast creates and opens the local database, stores the token and asks the service to update
 * all data. The later all_data_updated broadcast opens the dashboard and finishes this screen.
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
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.db.DBmanager;
import com.lanvilia.facebook.FBLogin;
import com.lanvilia.libs.Constant;
import com.lanvilia.libs.Util;
import com.lanvilia.twitter.TwitterLogin;
import com.facebook.Session;

import java.io.IOException;

public class LoginActivity extends GeneralActivity {
	
	private static final String TAG = "Dream."+LoginActivity.class.getSimpleName();
	
	/*
	 * Project specific variables
	 */
	private DreamService dreamService;
	/**
	 * Fields with a dialog prefix are looked up inside that dialog's own content view, not the
	 * activity layout, so they are usable only after onCreate has built the dialogs.
	 */
	private EditText login_email, login_password, recoverdataDialog_recover_email;
	private Button recoverdataDialog_btnRecover, recoverdataDialog_btnCancel, errorDialog_btnOk, successDialog_btnOk;
	private TextView errorDialog_message_text, successDialog_message_text;
	/**
	 * Created anew each time a successful token broadcast arrives, and closed at the end of that
	 * same branch.
	 */
	private DBmanager db;
	
	/*
	 * Constants values for dialogs
	 */
	private final static int LOADING_DIALOG = 1;
	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to the matching prebuilt Dialog
	 * below.
	 */
	private final static int ERROR_DIALOG = 2;
	private final static int SUCCESS_DIALOG = 3;
	private final static int RECOVERDATA_DIALOG = 4;

	/*
	 * Dialog variables
	 */
	private Dialog loadingDialog;
	/**
	 * Each is built once in onCreate; the error and success message texts are set just before
	 * showDialog, so one instance can display different messages.
	 */
	private Dialog errorDialog;
	private Dialog successDialog;
	private Dialog recoverdataDialog;
	
	/*
	 * Broadcast receiver
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		// The extras are tested independently rather than as alternatives, so a single broadcast
		// carrying several keys runs several branches, and the network check at the end runs for
		// every broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("recover_user_data")){
				// Clears the recovery field so the dialog opens empty the next time.
				recoverdataDialog_recover_email.setText("");
				// A code of 200 (HTTP OK) shows the success dialog and any other code the error
				// dialog; the service must send the code as an Integer together with
				// recover_user_data, since the cast unboxes it.
				if((Integer)intent.getExtras().get("recover_user_data_status_code")==200){
					successDialog_message_text.setText("Operation completed\n\nYou will receive a mail with all the instructions to retreive your password");
					successDialog_btnOk.setText("Thanks!");
					showDialog(SUCCESS_DIALOG);
				}else{
					errorDialog_message_text.setText("Unable to perform the operation");
					showDialog(ERROR_DIALOG);
				}
				
				// The loading dialog was shown by the recover button before the request went out.
				if(loadingDialog.isShowing()){
					loadingDialog.cancel();
				}
			}
			
			if(intent.hasExtra("new_authtoken_downloaded")){
				// True means the service now holds a fresh auth token, from either the
				// email/password or the social login path.
				if((Boolean)intent.getExtras().get("new_authtoken_downloaded")){
					/*
					 * Now we are allowed to create a new database
					 */
					try {
						// Uses the application context, so the manager does not hold a reference
						// to this activity; createDatabase runs before openDatabase.
						db = new DBmanager(getApplicationContext());
						db.createDatabase();
						db.openDatabase();
					}catch (IOException e) {
						Log.e(TAG, "Unable to create database: " + e.toString());
						e.printStackTrace();
					}catch (SQLException sqle) {
						Log.e(TAG, "Unable open database: " + sqle.toString());
						sqle.printStackTrace();
					}
					
					/*
					 * And now save the authtoken in the new DB
					 */
					db.setDBValue(DBmanager.DATABASE_TOKEN,dreamService.getAuthToken());
					
					/*
					 * If everything went well.. get all the missing data
					 * (user, boards and categories)
					 */
					dreamService.updateAllData(true, true, true, true);
					
					/*
					 * R.I.P. Facebook
					 */
					closeFBSession();
					
					/*
					 * Close the DB
					 */
					db.close();
					
				}else{
					// Both sides of & are evaluated; an absent key just yields null from the
					// extras bundle, the cast of null succeeds, and the generic message is used.
					if(intent.hasExtra("new_authtoken_downloaded_error_message") & 
						(String)intent.getExtras().get("new_authtoken_downloaded_error_message")!=null){
						
						errorDialog_message_text.setText((String)intent.getExtras().get("new_authtoken_downloaded_error_message"));
						
					}else{
						errorDialog_message_text.setText("UNKNOWN ERROR");
					}
					
					// The loading dialog is cancelled before the error is shown so the error
					// dialog is not left behind it.
					if(loadingDialog.isShowing()){
						loadingDialog.cancel();
					}
					
					showDialog(ERROR_DIALOG);
					
					// On failure the active Facebook session is closed and the service is told to
					// log out.
					closeFBSession();
					
					dreamService.logout();
					
				}
				
			}
			
			// Second stage: this arrives after updateAllData was requested in the token branch
			// above.
			if(intent.hasExtra("all_data_updated")){
				if((Boolean)intent.getExtras().get("all_data_updated")){
					
					/*
					 * Now show the Dashboard 
					 */
					Intent dashboard = new Intent(context, DashboardActivity.class);
					
					dashboard.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// The no-animation flag suppresses the default transition; the
					// overridePendingTransition call after finish supplies the slide animation
					// instead.
					dashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(dashboard);
					
					finish();
					
					// Applies to the transition caused by the startActivity and finish calls just
					// made.
					overridePendingTransition(R.anim.activity_slide_exit_lefttoright, R.anim.activity_slide_exit_righttoleft);
					
					if(loadingDialog.isShowing()){
						loadingDialog.cancel();
					}
					
					finish();
					
				}else{
					/*
					 * If something went wrong...
					 */
					errorDialog_message_text.setText("ERROR WHILE RETRIEVING THE DATA");
					
					if(loadingDialog.isShowing()){
						loadingDialog.cancel();
					}
					
					showDialog(ERROR_DIALOG);
					
				}
				
			}
			
			// Runs on every broadcast, related or not; without a connection it cancels the loading
			// dialog and shows the network error, even if a branch above has just shown another
			// dialog.
			if(!Util.isNetworkAvailable(getApplicationContext())){
				if(loadingDialog.isShowing()){
					loadingDialog.cancel();
				}
				
				errorDialog_message_text.setText("The internet connection is required!");
				showDialog(ERROR_DIALOG);
				
			}
		}
	};
	
	/*
	 * Service connection
	 */
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, 
									   IBinder service) {
			// The cast works because the service returns its own local binder; checkIntentForAuth
			// waits for this point because the social login path needs dreamService.
			dreamService = ((DreamService.DreamServiceBinder) service).getService();
			checkIntentForAuth();
		}
		
		// Disconnection leaves the dreamService reference as it was.
		public void onServiceDisconnected(ComponentName arg0) {}
	};
	
	/*
	 * SignIn button/Enter pressed function
	 */
	private void startSignIn (){
		// The email must be non-blank after trimming and match Constant.EMAIL_ADDRESS_PATTERN in
		// full, tested on the untrimmed text; the password just has to be non-empty and is not
		// trimmed.
		if( (login_email.getText().toString().trim().length()>0) && 
			(Constant.EMAIL_ADDRESS_PATTERN.matcher(login_email.getText().toString()).matches()) &&
			(login_password.getText().toString().length()>0)){
			
			showDialog(LOADING_DIALOG);
			
			// The outcome arrives later as a new_authtoken_downloaded broadcast handled in
			// onReceive.
			dreamService.downloadAuthToken(login_email.getText().toString(), login_password.getText().toString());
			
		}else {
			Toast.makeText(getApplicationContext(), "Missing or invalid login data", Toast.LENGTH_LONG).show();
		}
	}
	
	/*
	 * Close Facebook session
	 */
	protected void closeFBSession(){
		
		// closeAndClearTokenInformation also drops the cached token of the active session; with no
		// active session nothing is done.
		Session actSess = Session.getActiveSession();
		if(actSess!=null)
			actSess.closeAndClearTokenInformation();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Chosen before setContentView so the enter animation applies to this screen.
		overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
		setContentView(R.layout.activity_login);
		
		/*
		 * Start dream service
		 */
		Intent intent = new Intent(getApplicationContext(), DreamService.class);
		// The service is started as well as bound, so unbinding in onDestroy does not by itself
		// stop it.
		startService(intent);
		// Binding is asynchronous: dreamService stays null until onServiceConnected runs.
		bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
		
		/*
		 *  Register receiver
		 */
		registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);
		
		/*
		 * Populate and initialize the dialogs
		 */
		/*
		 * Create an empty loading dialog without the standard header
		 */
		loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		// The loading layout has no controls; it is closed from code with cancel when a result or
		// a network error arrives.
		loadingDialog.setContentView(R.layout.activity_message_loading);
		
		/*
		 * Create the error dialog
		 */
		errorDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		errorDialog.setContentView(R.layout.activity_message_error);
		// Looked up in the dialog, since these views belong to the dialog layout.
		errorDialog_message_text = (TextView) errorDialog.findViewById(R.id.message_text);
		errorDialog_btnOk = (Button) errorDialog.findViewById(R.id.btnOk);
		errorDialog_btnOk.setText("OK");
		errorDialog_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();
			}
		});
		
		/*
		 * Create the success dialog
		 */
		successDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		successDialog.setContentView(R.layout.activity_message_success);
		successDialog_message_text = (TextView) successDialog.findViewById(R.id.message_text);
		// Its text is set in onReceive right before the success dialog is shown.
		successDialog_btnOk = (Button) successDialog.findViewById(R.id.btnOk);
		
		/*
		 * Recoverdata dialog
		 */
		recoverdataDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		recoverdataDialog.setContentView(R.layout.activity_message_recoverdata);
		recoverdataDialog_recover_email = (EditText) recoverdataDialog.findViewById(R.id.recover_email);
		recoverdataDialog_btnRecover = (Button) recoverdataDialog.findViewById(R.id.btnRecover);
		recoverdataDialog_btnRecover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recovery result comes back as a recover_user_data broadcast, which also
				// clears this field; the email is sent exactly as typed.
				recoverdataDialog.dismiss();
				showDialog(LOADING_DIALOG);
				dreamService.recoverUserPassword(recoverdataDialog_recover_email.getText().toString());
			}
		});
		recoverdataDialog_btnCancel = (Button) recoverdataDialog.findViewById(R.id.btnCancel);
		recoverdataDialog_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				recoverdataDialog.dismiss();
			}
		});
		
		/*
		 * Editetxts
		 */
		login_email = (EditText) findViewById(R.id.login_email);
		login_password = (EditText) findViewById(R.id.login_password);
		login_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on a hardware Enter key event or on the IME Done action; returning false
				// leaves the default editor handling in place.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || 
					actionId == EditorInfo.IME_ACTION_DONE) {
		        	startSignIn();
		        }
		        return false;
			}
		});

		/*
		 * Button SignIn
		 */
		Button btnSignIn = (Button)findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startSignIn();
			}
		});   

		/*
		 * Button Facebook
		 */
		Button btnFacebook = (Button)findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View view) {
				// The social logins run in separate activities; checkIntentForAuth reads the
				// user_token or fb_auth extras from the intent this activity holds.
				Intent facebookIntent = new Intent(view.getContext(), FBLogin.class);
				startActivity(facebookIntent);
		    }
		});   
		
		/*
		 * Button Twitter
		 */
		Button btnTwitter = (Button)findViewById(R.id.btnTwitter);
		btnTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View view) {
				Intent twitterIntent = new Intent(view.getContext(), TwitterLogin.class);
				startActivity(twitterIntent);
		    }
		});   
		
		/*
		 * Button Recover data
		 */
		Button btnInfo = (Button)findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The recovery dialog opens only with a network connection; otherwise the error
				// dialog explains why.
				if(!Util.isNetworkAvailable(getApplicationContext())){
					if(loadingDialog.isShowing()){
						loadingDialog.cancel();
					}
					
					errorDialog_message_text.setText("The internet connection is required");
					showDialog(ERROR_DIALOG);
					
				}else{
					showDialog(RECOVERDATA_DIALOG);
				}
			}
		});
		
		/*
		 * If there's no internet aconnection!
		 */
		if(!Util.isNetworkAvailable(getApplicationContext())){
			// Warns at startup when there is no connection, before any sign-in is attempted.
			if(loadingDialog.isShowing()){
				loadingDialog.cancel();
			}
			
			errorDialog_message_text.setText("The internet connection is required!");
			showDialog(ERROR_DIALOG);
			
		}
	}
	
	@Override
	protected void onResume() {
		// Until the first connection, checkIntentForAuth is left to onServiceConnected; once
		// connected it runs on every resume, which is why it removes the extras it handled.
		if(dreamService==null){
			/*
			 * Start dream service
			 */
			Intent intent = new Intent(getApplicationContext(), DreamService.class);
			bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
		}else{
			checkIntentForAuth();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration and binding made in onCreate.
		unregisterReceiver(broadcastReceiver);
		
		unbindService(dreamServiceConnection);
		
		super.onDestroy();
	}
	
	/*
	 * Saving activity state
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * On activity result
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * Check for incoming Twitter or Facebook login intent
	 */
	protected void checkIntentForAuth(){
		Intent intent = getIntent();
		/*
		 * If it has the user_token extra then it is a Twitter login
		 */
		if(intent.hasExtra("user_token")){
			// A token equal to "Canceled" or a missing user_secret shows the error dialog with
			// whatever text it last held, since no message is set here.
			if(!"Canceled".equals(intent.getStringExtra("user_token")) && intent.hasExtra("user_secret")){
				/*
				 * Show the loading dialog
				 */
				showDialog(LOADING_DIALOG);
				
				/*
				 * Now download the authkey
				 */
				getSocialAuth(intent.getStringExtra("user_token"),
							  intent.getStringExtra("user_secret"));
				
			}else{
				showDialog(ERROR_DIALOG);
			}
			
		}else if(intent.hasExtra("fb_auth")){
			/*
			 * Show the loading dialog
			 */
			showDialog(LOADING_DIALOG);
		}
		/*
		 * Handled once: the next resume does not start it again
		 */
		intent.removeExtra("user_token");
		// Removing user_token is enough to stop the Twitter branch from repeating, because that
		// branch is keyed on it; user_secret is left in place.
		intent.removeExtra("fb_auth");
	}
	
	/*
	 * Get AuthToken from Twitter or Facebook
	 */
	private void getSocialAuth(String token, String secret_token){
		// Without a bound service this only binds; no download is issued on that path.
		if(dreamService!=null){
			dreamService.downloadSocialAuthToken(token, secret_token);
		} else {
			Intent intent = new Intent(getApplicationContext(), DreamService.class);
			bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/*
	 * Set the custom actionbar
	 */
	@Override
	protected int getActionBarLayoutId() {
	    // Layout GeneralActivity inflates as the custom action bar for this screen.
	    return R.layout.actionbar_login;
	}
	
	/*
	 * Dialog handler
	 */
	protected Dialog onCreateDialog(int id) {
		// Returns the instances built in onCreate, so the dialogs keep the views and listeners
		// wired there; an unknown id returns null.
		switch(id){
			case LOADING_DIALOG:
				return loadingDialog;
			case ERROR_DIALOG:
				return errorDialog;
			case SUCCESS_DIALOG:
				return successDialog;
			case RECOVERDATA_DIALOG:
				return recoverdataDialog;
			default:
				return null;
		}
	}
	
}
