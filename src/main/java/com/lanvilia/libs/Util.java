package com.lanvilia.libs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Small helpers shared by the older screens: network state, language, zero padding and dp units.
 */
public class Util {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The device language as a two-letter code, e.g. "en".
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Two digits at least: 7 gives "07", 12 gives "12".
	 */
	public static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + c;
	}

	public static float dp2px(int dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static int dp2px_round(int dp, Context context) {
		return Math.round(dp2px(dp, context));
	}
}
