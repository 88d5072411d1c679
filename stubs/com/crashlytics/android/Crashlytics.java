/*
 * Stand-in for com.crashlytics.sdk.android:crashlytics (not served): Crashlytics, crash reporting.
 * Nothing is sent anywhere; messages go to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Records a message to go with a later crash report; here it is written to the log. */
    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
