// A small stand-in for Google's GCM client library (gcm.jar), because it is not served and the
// GCM service is gone. Registration is done locally: a random id is kept in this class's own
// preferences and handed to the app through its own GCMBroadcastReceiver and GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Nothing to check: the Google services this would look for are replaced by this stand-in.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException when the manifest lacks the receiver or the
     * &lt;package&gt;.GCMIntentService that registration results are delivered to.
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Intent registration = new Intent(ACTION_REGISTRATION).setPackage(packageName).addCategory(packageName);
        if (pm.queryBroadcastReceivers(registration, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION + " in " + packageName);
        }
        Intent service = new Intent().setClassName(packageName, packageName + ".GCMIntentService");
        if (pm.resolveService(service, 0) == null) {
            throw new IllegalStateException("No service " + packageName + ".GCMIntentService declared");
        }
    }

    /**
     * Returns "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Makes a new registration id, stores it and broadcasts it to the app as GCM would.
     */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        getPreferences(context).edit()
                .putString(PROPERTY_REG_ID, regId)
                .putBoolean(PROPERTY_ON_SERVER, false)
                .commit();
        String packageName = context.getPackageName();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /**
     * Nothing is held between calls, so there is nothing to release.
     */
    public static void onDestroy(Context context) {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
