/*
 * Finds the running Application without a Context argument, using reflection on hidden framework
 * classes when the class is first loaded, and serves package-level facts from it. The debuggable
 * flag is also fixed at load time. The application name, version code and name, and icon id are
 * read lazily from the package manager under one lock and then cached. Every other static call
 * depends on that Application having been found; if all lookups fail, getApplication returns null.
 */
package com.belvadex.library.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.lang.reflect.Method;

public final class ApplicationUtils {

    private static final String TAG = ApplicationUtils.class.getSimpleName();
    private static final Application sCurrentApplication;
    private static final boolean sDEBUG;
    private static Object lock = new Object();
    private static String sApplicationName;
    /**
     * -1, the null name and the 0 icon mark values that are not loaded yet. A failed load leaves
     * the marker in place, so the next call tries again.
     */
    private static int sVersionCode = -1;
    private static String sVersionName;
    private static int sIconId = 0;

    /**
     * The constructor is private for {@link ApplicationUtils} class,
     * so the code will not be able to create any instances of it.
     */
    private ApplicationUtils() {
    }

    static {
        Application application = null;

        // Three lookups are tried in turn, each only if the one before threw. The first treats a
        // null result as failure by throwing, so the second path is tried; the second and third
        // accept whatever they return.
        try {
            Class atClass = Class.forName("android.app.AppGlobals");
            Method method = atClass.getMethod("getInitialApplication");
            application = (Application) method.invoke(null);

            if (application == null) {
                throw new IllegalStateException("Static initialization of Applications must be on main thread.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to get current application from 'getInitialApplication' in 'AppGlobals'.", e);

            try {
                Class atClass = Class.forName("android.app.ActivityThread");
                Method method_currentApplication = atClass.getMethod("currentApplication");
                application = (Application) method_currentApplication.invoke(null);
            } catch (Exception e2) {
                Log.d(TAG, "Failed to get current application from 'currentApplication' in 'ActivityThread'.", e2);

                try {
                    Class atClass = Class.forName("android.app.ActivityThread");
                    Method method_currentActivityThread = atClass.getMethod("currentActivityThread");
                    Object at = method_currentActivityThread.invoke(null);
                    Method method_getApplication = atClass.getMethod("getApplication");
                    application = (Application) method_getApplication.invoke(at);
                } catch (Exception e3) {
                    Log.d(TAG, "Failed to get current application from 'getApplication' in 'ActivityThread'.", e3);
                }
            }
        } finally {
            // Assigning in finally sets the final field exactly once on every path, to null when
            // all lookups threw.
            sCurrentApplication = application;
        }

        boolean DEBUG = false;
        try {
            // If no application was found, getApplicationInfo throws, and the flag stays false.
            DEBUG = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            DEBUG = false;
        } finally {
            sDEBUG = DEBUG;
        }

    }

    public static Application getApplication() {
        return sCurrentApplication;
    }

    public static boolean isDEBUG() {
        return sDEBUG;
    }

    public static String getApplicationName() {

        synchronized (lock) {
            if (sApplicationName == null) {
                loadApplicationName();
            }
        }

        return sApplicationName;
    }

    public static int getVersionCode() {

        synchronized (lock) {
            // loadVersionInfo fills both version fields, so a call to either getter also serves
            // the other.
            if (sVersionCode == -1) {
                loadVersionInfo();
            }
        }

        return sVersionCode;
    }

    public static String getVersionName() {

        synchronized (lock) {
            if (sVersionName == null) {
                loadVersionInfo();
            }
        }

        return sVersionName;
    }

    public static int getIconId() {
        synchronized (lock) {
            // An application whose info reports icon 0 is read again on each call, because 0 is
            // also the not-loaded marker.
            if (sIconId == 0) {
                sIconId = getApplicationInfo().icon;
            }
        }

        return sIconId;
    }

    public static PackageManager getPackageManager() {
        return sCurrentApplication.getPackageManager();
    }

    public static String getPackageName() {
        return sCurrentApplication.getPackageName();
    }

    /**
     * Returns null instead of throwing when no package has that name.
     */
    public static PackageInfo getPackageInfo(String packageName) {
        PackageInfo packageInfo = null;

        try {
            PackageManager packageManager = getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            // Ignoring exception
        }

        return packageInfo;
    }

    public static ApplicationInfo getApplicationInfo() {
        return sCurrentApplication.getApplicationInfo();
    }

    private static void loadApplicationName() {
        PackageManager packageManager;
        PackageInfo packageInfo;

        try {
            packageManager = getPackageManager();
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            sApplicationName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
        } catch (NameNotFoundException e) {
            // Ignoring exception
        }
    }

    private static void loadVersionInfo() {
        PackageManager packageManager;
        PackageInfo packageInfo;

        try {
            packageManager = getPackageManager();
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            sVersionCode = packageInfo.versionCode;
            sVersionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            // Ignoring exception
        }
    }

    public static final class Manifest {

        /**
         * Stops at the first permission not granted to this package; an empty array yields true.
         */
        public static boolean hasPermissions(String[] permissions) {

            for (String permission : permissions) {
                if (ApplicationUtils.getPackageManager().checkPermission(permission, ApplicationUtils.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            return true;
        }
    }

}
