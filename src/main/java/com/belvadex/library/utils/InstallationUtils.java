package com.belvadex.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this installation of the app: a random UUID made on the first call and stored in the
 * app's preferences, so it stays the same until the app's data is cleared.
 */
public final class InstallationUtils {

    private static final String PREFERENCES_NAME = "installation";
    private static final String KEY_ID = "id";
    private static String sId;

    /**
     * The constructor is private for {@link InstallationUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private InstallationUtils() {
    }

    public static synchronized String id(Context context) {
        if (sId == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            sId = preferences.getString(KEY_ID, null);
            if (sId == null) {
                sId = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, sId).commit();
            }
        }
        return sId;
    }
}
