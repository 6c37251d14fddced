package com.lanvilia.facebook;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.lanvilia.android.DreamService;
import com.lanvilia.android.LoginActivity;
import com.lanvilia.android.R;
import com.lanvilia.android.SettingsActivity;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Arrays;

/**
 * Opens a Facebook session through the Facebook SDK and forwards the result to LoginActivity or
 * SettingsActivity. If EXTRA_ADD_FACEBOOK is present, the token is attached to an existing account
 * rather than used to log in.
 */
public class FBLogin extends Activity {
	// This class is used to obtain and handle a FB login/authorization through the FB sdk

	protected static final String TAG = "FBLogin";

	/*
	 * Extra carrying the FB access token
	 */
	public static final String EXTRA_FBT = "fb_token";
	/*
	 * Extra flagging that a FB authentication has been done
	 */
	public static final String EXTRA_AUTHENTICATING = "fb_auth";
	/*
	 * Extra to indicate we are adding a FB account to an existing DB account (by default we log in)
	 */
	public static final String EXTRA_ADD_FACEBOOK = "add_fb";

	/*
	 * Boolean to indicate a login (default is true)
	 */
	boolean login = true;
	/*
	 * DreamService instance
	 */
	private DreamService dreamService;
	private boolean serviceBound;


	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_loading);

		// We check if there is an extra to know that we are trying to add a social account (therfore not login)
		if (this.getIntent().hasExtra(EXTRA_ADD_FACEBOOK))
			login = false;

		// Reuse a cached session if possible, otherwise build a new one
		Session currentSession = Session.openActiveSessionFromCache(this);
		// A closed cached session cannot be reopened, so a new one is built with the app id.
		if (currentSession == null || currentSession.getState().isClosed()) {
			currentSession = new Session.Builder(this).setApplicationId(
					getString(R.string.app_id)).build();
		}
		// An already open session needs no login dialog; its token is forwarded, as the callback
		// does, once DreamService is bound.
		if (currentSession == null || currentSession.isOpened())
			Session.setActiveSession(currentSession);
		else {
			Session.OpenRequest openRequest = new Session.OpenRequest(this)
			.setCallback(fbStatusCallback);
			if (openRequest != null) {
				// NONE keeps posts from being published to any audience by default.
				openRequest.setDefaultAudience(SessionDefaultAudience.NONE);
				openRequest.setPermissions(Arrays.asList("email", "user_birthday",
						"user_location", "user_relationships", "user_relationship_details"));
				openRequest
				.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				// The session must be the active one before openForRead, because onActivityResult
				// reads it back through Session.getActiveSession().
				Session.setActiveSession(currentSession);
				currentSession.openForRead(openRequest);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session actSess = Session.getActiveSession();
		// The session must see the result to finish the login. A failed login closes this
		// activity.
		actSess.onActivityResult(this, requestCode, resultCode, data);
		if (actSess.getState().compareTo(SessionState.CLOSED_LOGIN_FAILED) == 0) {
			// error
			finish();
		}
	}

	/*
	 * To display a toaster to the user, only if needed.
	 */
	private void notifyUser(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		return;
	}

	/*
	 * Status callback method to implement when dealing with Facebook
	 */
	Session.StatusCallback fbStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (session.isOpened()) {
				// We got the valid access token from Facebook
				// Hand it over to the server
				Log.d(TAG, "FBtoken: " + session.toString());
				// Nothing is forwarded or finished until DreamService is bound; the binding then
				// forwards it.
				if (dreamService != null) {
					// Only a login sends the token to DreamService. Adding an account hands it to
					// SettingsActivity through EXTRA_FBT instead.
					if (login) {
						dreamService.downloadSocialAuthToken(
								session.getAccessToken(), null);
					}
					returnLogin(session.getAccessToken());
					finish();
				}
			}
			if (state.compareTo(SessionState.CLOSED_LOGIN_FAILED) == 0) {
				notifyUser("Facebook error: "+exception.getLocalizedMessage());
			}
		}
	};

	/*
	 * Connection to DreamService service
	 */
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			dreamService = ((DreamService.DreamServiceBinder) binder).getService();
			// A session that opened before the binding is forwarded now.
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened())
				fbStatusCallback.call(session, session.getState(), null);
		}
	};

	@Override
	protected void onResume()
	{
		// Binds only while no service is connected, so resuming does not bind twice.
		if (dreamService == null) {
			Intent intent = new Intent(getApplicationContext(), DreamService.class);
			bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Unbinds whenever it bound, also before the connection has delivered a service.
		if (serviceBound)
			unbindService(dreamServiceConnection);
		super.onDestroy();
	}

	/*
	 * Method to go on to the relevant activity with the FB result
	 */
	protected void returnLogin(String token) {
		Intent intent;
		// CLEAR_TOP removes activities above an existing target. SINGLE_TOP lets a running
		// SettingsActivity receive the token as a new intent.
		if(login) {
			intent = new Intent(this, LoginActivity.class);
		}
		else {
			intent = new Intent(this, SettingsActivity.class);
			intent.putExtra(EXTRA_FBT, token);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		intent.putExtra(EXTRA_AUTHENTICATING, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);  
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both branches request portrait, so the screen stays in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
