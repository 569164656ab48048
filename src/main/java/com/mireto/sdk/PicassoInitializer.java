/*
 * Installs a Picasso singleton whose downloader uses an OkHttp client from the SDK factories,
 * provided Picasso is on the classpath. It probes by class name in order: Picasso's own
 * OkHttp3Downloader, then the separate OkHttp3Downloader adapter, then an OkHttp 2 client with
 * OkHttpDownloader.
 */
package com.mireto.sdk;

import android.content.Context;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

public class PicassoInitializer {
    private static final String TAG = "d";

    public static void initialize(final Context context) {
        if (!isPicassoPresent()) {
            return;
        }

        SdkLogger.info("Initialization", "Initializing Picasso framework");

        try {
            // Without OkHttp 3, the ClassNotFoundException skips straight to the OkHttp 2 attempt
            // below. Any other failure is logged and also falls through to it.
            Class.forName("okhttp3.OkHttpClient");
            try {
                Class.forName("com.squareup.picasso.OkHttp3Downloader");

                OkHttpClient client = OkHttpClientFactory.createOkHttpClient();
                try {
                    // Constructed through reflection with one OkHttpClient argument. If this
                    // fails, the error is logged and the method returns without trying the other
                    // downloaders.
                    setupPicasso(context,
                            (Downloader) Class.forName("com.squareup.picasso.OkHttp3Downloader").getConstructor(
                                    OkHttpClient.class)
                                    .newInstance(client));
                } catch (Exception me) {
                    SdkLogger.error(TAG,
                            "Failed to initialize Picasso with built-in OkHttp3Downloader",
                            me);
                }
                return;
            } catch (ClassNotFoundException e) {
                // If this adapter class is missing too, its ClassNotFoundException reaches the
                // outer catch and the OkHttp 2 path runs.
                Class.forName("com.jakewharton.picasso.OkHttp3Downloader");

                OkHttpClient client = OkHttpClientFactory.createOkHttpClient();
                setupPicasso(context, new OkHttp3Downloader(client));
                return;
            }
        } catch (ClassNotFoundException e) {
            // OkHttp 3 support is missing, fall back to OkHttp 2
        } catch (Exception e) {
            SdkLogger.error("Initialization",
                    "Failed to initialize Picasso framework",
                    e);
        }

        try {
            // If OkHttp 2 is also absent, Picasso is left with its own default setup.
            Class.forName("com.squareup.okhttp.OkHttpClient");

            com.squareup.okhttp.OkHttpClient client = OkHttp2ClientFactory.createOkHttpClient();
            setupPicasso(context, new OkHttpDownloader(client));
        } catch (ClassNotFoundException ee) {
            // NOOP
        }
    }

    private static void setupPicasso(final Context context, final Downloader downloader) {
        Picasso picasso = new Picasso.Builder(context).downloader(downloader).build();
        try {
            // Picasso accepts a singleton only once. If one is already set, this logs the error,
            // shuts the new instance down and the existing instance stays.
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException ise) {
            SdkLogger.error(TAG, "Cannot initialize Picasso", ise);
            picasso.shutdown();
        }
    }

    /**
     * Looks the class up by name, so the check also works when Picasso is absent at runtime; a
     * missing class yields false.
     */
    private static boolean isPicassoPresent() {
        try {
            Class.forName("com.squareup.picasso.Picasso");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }
}
