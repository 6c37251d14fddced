/*
 * Compares the running platform's API level with named levels 1 to 19.
 */
package com.belvadex.library.utils;

import android.os.Build;

public final class BuildUtils {

    /**
     * The constructor is private for {@link BuildUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private BuildUtils() {

    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * For example, on a device at level 16, isAtLeast(API_LEVEL_14) compares 16 >= 14 and returns
     * true, while API_LEVEL_17 gives false.
     */
    public static boolean isAtLeast(ApiLevel requiredApiLevel) {
        return getApiLevel() >= requiredApiLevel.getValue();
    }

    public enum ApiLevel {
        API_LEVEL_1(1),
        API_LEVEL_2(2),
        API_LEVEL_3(3),
        API_LEVEL_4(4),
        API_LEVEL_5(5),
        API_LEVEL_6(6),
        API_LEVEL_7(7),
        API_LEVEL_8(8),
        API_LEVEL_9(9),
        API_LEVEL_10(10),
        API_LEVEL_11(11),
        API_LEVEL_12(12),
        API_LEVEL_13(13),
        API_LEVEL_14(14),
        API_LEVEL_15(15),
        API_LEVEL_16(16),
        API_LEVEL_17(17),
        API_LEVEL_18(18),
        API_LEVEL_19(19);

        /**
         * Each constant carries its own level as an int, equal to the number in its name.
         */
        private int value;

        ApiLevel(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
