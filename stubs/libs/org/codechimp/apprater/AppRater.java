// A small stand-in for codechimp's AppRater (org.codechimp.apprater), because it is not served.
// Counts launches and days in its own preferences ("apprater") and asks for a rating when the
// thresholds are met. The store itself is not reached: "Rate" only stops further prompts.
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class AppRater {

    private static final String PREFS = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONT_SHOW = "dontshowagain";
    private static final String KEY_REMIND_LATER = "remindmelater";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Counts this launch. The prompt shows once launchesUntilPrompt launches and daysUntilPrompt
     * days since the first launch are reached; after "Later" the count starts again with
     * launchesForRemind and daysForRemind.
     */
    public static void app_launched(Context context, int daysUntilPrompt, int launchesUntilPrompt,
                                    int daysForRemind, int launchesForRemind) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

        boolean remind = prefs.getBoolean(KEY_REMIND_LATER, false);
        int days = remind ? daysForRemind : daysUntilPrompt;
        int launches = remind ? launchesForRemind : launchesUntilPrompt;
        if (launchCount >= launches && System.currentTimeMillis() >= firstLaunch + days * DAY_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(Context context, final SharedPreferences prefs) {
        DialogInterface.OnClickListener stopAsking = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
            }
        };
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it.")
                .setPositiveButton("Rate", stopAsking)
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_REMIND_LATER, true)
                                .putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                                .commit();
                    }
                })
                .setNegativeButton("No, thanks", stopAsking)
                .show();
    }
}
