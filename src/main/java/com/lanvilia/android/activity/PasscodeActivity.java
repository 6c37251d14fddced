package com.lanvilia.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lanvilia.android.R;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.PBEKeySpec;

public class PasscodeActivity extends AbstractPasscodeActivity{
	
	public static final int ENTER_PASSLOCK = -1;
	public static final int ENABLE_PASSLOCK = 0;
	public static final int DISABLE_PASSLOCK = 1;
	public static final int CHANGE_PASSWORD = 2;
	//Passcode
	private int type = -1;
	private String unverifiedPasscode = null;
	
	public static void showToEnbleOrDisablePasscode(Activity caller){
		int type;
		
		if (PasscodeAppLockManager.getInstance().getAppLock().isPasswordLocked()){
			type = DISABLE_PASSLOCK;
		} else {
			type = ENABLE_PASSLOCK;
		}
		
		Intent secureIntent = new Intent(caller, PasscodeActivity.class);
		secureIntent.putExtra("type", type);
		caller.startActivityForResult(secureIntent, type);
	}
	
	public static void showToEnbleOrDisablePasscode(Fragment caller){
		int type;
		
		if (PasscodeAppLockManager.getInstance().getAppLock().isPasswordLocked()){
			type = DISABLE_PASSLOCK;
		} else {
			type = ENABLE_PASSLOCK;
		}
		
		Intent secureIntent = new Intent(caller.getActivity(), PasscodeActivity.class);
		secureIntent.putExtra("type", type);
		caller.startActivityForResult(secureIntent, type);
	}
	
	public static void showChangePasscode(Activity caller){		
		Intent secureIntent = new Intent(caller, PasscodeActivity.class);
		secureIntent.putExtra("type", CHANGE_PASSWORD);
		secureIntent.putExtra("message", caller.getString(R.string.passcode_enter_old_passcode));
		caller.startActivityForResult(secureIntent, CHANGE_PASSWORD);
	}
	
	public static void showChangePasscode(Fragment caller){		
		Intent secureIntent = new Intent(caller.getActivity(), PasscodeActivity.class);
		secureIntent.putExtra("type", CHANGE_PASSWORD);
		secureIntent.putExtra("message", caller.getString(R.string.passcode_enter_old_passcode));
		caller.startActivityForResult(secureIntent, CHANGE_PASSWORD);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			type = bundle.getInt("type", -1);
		}
	}
	
	@Override
	public void onBackPressed(){
		//Block back if type is enter password
		if (type == ENTER_PASSLOCK){
			// Reset the lock so that the passcode is asked again next time
			PasscodeAppLockManager.getInstance().getAppLock().forcePasswordLock();
			
			// Go back to home
			Intent startMain = new Intent();
			startMain.setAction(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startActivity(startMain);
			finish();
			return;
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onPinLockInserted(){
		String password = pinCodeField1.getText().toString() + 
				pinCodeField2.getText().toString() + 
				pinCodeField3.getText().toString() + 
				pinCodeField4.getText();

		//Clear numbers
		pinCodeField1.setText("");
		pinCodeField2.setText("");
		pinCodeField3.setText("");
		pinCodeField4.setText("");
		pinCodeField1.requestFocus();
		
		switch(type) {
			
			case DISABLE_PASSLOCK:
				if (PasscodeAppLockManager.getInstance().getAppLock().verifyPassword(password)) {
					setResult(Activity.RESULT_OK);
					PasscodeAppLockManager.getInstance().getAppLock().setPassword(null);
					finish();
				} else {
					showPasswordError();
				}
			break;
			case ENABLE_PASSLOCK:
				//check to see if we are re-entering a passcode
				if (unverifiedPasscode != null){
					if (password.equals(unverifiedPasscode)){
						setResult(Activity.RESULT_OK);
						PasscodeAppLockManager.getInstance().getAppLock().setPassword(password);
						finish();
					} else {
						unverifiedPasscode = null;
						topMessage.setText(R.string.passcode_enter_passcode);
						showPasswordError();
					}
				} else {
					((TextView)findViewById(R.id.top_message)).setText(R.string.passcode_re_enter_passcode);
					unverifiedPasscode = password;
				}
			break;
			case CHANGE_PASSWORD:
				if (PasscodeAppLockManager.getInstance().getAppLock().verifyPassword(password)){
					topMessage.setText(R.string.passcode_enter_passcode);
					type = ENABLE_PASSLOCK;
				} else {
					showPasswordError();
				}
			break;
			case ENTER_PASSLOCK:
				if (PasscodeAppLockManager.getInstance().getAppLock().verifyPassword(password)){
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					Thread animationThread = new Thread() { 
				         @Override public void run(){
							Animation shake = AnimationUtils.loadAnimation(PasscodeActivity.this, R.anim.shake);
							
							findViewById(R.id.passcode_container).startAnimation(shake);
							showPasswordError();
							
							pinCodeField1.setText("");
							pinCodeField2.setText("");
							pinCodeField3.setText("");
							pinCodeField4.setText("");
							pinCodeField1.requestFocus();
				         } 
		      		}; 

		      		runOnUiThread(animationThread);
				}
			break;
		}
		
	}
	
	/**
	 * Offers a way to store and check an application password. It is stored as a salted hash; one
	 * that an earlier version stored encrypted is still read, and stored hashed once it matches.
	 * 
	 */
	public static class PasscodeAppLock implements Application.ActivityLifecycleCallbacks {
		private static final String PASSWORD_SALT = "PASSCODE_SALT_PLACEHOLDER";
		private static final String PASSWORD_ENC_SECRET = "PASSCODE_ENC_SECRET_PLACEHOLDER";
		private static final String PASSWORD_PREFERENCE_KEY = "passcode_app_lock";
		private static final String PASSWORD_HASH_PREFIX = "pbkdf2:";
		public static final int EXTENDED_TIMEOUT = 60;
		public static final int DEFAULT_TIMEOUT = 2;
		
		protected int lockTimeOut = DEFAULT_TIMEOUT;
		protected String[] appLockDisabledActivities = new String[]{}; 
		
		private Application currentApp;
		private SharedPreferences settings;
		private Date lostFocusDate;
		
		public PasscodeAppLock(Application currentApp){
			//Saves the prefs to load and save the current password
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(currentApp);
			this.settings = settings;
			this.currentApp = currentApp;
		}
		
		public void setOneTimeTimeout(int timeOut){
			lockTimeOut = timeOut;
		}
		
		public void setDisabledActivities(String[] disabledActivities){
			appLockDisabledActivities = disabledActivities;
		}
		
		public void enable(){
			//Only work for 14
			if (Build.VERSION.SDK_INT >= 14 && isPasswordLocked()) {
				//Clear before register
				currentApp.unregisterActivityLifecycleCallbacks(this);
				//Register callbacks for activities
				currentApp.registerActivityLifecycleCallbacks(this);
			}
		}
		
		public void disable(){
			if (Build.VERSION.SDK_INT >= 14) {
				currentApp.unregisterActivityLifecycleCallbacks(this);
			}
		}
		
		public void forcePasswordLock(){
			lostFocusDate = null;
		}
		
		/**
		 * Verify current password. The false is returned if there's one of these conditions:
		 * - password typed is wrong
		 * - current application is not password protected
		 * 
		 * @param password plain text
		 * @return true if passwords match.
		 */
		public boolean verifyPassword(String password){
			String typedPwd = password;
			boolean storedEncrypted = false;
			String trimmedPwd = "";
			if (settings.contains(PASSWORD_PREFERENCE_KEY)){
				trimmedPwd = settings.getString(PASSWORD_PREFERENCE_KEY, ""); 
				
				if (trimmedPwd.startsWith(PASSWORD_HASH_PREFIX)) {
					//Hash the typed password with the stored salt to compare
					password = hashPassword(password, trimmedPwd.split(":")[1]);
				} else {
					//Decrypt a password stored by an earlier version
					storedEncrypted = true;
					trimmedPwd = decryptPassword(trimmedPwd);
					//Add the salts to compare to string
					password = PASSWORD_SALT + password + PASSWORD_SALT;
				}
			}
			
			//Compare passwords
			if (password.equalsIgnoreCase(trimmedPwd)) {
				//A password stored encrypted is stored hashed from now on
				if (storedEncrypted) {
					setPassword(typedPwd);
				}
				//Success so close any lock counters
				lostFocusDate = new Date();
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Set current password. If password is null then password is disabled from current application.
		 * Otherwise password is hashed with a new random salt and saved to SharedPreferences.
		 * 
		 * @param password plain text.
		 * @return true if operation was successfull
		 */
		public boolean setPassword(String password){
			//Save current password
			SharedPreferences.Editor editor = settings.edit();
			if (password == null) {
				editor.remove(PASSWORD_PREFERENCE_KEY);
				editor.commit();
				//Disable current
				disable();
			} else {
				//Hash password with a new random salt before saving
				byte[] salt = new byte[16];
				new SecureRandom().nextBytes(salt);
				password = hashPassword(password, Base64.encodeToString(salt, Base64.NO_WRAP));
				editor.putString(PASSWORD_PREFERENCE_KEY, password);	
				editor.commit();
				//Enable current
				enable();
			}
			return true;
		}
		
		/**
		 * Returns true if application is password protected.
		 * 
		 * @return true if application is password protected.
		 */
		public boolean isPasswordLocked(){
			return settings.contains(PASSWORD_PREFERENCE_KEY);
		}
		
		@SuppressLint("TrulyRandom")
		private String encryptPassword(String password) {
			String encryptedPasswordBase64 = password;
			try {
				// Do the encryption
		        DESKeySpec keySpec = new DESKeySpec(PASSWORD_ENC_SECRET.getBytes("UTF-8"));
		        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		        SecretKey key = keyFactory.generateSecret(keySpec);
		        
		        Cipher cipher = Cipher.getInstance("DES"); 
		        cipher.init(Cipher.ENCRYPT_MODE, key);
		        byte[] encryptedPassword = cipher.doFinal(password.getBytes("UTF-8"));
		        encryptedPasswordBase64 = Base64.encodeToString(encryptedPassword, Base64.DEFAULT);
			} catch (Exception e) {
			}
	        return encryptedPasswordBase64;
		}
		
		/**
		 * @return the stored form: prefix, the Base64 salt and the PBKDF2 hash in hex, split by ':'
		 */
		private String hashPassword(String password, String salt) {
			try {
				PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
				byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
				return PASSWORD_HASH_PREFIX + salt + ":" + String.format("%064x", new BigInteger(1, hash));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		
		private String decryptPassword(String encryptedPassword) {     	
			try {
				// Do the decryption
		        DESKeySpec keySpec = new DESKeySpec(PASSWORD_ENC_SECRET.getBytes("UTF-8"));
		        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		        SecretKey key = keyFactory.generateSecret(keySpec);
		        
		        byte[] encryptedWithoutB64 = Base64.decode(encryptedPassword, Base64.DEFAULT);
		        
		        Cipher cipher = Cipher.getInstance("DES");   
		        cipher.init(Cipher.DECRYPT_MODE, key);          
		        byte[] plainTextPwdBytes = cipher.doFinal(encryptedWithoutB64);
		        encryptedPassword = new String (plainTextPwdBytes);
	        } catch (Exception e) {
	        }
			return encryptedPassword;
		}

		private boolean mustShowUnlockSceen() {
			boolean showUnlock = false;
			//Check password and lockTime out
			if (this.isPasswordLocked()){
				//Check for focus date
				if (lostFocusDate == null){
					showUnlock = true;
				} else {
					//Use the current timeout only once
					int timeOut = lockTimeOut;
					// reset timeout to default timeout
					lockTimeOut = DEFAULT_TIMEOUT;
					Date focusDate = new Date();
					long current_time_ms = focusDate.getTime();
	    			long lost_focus_time_ms = lostFocusDate.getTime();
	    			int different_in_seconds = (int)(current_time_ms - lost_focus_time_ms) / 1000;
	    			//check timeout
					if (Math.abs(different_in_seconds) >= timeOut){
						lostFocusDate = null;
						showUnlock = true;
					}
				}
			}
			return showUnlock;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
			//Remember when focus was lost, except for the lock screen and disabled activities
			if (activity.getClass() != PasscodeActivity.class 
					&& (appLockDisabledActivities == null || !Arrays.asList(appLockDisabledActivities).contains(activity.getClass().getName()))) {
				lostFocusDate = new Date();
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			//Check for conditions
			if (activity.getClass() != PasscodeActivity.class 
					&& (appLockDisabledActivities == null || !Arrays.asList(appLockDisabledActivities).contains(activity.getClass().getName()))
					&& mustShowUnlockSceen()) {
				//Start lock screen
				Intent intent = new Intent(activity.getApplicationContext(), PasscodeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.getApplication().startActivity(intent);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}
	}

	public static class PasscodeAppLockManager {
		private PasscodeAppLock currentAppLocker;
		private static PasscodeAppLockManager instance; 
		
		public static PasscodeAppLockManager getInstance(){
			if (instance == null){
				instance = new PasscodeAppLockManager();
			}
			
			return instance;
		}
		
		public void enableAppLock(Application currentApp){
			//Only work for 14
			if (Build.VERSION.SDK_INT >= 14) {
				currentAppLocker = new PasscodeAppLock(currentApp);
				currentAppLocker.enable();
			}
		}
		
		public PasscodeAppLock getAppLock(){
			return currentAppLocker;
		}
	}
}
