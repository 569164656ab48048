/*
 * Process-wide singleton that drives startup. initialize saves its arguments, then either
 * registers ConnectivityReceiver to retry once a network is connected, or starts a thread that
 * does the loading. That thread fetches the JSON configuration and parses it into SdkConfig,
 * publishes a RuntimeConfig, installs CFProxySelector as the default proxy selector once,
 * registers NetworkChangeReceiver and sets up Picasso. runtimeConfig is the shared state that
 * client factories and interceptors read, and failures reach the app through the saved listener.
 */
package com.mireto.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mireto.cproxy.CProxyJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the remote configuration and starts the SDK's parts once it is loaded. Without a
 * connected network it waits for one through ConnectivityReceiver.
 */
public final class SdkManager {
    private static final String TAG = "Initialization";
    /**
     * Created eagerly with the class, so getInstance needs no locking.
     */
    private static final SdkManager INSTANCE = new SdkManager();

    /**
     * Null until a configuration is loaded.
     */
    public volatile RuntimeConfig runtimeConfig;

    // Saved by initialize, so ConnectivityReceiver can retry with them.
    Context initContext;
    String initAppKey;
    InitializationListener initListener;
    Map<String, String> initOptions;

    /**
     * The same router is handed to every NetworkChangeReceiver, and onInternalError pauses it.
     */
    final CpxRouter router = new CpxRouter();
    CFProxySelector proxySelector;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void initialize(final Context context,
                           final String appKey,
                           final InitializationListener listener,
                           final Map<String, String> options) {
        // Stored before the network check, so a later retry from ConnectivityReceiver and
        // reportInitFailure calls made during SdkConfig parsing see this call's arguments.
        initContext = context;
        initAppKey = appKey;
        initListener = listener;
        initOptions = options;

        final NetworkInfo activeNetwork = NetworkUtils.getActiveNetworkInfo(context);
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            SdkLogger.info(TAG, "No network connected; initialization waits for one.");
            // On this path nothing is loaded and no listener method runs until a connected
            // broadcast arrives.
            context.registerReceiver(new ConnectivityReceiver(this),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            return;
        }

        // An app calls this from its main thread, where network I/O is not allowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadConfiguration(context, appKey, listener, options);
            }
        }).start();
    }

    private void loadConfiguration(final Context context,
                                   final String appKey,
                                   final InitializationListener listener,
                                   final Map<String, String> options) {
        final SdkConfig config;
        try {
            // A null options map and a map without configUrl both end in the same IOException, and
            // so in an INVALID_CONFIGURATION failure.
            final String configUrl = (options != null) ? options.get("configUrl") : null;
            if (configUrl == null) {
                throw new IOException("Missing configUrl option");
            }
            config = new SdkConfig(new JSONObject(fetch(configUrl + appKey)));
        } catch (IOException | JSONException e) {
            // Network errors, non-200 answers and unparsable JSON all take this path, leaving
            // runtimeConfig unchanged.
            reportException(getClass(), e);
            reportInitFailure("Cannot load configuration: " + e.getMessage(),
                    InitializationFailure.Reason.INVALID_CONFIGURATION);
            return;
        }

        // SdkConfig has already reported why it did not load.
        if (!config.configLoaded) {
            return;
        }

        // Published before the receiver and Picasso are set up, so clients they build already see
        // the new configuration.
        runtimeConfig = new RuntimeConfig(config);
        // Keeps a later load from wrapping CFProxySelector inside itself.
        if (proxySelector == null) {
            proxySelector = new CFProxySelector(ProxySelector.getDefault());
            ProxySelector.setDefault(proxySelector);
        }
        // A fresh receiver is registered on every successful load.
        context.registerReceiver(
                new NetworkChangeReceiver(new CProxyJNI(), router, new ConnectionMonitor(), proxySelector),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        PicassoInitializer.initialize(context);

        SdkLogger.info(TAG, "SDK initialized");
        // Runs on the loader thread, not the caller's, so an app must switch threads itself before
        // touching UI.
        if (listener != null) {
            listener.onInitializationSuccess();
        }
    }

    private static String fetch(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any final status other than 200 fails the load.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Config server answered HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every thrown exception.
            connection.disconnect();
        }
    }

    public void reportException(final Class<?> source, final Throwable e) {
        // String.valueOf turns a null message into the text "null", so Log never gets a null msg.
        SdkLogger.error(source.getSimpleName(), String.valueOf(e.getMessage()), e);
    }

    public void reportInitFailure(final String message, final InitializationFailure.Reason reason) {
        SdkLogger.error(TAG, message);
        // Uses the saved listener, so it reaches whichever listener the last initialize call
        // supplied.
        if (initListener != null) {
            initListener.onInitializationFailure(new InitializationFailure(message, reason));
        }
    }

    /**
     * Traffic leaves the native proxy until the next connect broadcast resumes routing.
     */
    public void onInternalError() {
        router.pauseRouting();
    }
}
