/*
 * Settings screen for the passcode, the daily reminder, the linked Facebook and Twitter accounts
 * and logout. onCreate reads the stored passcode and reminder through DBmanager, sets the toggles
 * and rows from them and binds to DreamService. The username, avatar and social toggles are filled
 * only once the service connection delivers dreamService and userInfo, and most social handlers
 * use both. The passcode dialog asks for the code twice and saves it only when both entries match.
 * Reminders are set and cancelled through AlarmManager with one broadcast PendingIntent. A
 * broadcast receiver passes server results back into the social toggles.
 */
package com.lanvilia.android;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvilia.db.DBmanager;
import com.lanvilia.design.AvatarCreator;
import com.lanvilia.design.Toggle;
import com.lanvilia.facebook.FBLogin;
import com.lanvilia.gson.UserInfo;
import com.lanvilia.libs.Util;
import com.lanvilia.twitter.TwitterLogin;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;

/**
 * Most fields are filled in onCreate, while dreamService and userInfo are filled later by the
 * service connection. The passcode dialog and the time picker are built once and then reused by
 * showDialog.
 */
public class SettingsActivity extends GeneralActivity {

	private static final String TAG = "Dream."+SettingsActivity.class.getSimpleName();
	public static final String EXTRA_SOCIAL_TYPE = "social_type";
	/**
	 * setReminder and unsetReminder both use this request code. Their PendingIntents match, so
	 * cancel finds the alarm that set created.
	 */
	public static final int ID_REMINDER = 192837;
	/**
	 * These ids go to showDialog, and onCreateDialog maps each one to its dialog.
	 */
	private static final int PASSWORD_DIALOG = 1;
	private static final int TIME_DIALOG_ID = 15;
	
	/**
	 * "0" means the reminder is off. Any other value is the millisecond time string that
	 * setReminder stored for the chosen time.
	 */
	private String dbDailyReminder = "0";
	/**
	 * The empty string means no passcode is set, and the toggles and the change row are checked
	 * against it.
	 */
	private String accessPassword = "";
	private Toggle toggleDayRemind, toggleFacebook, toggleTwitter, togglePassword;
	private Button btnLogout;
	private TextView dayremindTime,textUsername;
	private LinearLayout rowDayRemind,rowChangePass;
	private ImageView setting_avatar;
	private Calendar calRemind, calNow;
	/**
	 * These hold the first and the second passcode entries. Both go back to null when the dialog
	 * is shown, cancelled or finished, so each attempt starts again at the first entry.
	 */
	private String dialogPass1, dialogPass2;
	private TextView passwordDialog_passwordTitle, passwordDialog_passwordMessage;
	private EditText passwordDialog_inputPassword;
	private Button passwordDialog_btnOk, passwordDialog_btnCancel;
	private Dialog passwordDialog;
	private UserInfo userInfo;
	private DBmanager db;
	private SharedPreferences twpr;
	private Session mFBSession;
	/**
	 * Stays null until onServiceConnected runs. onResume checks it to choose between refreshing
	 * the toggles and binding again.
	 */
	private DreamService dreamService;
	
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// userInfo must be read before setupSocialButtons, because that method sets the toggle
			// states from its Twitter and Facebook IDs.
			dreamService = ((DreamService.DreamServiceBinder) service)
					.getService();
			userInfo = dreamService.getUserInfo();
			setupSocialButtons();

			textUsername.setText(userInfo.getUsername());
			
			// An empty avatar string means the user has no picture, so the default circle icon is
			// shown. Otherwise the base64 text is turned into a bitmap.
			if (!dreamService.getAvatar().equals("")) {
				Bitmap b = AvatarCreator.base64ToBitmap(dreamService.getAvatar());
				setting_avatar.setImageDrawable(new BitmapDrawable(getResources(),b));
			} else {
				setting_avatar.setImageResource(R.drawable.ico_usercircle);
			}
			

		}

	};
	
	@Override
	protected void onDestroy() {
		// The receiver registered in onResume and the binding made in onCreate are released here
		// before the database closes.
		unregisterReceiver(updatesReceiver);
		unbindService(dreamServiceConnection);
		db.close();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_settings);
		// These preferences hold the Twitter credentials that TwitterLogin.saveAuthInformation
		// writes or clears.
		twpr = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
 
		// An SQLException from opening the database is only logged, and onCreate goes on.
		try {
			db = new DBmanager(this);
			db.openDatabase();
		} catch (SQLException e) {
			Log.e(TAG,"Unable open database: "+e.toString());
		}

		Intent intent = new Intent(getApplicationContext(),
				DreamService.class);
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds.
		startService(intent);
		bindService(intent, dreamServiceConnection, BIND_AUTO_CREATE);

		setting_avatar = (ImageView) findViewById(R.id.setting_avatar);
		toggleDayRemind = (Toggle) findViewById(R.id.toggle_dayremind);
		toggleFacebook = (Toggle) findViewById(R.id.toggle_facebook);
		toggleTwitter = (Toggle) findViewById(R.id.toggle_twitter);
		togglePassword = (Toggle) findViewById(R.id.toggle_password);
		btnLogout = (Button) findViewById(R.id.btn_logout);
		rowDayRemind = (LinearLayout) findViewById(R.id.dayremind_row);
		rowChangePass = (LinearLayout) findViewById(R.id.changepass_row);
		dayremindTime = (TextView) findViewById(R.id.dayremind_time);
		textUsername=(TextView) findViewById(R.id.setting_username);
		
		// calRemind holds the reminder time to show and edit. calNow is read once here and stays
		// fixed: it serves as "now" in the past-time check and gives the date for picked times.
		calRemind = Calendar.getInstance();
		calNow = Calendar.getInstance();
		
		
		// A null from the database counts as no passcode, so the checks below can call equals
		// safely.
		accessPassword = db.getDBValue(DBmanager.APP_PASSWORD);
		if (accessPassword == null) {
			accessPassword = ""; 
		}

		dbDailyReminder = db.getDBValue(DBmanager.DAILY_REMINDER);
		if (dbDailyReminder == null){ 
			dbDailyReminder = "0";
		}

		if (dbDailyReminder.equals("0")) {
			toggleDayRemind.setState(false);
			rowDayRemind.setVisibility(View.GONE);
			dayremindTime.setText("-");
		} else {
			// The stored milliseconds are shown as hour and minute in the local time zone. For
			// example, a value stored for 07:05 today shows the padded 7 and 5 joined by ":".
			calRemind.setTimeInMillis(Long.valueOf(dbDailyReminder));
			dayremindTime.setText(new StringBuilder().append(Util.pad(calRemind.get(Calendar.HOUR_OF_DAY)))
					.append(":").append(Util.pad(calRemind.get(Calendar.MINUTE))));
			toggleDayRemind.setState(true);
			rowDayRemind.setVisibility(View.VISIBLE);
		}

		if (accessPassword.equals("")) {
			togglePassword.setState(false);
			rowChangePass.setVisibility(View.GONE);
		} else {
			togglePassword.setState(true);
			rowChangePass.setVisibility(View.VISIBLE);
		}

		toggleDayRemind.setOnToggleListener(new Toggle.OnToggleListener() {

			@Override
			public void onToggle(boolean newState) {
				// The choice follows the row's visibility, not newState. Turning the reminder on
				// schedules it at calNow, the moment the screen was created. Because that time is
				// never after calNow, setReminder moves it one day ahead: a screen opened at 14:30
				// sets an alarm for 14:30 tomorrow.
				if (rowDayRemind.isShown()) {
					rowDayRemind.setVisibility(View.GONE);
					unsetReminder();
				} else {
					rowDayRemind.setVisibility(View.VISIBLE);
					setReminder(calNow);
				}
			}
		});

		// A single translucent dialog without a title bar serves both setting and changing the
		// passcode. Its views are looked up once here and used by every listener below.
		passwordDialog = new Dialog(SettingsActivity.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		passwordDialog.setContentView(R.layout.activity_input_password);
		passwordDialog_passwordMessage = (TextView) passwordDialog
				.findViewById(R.id.password_message);
		passwordDialog_passwordTitle = (TextView) passwordDialog.findViewById(R.id.password_title);
		passwordDialog_btnCancel = (Button) passwordDialog
				.findViewById(R.id.btnCancel);
		passwordDialog_inputPassword = (EditText) passwordDialog.findViewById(R.id.inputPassword);
		passwordDialog_btnOk = (Button) passwordDialog.findViewById(R.id.btnOk);
		
		passwordDialog_inputPassword.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {
							
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) {
				// The OK button only appears once a full 4-digit passcode is typed
				if(String.valueOf(passwordDialog_inputPassword.getText()).length()==4){	
					passwordDialog_btnOk.setVisibility(View.VISIBLE);
				}else{
					passwordDialog_btnOk.setVisibility(View.GONE);
				}
			}			
		});
		
		passwordDialog_btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				passwordDialog_btnOk.setVisibility(View.GONE);
				passwordDialog_passwordMessage.setText("");
				passwordDialog.dismiss();
				// Cancelling keeps the stored passcode, so the toggle shows whether one is set.
				togglePassword.setState(!accessPassword.equals(""));				
			}
		});
		
		passwordDialog_btnOk.setText("SET YOUR PASSCODE");
		passwordDialog_btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				passwordAction();				
			}

		});

		passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Asks for the soft keyboard so the passcode field can be typed into as soon as
				// the dialog appears.
				InputMethodManager imm = (InputMethodManager) getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(passwordDialog_inputPassword, InputMethodManager.SHOW_IMPLICIT);
				

				// Each time the dialog is shown it resets to its first-entry state: no OK button,
				// no message, an empty field and no stored entries.
				passwordDialog_btnOk.setVisibility(View.GONE);
				passwordDialog_passwordMessage.setText("");
				passwordDialog_inputPassword.setText("");
				dialogPass1=dialogPass2=null;
			}
		});
		
		passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling with the back key sets the toggle and the change row back to match
				// the stored passcode, because the toggle may have been flipped on before the
				// dialog opened.
				if (accessPassword.equals("")) {
					togglePassword.setState(false);
					
					rowChangePass.setVisibility(View.GONE);
				} else {
					togglePassword.setState(true);
					
					rowChangePass.setVisibility(View.VISIBLE);
				}
				dialogPass1=dialogPass2=null;
			}
		});

		togglePassword.setOnToggleListener(new Toggle.OnToggleListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onToggle(boolean newState) {
				// Turning the passcode on only opens the dialog, and nothing is saved until both
				// entries match. Turning it off clears the passcode at once by storing the empty
				// string.
				if (newState) {
					showDialog(PASSWORD_DIALOG);
				} else {
					rowChangePass.setVisibility(View.GONE);
					accessPassword = "";
					db.setDBValue(DBmanager.APP_PASSWORD, accessPassword);					
				}

			}
		});

		rowChangePass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changing the passcode reuses the same dialog and the same two-entry flow.
				showDialog(PASSWORD_DIALOG);
			}
		});

		rowDayRemind.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {				
				showDialog(TIME_DIALOG_ID);
			}
		});

		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The social sign-in is cleared first: it reads the login type that logout clears.
				resetSocial();
				dreamService.logout();
				// Logging out turns the reminder off and resets the passcode before leaving for
				// the start page.
				unsetReminder();
				// Storing the empty string leaves the passcode in the same state as the toggle
				// turned off.
				db.setDBValue(DBmanager.APP_PASSWORD, "");
				

				// WelcomeActivity opens without an animation, and finish() takes Settings off the
				// back stack.
				Intent startpageDream = new Intent(v
								.getContext(),
						com.lanvilia.android.activity.WelcomeActivity.class);
				startpageDream.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(startpageDream);
				finish();

			}

		});
		
		
		passwordDialog_inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // The Enter key or the Done action submits only when the field holds four
		        // characters. The method returns true in every case, so the keyboard's own
		        // handling of the action does not run.
		        if (String.valueOf(passwordDialog_inputPassword.getText()).length()==4) {
		            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
		            	passwordAction();
		            }
		        }
		        return true;
		    }
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only broadcasts with action "LanviLia" from senders that hold SERVICE_BROADCAST reach
		// updatesReceiver.
		registerReceiver(updatesReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);
		// If the service is already connected, only the toggles are refreshed. Otherwise binding
		// again lets onServiceConnected fill the screen.
		if (dreamService != null) {
			setupSocialButtons();
		} else {
			Intent intent = new Intent(getApplicationContext(),	DreamService.class);
			bindService(intent, dreamServiceConnection, BIND_AUTO_CREATE);
		}
		
	}
	
	@Override 
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
			
			
			// Results from the Twitter and Facebook login screens arrive here. A "Canceled" token
			// means the Twitter login was dropped and nothing is sent. Otherwise the Twitter ID
			// extra is sent to the server.
			if (intent.hasExtra("user_token")) {
			if(!intent.getStringExtra("user_token").equals("Canceled")){
				dreamService.postSocialID(
					intent.getStringExtra("com.lanvilia.extra.TWITTER_ID"),
					"twitter");
			}
			
		}
		
		if (intent.hasExtra("fb_token")) {
			// The Facebook token is stored on userInfo and then sent to the server as the Facebook
			// ID.
			userInfo.setFacebookID(intent.getStringExtra("fb_token"));
			dreamService.postSocialID(
					intent.getStringExtra("fb_token"),
					"facebook");
		}	
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Activity keeps the dialog returned for each id and shows it again later. So the time
		// picker opens at the time calRemind held when it was first created.
		if (id == PASSWORD_DIALOG) {
			
			return passwordDialog;
		} else if (id == TIME_DIALOG_ID) {
			return new TimePickerDialog(this, timePickerListener,
					calRemind.get(Calendar.HOUR_OF_DAY),
					calRemind.get(Calendar.MINUTE), true);
		} else {
			return null;
		}
	}

	private void unsetReminder() {
		// Storing "0" marks the reminder off. The rebuilt PendingIntent has the same component and
		// request code, so AlarmManager.cancel removes the pending alarm.
		db.setDBValue(DBmanager.DAILY_REMINDER, "0");
		Intent intent = new Intent(getApplicationContext(), ReminderReceiverActivity.class);
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), ID_REMINDER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);

	}

	private void setReminder(Calendar calToSet) {
		// The time is copied so the one-day shift below never changes calToSet. The shown time and
		// the stored value both come from the time before the shift.
		Calendar temp = Calendar.getInstance();
		temp.setTimeInMillis(calToSet.getTimeInMillis());
		dayremindTime.setText(new StringBuilder().append(Util.pad(temp.get(Calendar.HOUR_OF_DAY))).append(":").append(Util.pad(temp.get(Calendar.MINUTE))));

		try {
			// A time already passed today fires tomorrow instead
			if (temp.getTimeInMillis() <= calNow.getTimeInMillis()) {
				temp.add(Calendar.DATE, 1);
			}

			Intent intent = new Intent(getApplicationContext(),	ReminderReceiverActivity.class);
			PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), ID_REMINDER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP sets a single alarm at a wall-clock time that wakes the device.
			am.set(AlarmManager.RTC_WAKEUP,
					temp.getTimeInMillis(), pi);

			// Calendar.MONTH counts from zero, so January shows as 0 in this log line.
			Log.d(TAG,
					"New reminder at: "+ temp.get(Calendar.YEAR) + "-"
							+ temp.get(Calendar.MONTH) + "-"
							+ temp.get(Calendar.DAY_OF_MONTH) + " "
							+ temp.get(Calendar.HOUR_OF_DAY) + ":"
							+ temp.get(Calendar.MINUTE) + ":"
							+ temp.get(Calendar.SECOND));

			// The stored value is the time that was chosen, not the shifted one. On the next
			// onCreate it is read back only to show the hour and minute.
			db.setDBValue(DBmanager.DAILY_REMINDER,
					String.valueOf(calToSet.getTimeInMillis()));
			
			EasyTracker.getTracker().sendEvent("android_ui","user_action","ReminderSetup",null);
			
		} catch (Exception e) {
			Log.e(TAG,"TimePickerDialog exception.");
			 e.printStackTrace();
		}

	}

	
	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_settings;
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Goes to the parent activity named for this one. If that fails, for example because
			// none is set, the default back action runs instead.
			NavUtils.navigateUpFromSameTask(SettingsActivity.this);
		}catch (Exception e) {
			super.onBackPressed();
			Log.w(TAG,"No parent selected");
		}
		overridePendingTransition(R.anim.activity_slide_exit_lefttoright, R.anim.activity_slide_exit_righttoleft);
		finish();
	}
	
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {

			// The date comes from calNow, the day the screen was created, and seconds are set to
			// zero. Milliseconds keep the value calRemind had when it was created. If a picked
			// time such as 09:15 is earlier than a calNow of 14:30, setReminder schedules it for
			// 09:15 the next day.
			calRemind.set(calNow.get(Calendar.YEAR),
					calNow.get(Calendar.MONTH),
					calNow.get(Calendar.DAY_OF_MONTH), 
					selectedHour, 
					selectedMinute,
					0);

			Log.d(TAG, "Selected: " + 
					calRemind.get(Calendar.YEAR) + "-" +
					calRemind.get(Calendar.MONTH) + "-" +
					calRemind.get(Calendar.DAY_OF_MONTH) + " " +
					calRemind.get(Calendar.HOUR_OF_DAY) + " " +
					calRemind.get(Calendar.MINUTE) + " " +
					calRemind.get(Calendar.SECOND));

			setReminder(calRemind);
		}
	};

	private void closeFBSession() {
		// Any cached Facebook session is closed and its token cleared before the account is
		// unlinked.
		mFBSession = Session.openActiveSessionFromCache(SettingsActivity.this);
		if (mFBSession != null)
			mFBSession.closeAndClearTokenInformation();
		// If Facebook was the sign-in method, unlinking it logs out completely and returns to the
		// welcome screen. Otherwise only the Facebook ID is cleared on the service's user info and
		// an empty ID is sent to the server.
		if(db.getDBValue(DBmanager.DATABASE_LOGIN_TYPE).equals("facebook")){
			db.setDBValue(DBmanager.DATABASE_LOGIN_TYPE, "");
			dreamService.logout();

			Intent startpageDream = new Intent(SettingsActivity.this,
					com.lanvilia.android.activity.WelcomeActivity.class);
			startpageDream.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(startpageDream);
			finish();
		}else{
			UserInfo user = dreamService.getUserInfo();
			user.setFacebookID("");
			dreamService.setUserInfo(user);
			dreamService.postSocialID("", "facebook");
		}
	}
	
	private void resetSocial(){
		
		// Reads the sign-in type that decides which social credentials to clear. Any type other
		// than facebook or twitter clears nothing.
		String loginType=db.getDBValue(DBmanager.DATABASE_LOGIN_TYPE);
		if("facebook".equals(loginType)){
			Log.d(TAG,"Facebook logout");
			// mFBSession is set only by unlinking; the session of the sign-in is read from the cache.
			mFBSession = Session.openActiveSessionFromCache(SettingsActivity.this);
			if (mFBSession != null)
				mFBSession.closeAndClearTokenInformation();
		}else if("twitter".equals(loginType)){
			Log.d(TAG,"Twitter logout");
			// Saving null values clears the Twitter credentials stored in twpr.
			TwitterLogin.saveAuthInformation(twpr, null, null);	
		}
			
	}
	
	
	
	private void setupSocialButtons() {

		// A null or empty ID means the account is not linked. The listeners are set again on every
		// call, and the method runs on connection, on resume, on each broadcast and after a
		// Twitter unlink.
		toggleTwitter.setState((userInfo.getTwitterID() != null && !userInfo
				.getTwitterID().equals("")));
		toggleTwitter.setOnToggleListener(new Toggle.OnToggleListener() {
			@Override
			public void onToggle(boolean newState) {
				if (newState) {
					// The ADD_TWITTER extra starts the login screen to link an account rather than
					// to sign in. Its result comes back through onNewIntent or the broadcast
					// receiver.
					Intent startpageTwitter = new Intent(SettingsActivity.this,TwitterLogin.class);
					startpageTwitter.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startpageTwitter.putExtra("com.lanvilia.extra.ADD_TWITTER", true);
					startActivity(startpageTwitter);
				} else {

					TwitterLogin.saveAuthInformation(twpr,null, null);	
											
					// If Twitter was the sign-in method, unlinking it means logging out and
					// returning to the welcome screen.
					if(db.getDBValue(DBmanager.DATABASE_LOGIN_TYPE).equals("twitter")){
						
						dreamService.logout();
						
						Intent startpageDream = new Intent(SettingsActivity.this,com.lanvilia.android.activity.WelcomeActivity.class);
						startpageDream.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(startpageDream);
						finish();
						
					}else{
						// Otherwise the server gets an empty Twitter ID, the local copy is cleared
						// and the toggles are refreshed.
						dreamService.postSocialID("","twitter");
						userInfo.setTwitterID("");				
						EasyTracker.getTracker().sendEvent("android_ui","user_action","TwitterAssociationRemoval",null);
						setupSocialButtons();
					}		
					
				}
			}
		});

		if (userInfo.getFacebookID() != null && !userInfo.getFacebookID().equals("")) {
			toggleFacebook.setState(true);
		} else {
			toggleFacebook.setState(false);
		}
		
		
		toggleFacebook.setOnToggleListener(new Toggle.OnToggleListener() {

			@Override
			public void onToggle(boolean newState) {
				if (newState) {
					Intent fi = new Intent(SettingsActivity.this,
							FBLogin.class);
					// The add_fb extra starts FBLogin to link Facebook to the current account. Its
					// token returns through onNewIntent.
					fi.putExtra("add_fb", true);
					startActivity(fi);
				} else {
					closeFBSession();
					EasyTracker.getTracker().sendEvent("android_ui","user_action","FacebookAssociationRemoval",null);
				}
				
			}

		});

	}

	private BroadcastReceiver updatesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// An error message means the server rejected a social update. User info is downloaded
			// again, the ID of the type named in EXTRA_SOCIAL_TYPE is cleared so its toggle turns
			// back off, and the message is shown.
			if (intent.hasExtra("userinfo_server_updated_error_message")) {
				
				dreamService.downloadUserInfo();				
										
				// type defaults to the empty string, so the comparisons below still work when the
				// extra is missing.
				String type="";				
								
				if(intent.hasExtra(EXTRA_SOCIAL_TYPE)){				
					type=intent.getStringExtra(EXTRA_SOCIAL_TYPE);
				}
				
				if(type.equals("facebook")){					
					userInfo.setFacebookID("");					
				}else if(type.equals("twitter")){					
					userInfo.setTwitterID("");
				}
				
				notifyUser(intent.getStringExtra("userinfo_server_updated_error_message"));
									
			} else if (intent.hasExtra("com.lanvilia.extra.TWITTER_ID")) {
				userInfo.setTwitterID(intent.getStringExtra("com.lanvilia.extra.TWITTER_ID"));
				
			}
			
			setupSocialButtons();			
			
		}
	};
	
	protected void notifyUser(String stringExtra) {
		// Shows the server's message in the shared error dialog, with an OK button.
		getErrorDialog(SettingsActivity.this, stringExtra,"OK").show();
	}

	/**
	 * Builds, but does not show, a translucent message dialog with the given text and button
	 * label. The button only dismisses it, and the caller must call show().
	 */
	public static Dialog getErrorDialog(final Context context, String errorText, String buttonText) {
		final Dialog errorDialog;
		
		errorDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		errorDialog.setContentView(R.layout.activity_message_error);
		TextView errorDialog_message_text = (TextView) errorDialog
				.findViewById(R.id.message_text);
		errorDialog_message_text.setText(errorText);

		
		
		Button errorDialog_btnOk = (Button) errorDialog
				.findViewById(R.id.btnOk);
		errorDialog_btnOk.setText(buttonText);

		errorDialog_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				errorDialog.dismiss();
			}
		});
		return errorDialog;

	}	
	
	// First entry stores the passcode, second entry must match it before it is saved
	private void passwordAction(){
		
		// The field is about to be cleared, so the OK button is hidden until four characters are
		// typed again.
		passwordDialog_btnOk.setVisibility(View.GONE);
		passwordDialog_passwordMessage.setText("");
		
		// For example, "1234" the first time is kept in dialogPass1 and the user is asked to
		// repeat it. "1234" the second time saves it and closes the dialog. "1243" shows the red
		// mismatch message, and the next entry counts as a first entry again.
		if (dialogPass1 == null) {
			dialogPass1 = String.valueOf(passwordDialog_inputPassword
					.getText());
			passwordDialog_inputPassword.setText("");
			if (dialogPass2 == null) {
				passwordDialog_passwordMessage
						.setText("Repeat the passcode");
				passwordDialog_passwordMessage.setTextColor(Color
						.rgb(0, 0, 0));
			}
		} else {
			dialogPass2 = String.valueOf(passwordDialog_inputPassword
					.getText());

			if (dialogPass2.equals(dialogPass1)) {
				// Only a matching second entry reaches the database and turns on the toggle and
				// the change row.
				accessPassword = dialogPass1;
				db.setDBValue(DBmanager.APP_PASSWORD, accessPassword);
				passwordDialog_passwordMessage.setText("");
				passwordDialog.dismiss();
				togglePassword.setState(true);
				rowChangePass.setVisibility(View.VISIBLE);
				dialogPass1 = dialogPass2 = null;				
				passwordDialog_passwordTitle.setText(R.string.password_type);
				
				EasyTracker.getTracker().sendEvent("android_ui","user_action","PasscodeChange",null);
				
			} else if ((dialogPass1 != null) & (dialogPass2 != null)) {
				passwordDialog_passwordMessage
						.setText("The passcode do not match");
				passwordDialog_passwordMessage.setTextColor(Color
						.rgb(150, 0, 0));
				dialogPass1 = dialogPass2 = null;				
				passwordDialog_passwordTitle.setText(R.string.password_type);
			}
			// Both entries and the field are cleared after any second entry, whether it matched or
			// not.
			dialogPass1 = dialogPass2 = null;
			passwordDialog_inputPassword.setText("");
		}
				
	}

}
