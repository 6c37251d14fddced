/*
 * Builds view intents for a URL or a driving route, and checks whether any activity can handle an
 * intent.
 */
package com.belvadex.library.utils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

public final class IntentUtils {

    /**
     * The constructor is private for {@link IntentUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private IntentUtils() {
    }

    public static boolean isAvailable(Intent intent) {
        final PackageManager packageManager = ApplicationUtils.getApplication().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones startActivity can reach.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );

        return list.size() > 0;
    }

    public static Intent openUrl(String url) {
        final Uri uri = Uri.parse(url);

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static Intent openDirection(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        // Locale.US keeps a dot as the decimal separator, and %% writes a literal %. Each point
        // therefore reads like 45.100000%209.200000: a latitude and longitude joined by an encoded
        // space.
        final Uri uri = Uri.parse(
                String.format(
                        Locale.US,
                        "http://maps.google.com/maps?f=d&saddr=%.6f%%20%.6f&daddr=%.6f%%20%.6f&hl=en",
                        startLatitude, startLongitude, endLatitude, endLongitude
                )
        );

        return new Intent(Intent.ACTION_VIEW, uri);
    }

}
