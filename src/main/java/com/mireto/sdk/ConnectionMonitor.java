/*
 * Defers connect work to the main looper, so it runs after the current broadcast returns; a
 * disconnect cancels anything still queued.
 */
package com.mireto.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a connect callback later on the main looper; a disconnect drops one still pending.
 */
public class ConnectionMonitor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void onConnected(final Runnable callback) {
        handler.post(callback);
    }

    public void onDisconnected() {
        // A null token clears every callback and message on this monitor's own handler.
        handler.removeCallbacksAndMessages(null);
    }
}
