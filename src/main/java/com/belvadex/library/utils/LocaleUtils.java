/*
 * Reads and changes the locale of the application's resources.
 */
package com.belvadex.library.utils;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public final class LocaleUtils {

    /**
     * The constructor is private for {@link LocaleUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private LocaleUtils() {

    }

    public static Locale getCurrentLocale() {
        return ApplicationUtils.getApplication().getResources().getConfiguration().locale;
    }

    public static void switchTo(Locale locale) {
        final Resources resources = ApplicationUtils.getApplication().getResources();
        final Configuration configuration = resources.getConfiguration();

        // The shared Configuration is changed in place and then pushed back with
        // updateConfiguration, so later resource lookups use the new locale.
        setConfigurationLocale(configuration, locale);
        resources.updateConfiguration(configuration, null);
    }

    /**
     * TargetApi silences the lint warning for setLocale, whose call the runtime check guards.
     */
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
    private static void setConfigurationLocale(Configuration configuration, Locale locale) {
        // Below API 17 only the locale field exists; from API 17 on, setLocale also updates the
        // layout direction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.locale = locale;
        } else {
            configuration.setLocale(locale);
        }
    }

}
