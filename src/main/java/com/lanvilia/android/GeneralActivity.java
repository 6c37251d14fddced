/*
 * Base activity for the app's screens: it styles the action bar, opens the app database and
 * enforces an optional password lock. onCreate reads the stored password once. onPause and
 * onBackPressed write an ask-for-password flag to the database when the app is leaving the
 * foreground, and onResume reads that flag and swaps the current screen for PasswordActivity.
 * Subclasses can supply a custom action bar layout through getActionBarLayoutId. A menu button in
 * that layout opens a popup built from the actionbar_menu resource, whose clicks go through
 * onMenuItemClick to start another screen and finish this one.
 */
package com.lanvilia.android;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ListMenuItemView;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.Menu;
import com.lanvilia.db.DBmanager;
import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
abstract class GeneralActivity extends SherlockFragmentActivity {

	/**
	 * Support action bar fetched in onCreate; public so subclasses can use it after calling
	 * super.onCreate.
	 */
	public ActionBar actionBar;

	/**
	 * Stays null unless onCreateOptionsMenu found a btn_menu view in the custom layout;
	 * pressMenuButton treats null as "no menu".
	 */
	private MenuPopup menuPopup = null;
	/**
	 * An empty string means no password is set. It is never null after onCreate, because a null
	 * database value is replaced with "".
	 */
	private String accessPassword;
	/**
	 * When true, onBackPressed skips its slide-out transition.
	 */
	private boolean exitAnimatioDisabled = false;
	private DBmanager db;

	private static final String TAG = "Dream.";

	public void disableExitAnimation(boolean disable) {
		exitAnimatioDisabled = disable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// must to be called before onCreate
		setTheme(R.style.StyleActionbar);
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		
		actionBar.setDisplayShowHomeEnabled(false); // hide icon
		actionBar.setDisplayShowTitleEnabled(false);// hide titles
		// Set the background of the Action Bar
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_actionbar_background));
		
		// Starts empty so that a failed database setup leaves the lock disabled instead of a null
		// that the equals calls in onPause, onResume and onBackPressed would throw on.
		accessPassword = "";
		// создание базы данных
		try {
			// Create, open, then read the password; any IOException or SQLException is only
			// logged, so the activity still starts with an empty password.
			db = new DBmanager(this);
			db.createDatabase();
			db.openDatabase();
			accessPassword = db.getDBValue(DBmanager.APP_PASSWORD);
			if (accessPassword == null) {
				accessPassword = "";
			}
		}
		catch (IOException ioe) {
			Log.e(TAG, "Unable to create database: " + ioe.toString());
			ioe.printStackTrace();
		}
		catch (SQLException sqle) {
			Log.e(TAG, "Unable open database: " + sqle.toString());
			sqle.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Only the first task, the one in front, is checked. If this activity is the only one in
		// it and is on top, the back press closes the app, so a set password must be asked for on
		// the next start.
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
		if (tasks.get(0).numActivities == 1 && tasks.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
			if (!accessPassword.equals("")) {
				db.setDBValue(DBmanager.APP_ASKFORPASSWORD, "1");
			}
		}
		if (!exitAnimatioDisabled) {
			overridePendingTransition(R.anim.activity_slide_exit_lefttoright, R.anim.activity_slide_exit_righttoleft);
		}
	}
	
	/**
	 * Returns true when the top activity of the front task belongs to another package, for example
	 * after the user pressed Home. Returns false when the task list is empty or the top activity
	 * is still in this app.
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }	

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    /**
     * A subclass overriding onStart can call this instead of super.onStart to run the framework
     * start without the EasyTracker call.
     */
    protected void onStartBypassingGA() {
        super.onStart();
    }

    /**
     * Counterpart of onStartBypassingGA for onStop, skipping the EasyTracker stop.
     */
    protected void onStopBypassingGA() {
        super.onStop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

	@Override
	protected void onPause() {
		// Runs before super.onPause. When another app's activity is already on top, the flag is
		// stored so the next onResume shows the lock screen.
		if (isApplicationSentToBackground(getApplicationContext())) {
			// переход в фоновый режим
			if (!accessPassword.equals("")) {
				db.setDBValue(DBmanager.APP_ASKFORPASSWORD, "1");
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		com.facebook.AppEventsLogger.activateApp(this, getText(R.string.app_id).toString());
		if (!accessPassword.equals("")) {
			String askPassword =  db.getDBValue(DBmanager.APP_ASKFORPASSWORD);
			// A missing flag counts as "1", so with a password set the lock screen appears when no
			// flag was ever stored.
			if (askPassword == null) {
				askPassword = "1";
			}
			if (askPassword.equals("1")) {
				// For example, with password "1234" and flag "1", this screen finishes and
				// PasswordActivity starts without animation, so the protected screen is not left
				// under the lock screen.
				finish();
				Intent passActivity = new Intent(getApplicationContext(), PasswordActivity.class);
				passActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(passActivity);
			}
		}
		super.onResume();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}
	/**
	 * 
	 * This code below creates custom Action Bar View 
	 * and collects all items of action bar.  
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// create custom action bar's layout or not
		int layoutId = getActionBarLayoutId();
		// The default of -1 from getActionBarLayoutId means no custom bar and no popup. The method
		// returns true in both cases.
		if (layoutId != -1) {
			ActionBar actionBar = getSupportActionBar();
			// inflate custom layout
			View customNav = LayoutInflater.from(this).inflate(layoutId, null);
			// set layout params
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
					
			actionBar.setDisplayShowCustomEnabled(true);
			// set custom layout
			actionBar.setCustomView(customNav, lp);
			
			// collect all items of action bar
			View menuButton = customNav.findViewById(R.id.btn_menu);
			
			// Only layouts containing btn_menu get a popup. Its items are inflated into a
			// standalone MenuBuilder, not the activity's options menu, and the popup is anchored
			// to that button.
			if (menuButton != null) {
				Context themedContext = actionBar.getThemedContext();
				
				// create menu builder for up-menu
				MenuBuilder menuBuilder = new MenuBuilder(themedContext);
				// inflate menu from action bar xml  
				getSupportMenuInflater().inflate(R.menu.actionbar_menu, menuBuilder);
	
				// create menu popup builder
				menuPopup = new MenuPopup(actionBar.getThemedContext(), menuBuilder, menuButton, false);
				// add menu popup item click listener
				menuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(int itemID) {
						// Sends popup clicks to the outer onMenuItemClick, so a subclass that
						// overrides it receives them too.
						GeneralActivity.this.onMenuItemClick(itemID);
					}
				});
			}
		}
		return true;
	}	
	
	// if no custom action bar layout, return -1
	protected int getActionBarLayoutId() {
		// Subclasses override this to return a layout resource id.
		return -1;
	}

	/**
	 * Dispatches by view id: the menu button opens the popup, and close and back both finish. Any
	 * other id is ignored.
	 */
	public void onActionBarButtonClick(View view) {
		switch (view.getId()) {
			case R.id.btn_menu:
				pressMenuButton();
				break;
			case R.id.btn_close:
			case R.id.btn_back:
				finish();
				break;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the popup when one exists; otherwise the default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (pressMenuButton())
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Returns false when no popup was built, so callers can fall back to default behaviour.
	 */
	public boolean pressMenuButton() {
		if (menuPopup == null) {
			return false;
		}
		menuPopup.show(); 
		return true;
	}
	
	public void launchAddDreamActivity() {
		// Takes the same path as choosing the add item in the popup, which includes finishing this
		// activity.
		onMenuItemClick(R.id.menu_adddream);
	}

	public void onMenuItemClick(int itemID) {
		Intent intent;
		// Each screen entry starts its activity with a right-to-left slide and finishes this one,
		// so moving between screens does not grow the back stack. Unknown ids do nothing.
		switch (itemID) {
			case R.id.menu_dashboard:
				intent = new Intent(getApplicationContext(), DashboardActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
				finish();
				break;
				
			case R.id.menu_adddream:
				intent = new Intent(getApplicationContext(), AddDreamActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
				finish();
				break;
				
			case R.id.menu_journal:
				intent = new Intent(getApplicationContext(), JournalActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
				finish();
				break;
				
			case R.id.menu_alarms:
				intent = new Intent(getApplicationContext(), AlarmsListActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
				finish();
				break;
				
			case R.id.menu_settings:
				intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
				finish();
				break;
				
			// Goes to the declared parent activity. If that throws, this activity just finishes
			// instead, and both paths use the exit slide.
			case android.R.id.home:
				try {
					NavUtils.navigateUpFromSameTask(this);
				}
				catch (Exception e) {
					finish();
					Log.w(TAG, "No parent selected");
				}
				overridePendingTransition(R.anim.activity_slide_exit_lefttoright, R.anim.activity_slide_exit_righttoleft);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Popup helper that reports the clicked menu item's id to a listener, on top of the base click
	 * handling.
	 */
	public static final class MenuPopup extends MenuPopupHelper {
		
		OnMenuItemClickListener onMenuItemClickListener;
		
		public MenuPopup(Context context, MenuBuilder menu) {
			super(context, menu);
		}
		
		public MenuPopup(Context context, MenuBuilder menu, View anchorView) {
			super(context, menu, anchorView);
		}
		
		public MenuPopup(Context context, MenuBuilder menu, View anchorView, boolean overflowOnly) {
			super(context, menu, anchorView, overflowOnly);
		}
		public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
			this.onMenuItemClickListener = onMenuItemClickListener;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			super.onItemClick(parent, view, position, id);
			// получить itemId пункта меню по его позиции
			if (onMenuItemClickListener != null) {
				// For a ListMenuItemView row, the id comes from its menu item. Any other view
				// falls back to the row position, so the listener then receives a position rather
				// than a resource id.
				onMenuItemClickListener.onMenuItemClick(view instanceof ListMenuItemView ? ((ListMenuItemView) view).getItemData().getItemId() : position);
			}
		}
		
		/**
		 * Callback receiving the id chosen by MenuPopup.onItemClick.
		 */
		public interface OnMenuItemClickListener {
			void onMenuItemClick(int itemID);
		}
	}

}
