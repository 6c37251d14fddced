/*
 * Registers the device with the Google Cloud Messaging client library and turns incoming message
 * intents into status-bar notifications. inizialize must be called first: it stores the sender id,
 * the application context and the activity class that a tapped notification opens, in static
 * fields that register, onDestroy, onDeviceRegistered and generateNotification all read. When the
 * device already has a registration id, register reports it by broadcasting
 * ACTION_DEVICE_REGISTERED with the id in EXTRA_DEVICE_REGISTERED_ID. Otherwise it asks GCM to
 * register, and the result does not come back through this call.
 */
package com.belvadex.library.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Set;

public class GCMUtils {

    private static final String TAG = GCMUtils.class.getSimpleName();

    /**
     * Broadcast action sent when the device is registered to GCM.
     */
    public static final String ACTION_DEVICE_REGISTERED = GCMUtils.class.getPackage().getName() + ".ACTION_DEVICE_REGISTERED";

    /**
     * This extra is attached to intent initialized by the action ACTION_DEVICE_REGISTERED,
     * it contains a String with ID associated to device with the Google Cloud Messaging Service.
     */
    public static final String EXTRA_DEVICE_REGISTERED_ID = "extra_device_registered_id";

    private static String sGCMSenderID = null;
    private static Context sContext = null;
    private static Class<?> sClassToLaunch = null;

    public static String getGCMSenderId() {
        return sGCMSenderID;
    }

    public static void inizialize(Context context, String gcmSenderId, Class<?> classToLaunch) {
        sGCMSenderID = gcmSenderId;
        // The application context is kept instead of the passed one, so the static field does not
        // hold an Activity.
        sContext = context.getApplicationContext();
        sClassToLaunch = classToLaunch;
    }

    /**
     * Any error from the device or manifest checks, or from registering, is logged and swallowed,
     * so callers get no exception.
     */
    public static void register(boolean force) {
        try {
            GCMRegistrar.checkDevice(sContext);
            GCMRegistrar.checkManifest(sContext);
            final String regId = GCMRegistrar.getRegistrationId(sContext);
            if (regId.equals("")) {
                GCMRegistrar.register(sContext, sGCMSenderID);
            } else {
                // force only clears the registered-on-server flag; the existing id is still
                // broadcast, not requested again.
                if (force) {
                    GCMRegistrar.setRegisteredOnServer(sContext, false);
                }
                GCMUtils.onDeviceRegistered(regId);
            }
        } catch (Throwable tr) {
            Log.e(TAG, "register", tr);
        }
    }

    public static void onDestroy() {
        try {
            GCMRegistrar.onDestroy(sContext);
        } catch (Throwable tr) {
            Log.e(TAG, "onDestroy", tr);
        }
    }

    public static void onDeviceRegistered(String regId) {
        Intent intent = new Intent(ACTION_DEVICE_REGISTERED);
        intent.putExtra(EXTRA_DEVICE_REGISTERED_ID, regId);
        sContext.sendBroadcast(intent);
    }

    /**
     * Intents without extras are ignored. Keys that start with data. lose that prefix, so an extra
     * named data.title becomes title. title and message supply the text, while sound and vibrate
     * only need to be present: any value turns on the default sound or vibration.
     */
    public static void generateNotification(Intent intent) {
        if (intent.getExtras() != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            Set<String> keys = intent.getExtras().keySet();
            for (String key : keys) {
                Log.d(TAG, "Message key: " + key + " value: " + intent.getExtras().getString(key));
                data.put(key.startsWith("data.") ? key.substring(5) : key, intent.getExtras().getString(key));
            }
            String title = data.get("title");
            String message = data.get("message");
            // This is 0 when the app has no drawable named ic_launcher, e.g. when its launcher
            // icon is in mipmap; the app's own icon is taken then.
            int icon_id = sContext.getResources().getIdentifier("ic_launcher", "drawable", sContext.getPackageName());
            if (icon_id == 0) {
                icon_id = sContext.getApplicationInfo().icon;
            }
            Bitmap picture = BitmapFactory.decodeResource(sContext.getResources(), icon_id);
            Intent launcherIntent = new Intent(sContext, sClassToLaunch);
            // FLAG_ACTIVITY_SINGLE_TOP reuses the activity when it is already on top, instead of
            // stacking a new copy.
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    sContext,
                    0,
                    launcherIntent,
                    0
            );

            Notification notification = new NotificationCompat.Builder(sContext)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(icon_id)
                    .setLargeIcon(picture)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message)
                            .setBigContentTitle(title)
                            .setSummaryText(message))
                    .build();

            if (data.get("sound") != null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            if (data.get("vibrate") != null) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            NotificationManager notificationManager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every notification uses id 0, so a new message replaces the one still shown instead
            // of adding another.
            notificationManager.notify(0, notification);
        }
    }

}
