/*
 * Passes an app's start call straight to the SdkManager singleton. SdkManager keeps the arguments
 * for a later retry, then either loads the configuration on a background thread or first waits for
 * a connected network.
 */
package com.mireto.api;

import android.content.Context;

import com.mireto.sdk.InitializationListener;
import com.mireto.sdk.SdkManager;

import java.util.Map;

/**
 * The SDK's public entry point. An app starts the SDK here with its app key.
 */
public final class CFMobile {
    /**
     * Loads the app's remote configuration, from the "configUrl" option followed by the app key,
     * and reports the outcome to the listener.
     */
    public static void initialize(final Context context,
                                  final String appKey,
                                  final InitializationListener listener,
                                  final Map<String, String> options) {
        SdkManager.getInstance().initialize(context, appKey, listener, options);
    }
}
