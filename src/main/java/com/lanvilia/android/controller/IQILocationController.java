/*
 * Gets device location from the platform LocationManager and reports it through local broadcasts.
 * One lazily created instance serves the app. startUpdatePosition ends any running request,
 * creates a listener with an optional timeout timer, and registers that listener with every GPS or
 * network provider that is present and enabled. The first fix, the timer running out, or
 * stopUpdatePosition all stop updates and cancel the timer through the listener's one stop method.
 * Receivers learn of a fix, a timeout, missing providers, or providers being switched on or off by
 * the intent action and its extras.
 */
package com.lanvilia.android.controller;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belvadex.library.utils.ApplicationUtils;

import java.util.Timer;
import java.util.TimerTask;

public class IQILocationController {

    // We'll make this a singleton object
    private static IQILocationController sInstance;
    public static final String LOCATION_MANAGER_SERVICE = IQILocationController.class.getPackage() + ".service.LOCATION_MANAGER_SERVICE";

    // Intent environement
    public static final String NO_LOCATION_PROVIDER_ENABLED = IQILocationController.class.getPackage() + ".broadcast.NO_LOCATION_PROVIDER_ENABLED";
    public static final String LOCATION_PROVIDER_CHANGED = IQILocationController.class.getPackage() + ".broadcast.LOCATION_PROVIDER_CHANGED";
    public static final String EXTRA_LOCATION_PROVIDER = IQILocationController.class.getPackage() + ".extra.LOCATION_PROVIDER";
    public static final String EXTRA_LOCATION_PROVIDER_STATUS = IQILocationController.class.getPackage() + ".extra.LOCATION_PROVIDER_STATUS";
    /**
     * A LOCATION_CHANGED intent carries either EXTRA_LOCATION with a fix, or EXTRA_TIMEOUT set to
     * true when the timer ran out first.
     */
    public static final String LOCATION_CHANGED = IQILocationController.class.getPackage() + ".broadcast.LOCATION_CHANGED";
    public static final String EXTRA_LOCATION = IQILocationController.class.getPackage() + ".extra.LOCATION";
	public static final String EXTRA_TIMEOUT = IQILocationController.class.getPackage() + ".extra.TIMEOUT";

    /**
     * Holds the latest fix from onLocationChanged; it stays null until the first fix arrives.
     */
    private Location mLocation;
    private LocationManager mLocationManager = null;
    /**
     * Belongs to the latest request; each startUpdatePosition replaces it, and stopping does not
     * clear it.
     */
    private GeneralLocationListener mLocationListener;

    // Defaults capture location every 5 mins, or when it moves 1 km (1000 m)
    private static final long DEFAULT_MIN_TIME = 300000;
    private static final float DEFAULT_MIN_DISTANCE = 1000.0f;

    public static synchronized IQILocationController getInstance() {

        if (sInstance == null) {

            sInstance = new IQILocationController();
        }

        return sInstance;
    }

    IQILocationController() {

        // Takes the service from the application object, so the singleton holds no Activity.
        mLocationManager = (LocationManager) ApplicationUtils.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGPSEnabled() {

        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {

        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public Location getLastKnownLocation() {

        // Prefers the cached GPS fix and falls back to the network one; the result is null when
        // neither provider has a fix.
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location == null) {

            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return location;
    }

    public void startUpdatePosition(long timeout) {

        // timeout is in milliseconds; zero or less means the request has no time limit.
        startUpdatePosition(DEFAULT_MIN_TIME, DEFAULT_MIN_DISTANCE, timeout);
    }

    public void startUpdatePosition(long minTime, float minDist, long timeoutMillisecs) {

        // A request still running is ended first, with its timer, as this one replaces it.
        stopUpdatePosition();
        // The listener's constructor starts the timeout timer at once, before any provider is
        // checked.
        mLocationListener = new GeneralLocationListener(timeoutMillisecs);
        
        boolean enabled = false;

        // A provider is used only if the device has it and it is enabled; both can share this
        // listener, and the first fix from either one ends the request.
        if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null && isGPSEnabled()) {

            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDist, mLocationListener);
        
        	enabled = true;
        }

        if (mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null && isNetworkEnabled()) {

            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDist, mLocationListener);
        
        	enabled = true;
        }

        // The listener and its timer remain even when no provider is enabled, so a positive
        // timeout still broadcasts a timeout later.
        if (!enabled) {
        	
        	Intent intent = new Intent(NO_LOCATION_PROVIDER_ENABLED);
            LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).sendBroadcast(intent);
        }
    }

    public void stopUpdatePosition() {

        // Through the listener, so that its timeout timer is cancelled too.
        if (mLocationListener != null) {

            // Passing false ends the request without a timeout broadcast.
            mLocationListener.stopLocationUpdateAndTimer(false);
        }
    }
    
    /**
     * Removes updates from the current listener field; only the timer path passes true.
     */
    private void stopUpdatePosition(boolean timeout) {

        if (mLocationListener != null) {

            mLocationManager.removeUpdates(mLocationListener);
        }
        
        if (timeout) {
        	
        	// This timeout intent has no EXTRA_LOCATION, so receivers must check EXTRA_TIMEOUT
        	// before reading a location.
        	Intent intent = new Intent(LOCATION_CHANGED);
        	intent.putExtra(EXTRA_TIMEOUT, true);
        	LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).sendBroadcast(intent);
        }
    }

    private class GeneralLocationListener implements LocationListener {

        /**
         * A Timer starts its own thread when it is created, even when no task is scheduled;
         * cancelling it in stopLocationUpdateAndTimer ends that thread.
         */
        protected Timer mTimerTimeout = new Timer();

        public GeneralLocationListener(long timeoutMillisecs) {

            // With zero or a negative value nothing is scheduled, and the request runs until a fix
            // arrives or stopUpdatePosition is called.
            if (timeoutMillisecs > 0) {

                mTimerTimeout.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // Runs on the Timer's thread, not the main thread, so the timeout
                        // broadcast is sent from there.
                        stopLocationUpdateAndTimer(true);
                    }
                }, timeoutMillisecs);
            }
        }
        
        private void stopLocationUpdateAndTimer(boolean timeout) {

        	// Setting the timer to null after the first call makes any later call do nothing, so a
        	// fix and a timeout cannot both end the same request.
        	if (mTimerTimeout != null) {
            
        		// Stop our location listener
        		stopUpdatePosition(timeout);
            
        		// Cancel and release the timeout timer
        		mTimerTimeout.cancel();
        		// Drops the cancelled tasks from the timer's queue before the reference is
        		// released.
        		mTimerTimeout.purge();
        		mTimerTimeout = null;
        	}
        }

        @Override
        public void onLocationChanged(Location loc) {

            // We got a new location, we need to cancel our timer for timeout
            stopLocationUpdateAndTimer(false);
            
            mLocation = loc;
            Intent intent = new Intent(LOCATION_CHANGED);
            intent.putExtra(EXTRA_LOCATION, mLocation);
            LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).sendBroadcast(intent);
        }

        @Override
        public void onProviderDisabled(String provider) {

            // Each provider change is broadcast with its name and a status: false here, true in
            // onProviderEnabled.
            Intent intent = new Intent(LOCATION_PROVIDER_CHANGED);
            intent.putExtra(EXTRA_LOCATION_PROVIDER, provider);
            intent.putExtra(EXTRA_LOCATION_PROVIDER_STATUS, false);
            LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).sendBroadcast(intent);
        }

        @Override
        public void onProviderEnabled(String provider) {

            Intent intent = new Intent(LOCATION_PROVIDER_CHANGED);
            intent.putExtra(EXTRA_LOCATION_PROVIDER, provider);
            intent.putExtra(EXTRA_LOCATION_PROVIDER_STATUS, true);
            LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).sendBroadcast(intent);
        }

        /**
         * Status changes are ignored and broadcast nothing.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
}
