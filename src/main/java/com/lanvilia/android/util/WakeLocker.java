package com.lanvilia.android.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one full wake lock for the app: the screen is turned on and kept on until release().
 */
public class WakeLocker {

    private static final String TAG = "lanvilia:WakeLocker";
    private static PowerManager.WakeLock sWakeLock;

    /**
     * A lock still held from an earlier call is released first, so there is never more than one.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void acquire(Context context) {
        release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TAG);
        sWakeLock.acquire();
    }

    public static synchronized void release() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
        sWakeLock = null;
    }
}
