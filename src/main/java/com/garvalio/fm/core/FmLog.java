/*
 * Writes error messages to Logcat under the tag fm, which the tests read back to check that
 * nothing failed.
 */
package com.garvalio.fm.core;

import android.util.Log;

/**
 * Logs the framework's and the plugins' messages to Logcat under one tag.
 */
public final class FmLog {

    private static final String TAG = "fm";

    public static void e(String message) {
        // Throwable.getMessage() can be null, and Log.e refuses a null message.
        Log.e(TAG, String.valueOf(message));
    }
}
