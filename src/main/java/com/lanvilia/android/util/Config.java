/*
 * Holds app-wide identifier constants for crash reporting, analytics and cloud messaging.
 */
package com.lanvilia.android.util;

public class Config {
    public final static String Crittercism = "YOUR_CRITTERCISM_APP_ID";
    public final static String GA_ID = "YOUR_GA_TRACKING_ID";
    public final static String GCM_ID = "YOUR_GCM_SENDER_ID";
}
