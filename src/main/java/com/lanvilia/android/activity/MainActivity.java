/*
 * Hosts the main screen: a navigation drawer whose rows swap fragments in the FragmentStack, an
 * action bar title taken from the top fragment, forwarding of push registration ids, and logout
 * handling. onCreate sets the layout, injects views, wires the drawer, registers for controller
 * events and the device-registered broadcast, and then starts GCM registration. onDestroy undoes
 * both registrations. A LogoutEvent sends the user back to WelcomeActivity and finishes this
 * activity.
 */
package com.lanvilia.android.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvilia.android.R;
import com.lanvilia.android.adapters.MenuAdapter;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.LogoutEvent;
import com.lanvilia.android.fragments.AlarmsFragment;
import com.lanvilia.android.fragments.AnalyzeFragment;
import com.lanvilia.android.fragments.DreamDetailFragment;
import com.lanvilia.android.fragments.InfoFragment;
import com.lanvilia.android.fragments.JournalFragment;
import com.lanvilia.android.fragments.SettingsFragment;
import com.lanvilia.android.model.IQIUser;
import com.belvadex.library.gcm.GCMUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;

public class MainActivity extends BaseActivity{

	/**
	 * Fragments implement this to supply the action bar title. Returning null shows the logo
	 * instead of text.
	 */
	public interface ActionBarTitleConfigurer{
		String getTitle();
	}
	
	@InjectView(R.id.drawer_layout)
	private DrawerLayout mDrawerLayout;
	@InjectView(R.id.left_drawer)
	private ListView mListView;
	
	private ActionBarDrawerToggle mDrawerToggle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// The layout must be set before Injector.inject, since the injected views live in it. This
		// call also creates the mFragmentStack used below.
		setContentView(R.layout.activity_main);
		
		Injector.inject(this);
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_navigation_drawer, 0, 0) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				mDrawerLayout.requestLayout();
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		// The title stays empty until updateActionBarTitle sets one from the top fragment.
		getActionBar().setTitle(null);
		
		mListView.setAdapter(new MenuAdapter(this));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first item does nothing and keeps the drawer open
				if (position != 0) {
					// Positions 1 to 6 map to add dream, journal, analyze, alarms, info and
					// settings. For example, tapping position 3 shows AnalyzeFragment. Any other
					// nonzero position matches no case and only closes the drawer.
					switch (position) {
						case 1:
							actionAddDream();
			                break;
			            case 2:
			            	actionJournal();
			                break;
			            case 3:
			            	actionAnalyze();
			                break;
			            case 4:
			            	actionAlarms();
			            	break;
			            case 5:
			            	actionInfo();
			                break;
			            case 6:
			            	actionSettings();
			                break;
					}
					mDrawerLayout.closeDrawers();
				}
			}
		});
		
		// This delivers controller events to onEventMainThread. It is paired with
		// unregisterForEvents in onDestroy.
		IQIController.getInstance().registerForEvents(this);
		
		// On first launch AnalyzeFragment is the start screen. On recreation, the stack comes back
		// from the state BaseActivity.onSaveInstanceState saved.
		if (savedInstanceState == null) {
			mFragmentStack.replace(AnalyzeFragment.class, AnalyzeFragment.TAG);
			mFragmentStack.commit();
		} else {
			mFragmentStack.restoreState(savedInstanceState);
		}
		
		// The receiver is registered before GCM registration starts, so the resulting broadcast
		// has a listener.
		registerReceiver(mDeviceRegisteredReceiver, new IntentFilter(GCMUtils.ACTION_DEVICE_REGISTERED));
        //register GCM
        GCMUtils.register(true);
		
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if(intent != null && intent.getExtras() != null){
			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle consumes taps on the home button to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		IQIController.getInstance().unregisterForEvents(this);
		//Unregister from broadcast
		unregisterReceiver(mDeviceRegisteredReceiver);
	}
	
	@Override
	protected boolean hideActionBar() {
		// The action bar stays visible because the drawer toggle and the fragment titles both use
		// it.
		return false;
	}

	protected void actionSettings() {
		mFragmentStack.replace(SettingsFragment.class, SettingsFragment.TAG);
		mFragmentStack.commit();
	}

	protected void actionInfo() {
		mFragmentStack.replace(InfoFragment.class, InfoFragment.TAG);
		mFragmentStack.commit();
	}

	protected void actionAlarms() {
		mFragmentStack.replace(AlarmsFragment.class, AlarmsFragment.TAG);
		mFragmentStack.commit();
	}

	protected void actionAnalyze() {
		mFragmentStack.replace(AnalyzeFragment.class, AnalyzeFragment.TAG);
		mFragmentStack.commit();
	}

	protected void actionJournal() {
		mFragmentStack.replace(JournalFragment.class, JournalFragment.TAG);
		mFragmentStack.commit();
	}

	/**
	 * Unlike the other actions, this pushes the detail screen rather than replacing, so
	 * BaseActivity.onBackPressed can pop it and return to the screen below.
	 */
	protected void actionAddDream() {
		mFragmentStack.push(DreamDetailFragment.class, DreamDetailFragment.TAG, DreamDetailFragment.createArguments(null, true));
		mFragmentStack.commit();
	}
	
	/**
	 * Only a top fragment implementing ActionBarTitleConfigurer changes the bar; otherwise the
	 * title and icons stay as they are.
	 */
	public void updateActionBarTitle() {
		Fragment topFragment = getFragmentManager().findFragmentById(R.id.container);
		if (topFragment instanceof ActionBarTitleConfigurer) {
			String title = ((ActionBarTitleConfigurer) topFragment).getTitle();
			getActionBar().setTitle(title);
			if (title == null) {
				getActionBar().setLogo(R.drawable.ic_logo);
				getActionBar().setIcon(R.drawable.ic_logo);
			} else {
				// With a title set, the logo and icon become transparent so the text takes their
				// place.
				getActionBar().setLogo(new ColorDrawable(Color.TRANSPARENT));
				getActionBar().setIcon(new ColorDrawable(Color.TRANSPARENT));
			}
		}
	}
	
	public void onEventMainThread(LogoutEvent logoutEvent) {
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
		// Only a transition asked for after startActivity and finish is played.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private BroadcastReceiver mDeviceRegisteredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The registration id is passed to the controller only while a user is logged in;
			// otherwise the broadcast is ignored.
			if(IQIUser.getCurrent() != null){
				String regId = intent.getStringExtra("extra_device_registered_id");
				IQIController.getInstance().registerDevice(regId);
			}
		}
	};
	
}
