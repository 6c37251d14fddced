package com.belvadex.library.utils;

public final class DeviceUtils {
    /**
     * The constructor is private for {@link DeviceUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private DeviceUtils() {

    }

    /**
     * Needs ApplicationUtils to have found the application.
     */
    public static boolean hasSystemFeature(String feature) {
        return ApplicationUtils.getApplication().getPackageManager().hasSystemFeature(feature);
    }

}
