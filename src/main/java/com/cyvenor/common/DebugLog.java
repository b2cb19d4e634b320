package com.cyvenor.common;

import android.util.Log;

/**
 * The SDK's log lines, each handed on to android.util.Log under the caller's tag or "Cyvenor".
 */
public final class DebugLog {

    private static final String TAG = "Cyvenor";

    public static void debug(String message) { Log.d(TAG, message); }

    public static void debug(String tag, String message) { Log.d(tag, message); }

    public static void debug(String tag, String message, Throwable throwable) { Log.d(tag, message, throwable); }

    public static void error(String message) { Log.e(TAG, message); }

    public static void error(String tag, String message) { Log.e(tag, message); }

    public static void warn(String message) { Log.w(TAG, message); }

    public static void warn(String tag, String message) { Log.w(tag, message); }
}
