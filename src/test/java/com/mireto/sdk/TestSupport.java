/*
 * Shared test fixtures. They provide one config server started lazily per JVM on a free port, the
 * example configuration read from disk, and a lookup of the receivers the SDK registered. They
 * also provide a latch-backed listener and a small HTTP server that answers every request and
 * keeps the last request's headers.
 */
package com.mireto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.mireto.api.CFMobile;
import com.mireto.stubs.ConfigServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowApplication;

/** The config server stand-in, a server that records what reaches it, and a listener. */
final class TestSupport {
    private static String configUrl;

    static synchronized String configUrl() throws IOException {
        // Port 0 lets the system pick a free port, and the synchronized null check makes every
        // test in the JVM share one server and one URL.
        if (configUrl == null) {
            configUrl = "http://127.0.0.1:" + ConfigServer.start(0).getAddress().getPort() + "/config/";
        }
        return configUrl;
    }

    static JSONObject exampleConfig() throws Exception {
        // The path is relative to the working directory, so tests must run from the project root.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config/example.json")), "UTF-8"));
    }

    /** The connectivity receiver of that type that the SDK registered last on the app, or null. */
    static <T> T lastReceiver(final Application app, final Class<T> type) {
        T found = null;
        // Registrations are walked in order and a later match overwrites an earlier one, so the
        // newest wins; receivers registered for other actions are skipped.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.broadcastReceiver)
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                found = type.cast(wrapper.broadcastReceiver);
            }
        }
        return found;
    }

    /** Starts the SDK as an app does and waits for the listener when initialize fetches. */
    static Listener initialize(final Context context, final String appKey) throws Exception {
        final Listener listener = new Listener();
        CFMobile.initialize(context, appKey, listener, Collections.singletonMap("configUrl", configUrl()));
        // The wait ends after ten seconds even if no callback came, and the listener is returned
        // either way; callers then see succeeded false and failure null.
        listener.await();
        return listener;
    }

    static final class Listener implements InitializationListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the callbacks run on the SDK's loader thread while the test reads the
         * fields on its own thread.
         */
        volatile boolean succeeded;
        volatile InitializationFailure failure;

        @Override
        public void onInitializationSuccess() {
            succeeded = true;
            done.countDown();
        }

        @Override
        public void onInitializationFailure(final InitializationFailure failure) {
            this.failure = failure;
            done.countDown();
        }

        void await() throws InterruptedException {
            // The boolean from await is ignored, so a timeout is not reported here.
            done.await(10, TimeUnit.SECONDS);
        }
    }

    /** Answers every request with a small PNG and keeps the last request's headers. */
    static final class RecordingServer {
        /**
         * Fixed response body for every request, decoded once when the class loads.
         */
        static final byte[] PNG = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        final HttpServer server;
        volatile Headers lastHeaders;

        RecordingServer() throws IOException {
            // Bound to the loopback address on a free port; a backlog of 0 leaves the system
            // default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(final HttpExchange exchange) throws IOException {
                    // Overwritten on each request, so only the most recent request's headers
                    // survive.
                    lastHeaders = exchange.getRequestHeaders();
                    // The exact body length is declared up front, so the response is sent with a
                    // Content-Length.
                    exchange.sendResponseHeaders(200, PNG.length);
                    final OutputStream out = exchange.getResponseBody();
                    out.write(PNG);
                    out.close();
                }
            });
            server.start();
        }

        String url(final String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }
    }
}
