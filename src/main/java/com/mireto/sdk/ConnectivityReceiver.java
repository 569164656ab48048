/*
 * Listens for a connectivity broadcast that reports an active, connected network. When one
 * arrives, it unregisters itself and calls SdkManager.initialize again with the context, app key,
 * listener and options the manager stored earlier.
 */
package com.mireto.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {
    public static final String TAG = "j";

    private final SdkManager manager;

    public ConnectivityReceiver(final SdkManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                // Unregistering comes before initialize, so later broadcasts don't repeat the
                // call. Any exception, including one thrown by initialize, goes to reportException
                // and does not escape onReceive.
                context.unregisterReceiver(this);
                manager.initialize(
                        manager.initContext,
                        manager.initAppKey,
                        manager.initListener,
                        manager.initOptions);
            }
        } catch (Exception e) {
            SdkManager.getInstance().reportException(getClass(), e);
        }
    }
}
