/*
 * Permission name constants for push messages and service broadcasts, scoped to this app's
 * package.
 */
package com.lanvilia.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanvilia.android.permission.C2D_MESSAGE";
        public static final String SERVICE_BROADCAST="com.lanvilia.android.permission.SERVICE_BROADCAST";
    }
}
