// A small stand-in for Google Analytics SDK v2 (com.google.analytics.tracking.android), because it
// is not served and its analytics service is not rebuilt. Hits are only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private static final String TAG = "Tracker";

    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String screenName) {
        Log.d(TAG, "view " + screenName);
    }
}
