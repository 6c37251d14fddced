/*
 * Sets up process-wide services once, when the application process starts: crash reporting and
 * analytics, push messaging routed to WelcomeActivity, a default Calligraphy font, an installation
 * id, and the passcode lock. Crash reporting and analytics are both opted out in debug builds. The
 * lock manager singleton is configured here, so activities that later call
 * PasscodeAppLockManager.getInstance().getAppLock() rely on this onCreate having run first.
 */
package com.lanvilia.android;

import android.app.Application;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.lanvilia.android.activity.PasscodeActivity.PasscodeAppLockManager;
import com.lanvilia.android.activity.SleepModeActivity;
import com.lanvilia.android.activity.WelcomeActivity;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.gcm.GCMUtils;
import com.belvadex.library.utils.ApplicationUtils;
import com.belvadex.library.utils.InstallationUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class IQIApplication extends Application {
    @Override
    public void onCreate(){
    	super.onCreate();
    	
    	// Crash report
        Crittercism.initialize(this.getApplicationContext(), "000000000000000000000000"); // placeholder id of the right form 
        Crittercism.setOptOutStatus(ApplicationUtils.isDEBUG());
        
        //Initialize Google Analytics. 
        GAUtils.initializeGAUtils(getApplicationContext(), "GA_TRACKING_ID_PLACEHOLDER");
        GAUtils.getGoogleAnalyticsInstance().setAppOptOut(ApplicationUtils.isDEBUG());
        
        // Google Cloud Messaging
        GCMUtils.inizialize(this, "GCM_SENDER_ID_PLACEHOLDER", WelcomeActivity.class);
        
        // Config Calligraphy
        CalligraphyConfig.initDefault("fonts/Lato-Light.ttf");
        
        //Init installation utils 
        InstallationUtils.id(this);
		
		//Enable the passcode lock, except for the sleep mode screen
		PasscodeAppLockManager.getInstance().enableAppLock(this);
		// enableAppLock must run first, because it creates the lock that getAppLock returns. The
		// lock matches disabled screens by class name, so it never locks the sleep mode screen.
		PasscodeAppLockManager.getInstance().getAppLock().setDisabledActivities(
				new String[]{SleepModeActivity.class.getName()});
        
        //Toast when debug
    	if (ApplicationUtils.isDEBUG()){
    		Toast.makeText(getApplicationContext(), ApplicationUtils.getApplicationName() + " v." + ApplicationUtils.getVersionName(), Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
	public void onTerminate(){
		//Shutdown GCM service
		GCMUtils.onDestroy();
		
		// On real devices the platform does not call onTerminate, so this GCM shutdown runs only
		// in emulated process environments.
		super.onTerminate();
	}
}
