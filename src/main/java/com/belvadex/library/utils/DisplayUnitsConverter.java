/*
 * Converts between dp, sp and pixels. The overloads without a Context use the system display
 * metrics; the others use the metrics of the given context's resources.
 */
package com.belvadex.library.utils;

import android.content.Context;
import android.content.res.Resources;

public final class DisplayUnitsConverter {

    /**
     * The constructor is private for {@link DisplayUnitsConverter} class,
     * so the code will not be able to create any instances of it.
     */
    private DisplayUnitsConverter() {

    }

    public static float dpToPx(float dp) {
        // densityDpi / 160 is the number of pixels per dp: at 480 dpi it is 3, so 10 dp gives 30
        // px.
        return dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    public static float pxToDp(float px) {
        return px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    public static float spToPx(float sp) {
        // scaledDensity also includes the user's font scale, so sp and dp results differ whenever
        // that scale is not 1.
        return sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static float pxToSp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float pxToDp(Context context, float px) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float spToPx(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float pxToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

}
