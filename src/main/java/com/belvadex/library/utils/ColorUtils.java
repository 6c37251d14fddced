package com.belvadex.library.utils;

import android.graphics.Color;

public final class ColorUtils {

    /**
     * The constructor is private for {@link ColorUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private ColorUtils() {

    }

    public static int getInverseColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        int max = 0, min = 0;
        max = r > g ? r : g;
        max = max > b ? max : b;

        min = r < g ? r : g;
        min = min < b ? min : b;

        // (max + min) / 2 is HSL lightness, so light colours get black and dark ones white,
        // keeping alpha. E.g. (200,100,50) sums to 250, giving white.
        if ((max + min) > 255)
            return Color.argb(a, 0, 0, 0);
        else
            return Color.argb(a, 255, 255, 255);
    }

}
