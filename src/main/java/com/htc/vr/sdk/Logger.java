/*
 * Writes through android.util.Log under one tag, at debug, info or warning level only. version
 * prefixes its message with "version ".
 */
package com.htc.vr.sdk;

import android.util.Log;

/**
 * The bootstrap's log, under one tag.
 */
final class Logger {
    static final String TAG = "WVR_Bootstrap";

    private Logger() {}

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    /** Version lines are logged at info level, so they show in release logs too. */
    static void version(String message) {
        Log.i(TAG, "version " + message);
    }
}
