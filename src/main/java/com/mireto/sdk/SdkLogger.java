/*
 * Thin static wrapper that forwards each level to the matching android.util.Log call with the
 * caller's tag, so all SDK logging goes through one place.
 */
package com.mireto.sdk;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
public final class SdkLogger {
    public static void info(final String tag, final String msg) {
        Log.i(tag, msg);
    }

    public static void warn(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    public static void error(final String tag, final String msg) {
        Log.e(tag, msg);
    }

    public static void error(final String tag, final String msg, final Throwable e) {
        Log.e(tag, msg, e);
    }
}
