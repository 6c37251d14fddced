// A small stand-in for the Twitter sign-in screen (com.lanvilia.twitter), because Twitter's
// sign-in service can't be had. It answers at once as a cancelled sign-in: it goes back to
// LoginActivity, or to SettingsActivity when EXTRA_ADD_TWITTER is set, with user_token "Canceled".
package com.lanvilia.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanvilia.android.LoginActivity;
import com.lanvilia.android.SettingsActivity;

public class TwitterLogin extends Activity {

    public static final String EXTRA_ADD_TWITTER = "com.lanvilia.extra.ADD_TWITTER";
    public static final String EXTRA_USER_TOKEN = "user_token";
    public static final String CANCELED = "Canceled";

    private static final String PREF_TOKEN = "twitter_token";
    private static final String PREF_SECRET = "twitter_secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (getIntent().getBooleanExtra(EXTRA_ADD_TWITTER, false)) {
            // SINGLE_TOP lets a running SettingsActivity get the answer in onNewIntent.
            intent = new Intent(this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        intent.putExtra(EXTRA_USER_TOKEN, CANCELED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the token and secret; null values remove them.
     */
    public static void saveAuthInformation(SharedPreferences prefs, String token, String secret) {
        SharedPreferences.Editor editor = prefs.edit();
        if (token == null) {
            editor.remove(PREF_TOKEN);
        } else {
            editor.putString(PREF_TOKEN, token);
        }
        if (secret == null) {
            editor.remove(PREF_SECRET);
        } else {
            editor.putString(PREF_SECRET, secret);
        }
        editor.commit();
    }
}
