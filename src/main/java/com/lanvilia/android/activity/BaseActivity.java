/*
 * Base for the app's activities. It wraps the context for Calligraphy fonts, picks a day or night
 * theme before any layout is set, and binds a FragmentStack to R.id.container once a subclass
 * calls setContentView. Back presses pop that stack first. Saved state is kept through the stack,
 * and activity results are passed to the top fragment. A reference-counted progress dialog lets
 * overlapping loads share one dialog. mFragmentStack stays null until setContentView runs, so back
 * presses and state saving need a subclass to have set its layout.
 */
package com.lanvilia.android.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lanvilia.android.R;
import com.lanvilia.android.util.Settings;
import com.belvadex.library.fragment.FragmentStack;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends Activity implements FragmentStack.OnStackChangedListener {
	protected FragmentStack mFragmentStack;
	private ProgressDialog mProgressDialog;
	private AtomicInteger mOpenCounter = new AtomicInteger();
	
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
	    		
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
    	// This runs before a subclass calls setContentView, so its views inflate with the chosen
    	// theme.
    	setTheme(getCurrentTheme());
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The stack is created here rather than in onCreate because R.id.container only exists
		// once the layout is set.
		mFragmentStack = FragmentStack.forContainer(this, R.id.container, this);
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling runs only when pop returns false.
		if (!mFragmentStack.pop(true)) {
			super.onBackPressed();
		}
	}
		
	/**
	 * Results of activities that the Activity itself started (the Facebook login) go on to the
	 * fragment on top, which forwards them to its Facebook session.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment topFragment = getFragmentManager().findFragmentById(R.id.container);
		if (topFragment != null) {
			topFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Save transaction when the Activity is to be recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mFragmentStack.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	private int getCurrentTheme() {
		int toReturnTheme = 0;
		// -1 means the user chose no theme, so the hour picks one. Example: at 7:30 currentHour is
		// 7, so NightTheme is used.
		if (Settings.getUserTheme() != -1) {
			toReturnTheme = Settings.getUserTheme(); 
		} else {
			int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Day theme from 8:00 to 20:59, night theme otherwise
			if (currentHour >= 8 && currentHour <= 20) {
				toReturnTheme = R.style.DayTheme;
			} else {
				toReturnTheme = R.style.NightTheme;
			}
		}
		// Any user theme other than DayTheme becomes NightTheme_NoActionBar here.
		if(hideActionBar()){
			if (toReturnTheme == R.style.DayTheme) {
				toReturnTheme = R.style.DayTheme_NoActionBar; 
			} else {
				toReturnTheme = R.style.NightTheme_NoActionBar;
			}
		}
		return toReturnTheme;
	}
	
	public FragmentStack getStack() {
		return mFragmentStack;
	}
	
	@Override
	public void onStackChanged(int count, Fragment fragment) {}
	
	public synchronized void showProgressLoading(String message) {
		// Each show increments the counter, and the dialog is dismissed only after the same number
		// of hides. Example: two shows and one hide leave it visible.
		mOpenCounter.incrementAndGet();
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
        if(TextUtils.isEmpty(message)){
        	// The message view is looked up after show(), once the dialog's views exist. An empty
        	// message hides it, so only the spinner shows.
        	mProgressDialog.findViewById(android.R.id.message).setVisibility(View.GONE);
        }
	}
	
	public synchronized void hideProgressLoading() {
		// The counter check stops extra hide calls from pushing it below zero or dismissing early.
		if (mProgressDialog != null && mOpenCounter.get() > 0) {
			if (mOpenCounter.decrementAndGet() == 0) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * A loading dialog still shown is dismissed, or its window would outlive this Activity.
	 */
	@Override
	protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * @return true if you want to hide the Android ActionBar
	 */
	protected abstract boolean hideActionBar();
}
