/*
 * Static helpers: debug logging under one fixed tag, the application's user-visible label, and the
 * debuggable-flag check that gates outside starts.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Utils {
    private static final String TAG = "com.e1c.mobile";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static String getApplicationName(Context context) {
        // loadLabel gives the package name when the app has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // A start from outside the app is allowed for a debuggable build only
    public static boolean isStartAllowed(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
