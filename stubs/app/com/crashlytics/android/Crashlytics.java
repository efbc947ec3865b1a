// Stand-in for the Crashlytics crash reporter: logs locally.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/** Writes reports to the device log instead of sending them. */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Only logs; the real Crashlytics records the exception as a non-fatal for upload.
        Log.e(TAG, "Caught exception", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "User identifier: " + identifier);
    }
}
