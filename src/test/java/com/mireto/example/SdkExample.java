/*
 * Starts the SDK inside Robolectric against a config server expected on local port 8089 and waits
 * up to ten seconds for either listener callback. It then makes one request through a client from
 * OkHttpClientFactory and prints the status and first body line.
 */
package com.mireto.example;

import com.mireto.api.CFMobile;
import com.mireto.sdk.InitializationFailure;
import com.mireto.sdk.InitializationListener;
import com.mireto.sdk.OkHttpClientFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, with Robolectric as the Android host: it starts the SDK against the config server
 * stand-in, then fetches through the SDK's OkHttp client. Start the stand-in first (README), then
 * run mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // Both callbacks count this down, so the wait ends on success or failure alike.
        final CountDownLatch started = new CountDownLatch(1);
        final Map<String, String> options = new HashMap<>();
        options.put("configUrl", "http://127.0.0.1:8089/config/");

        CFMobile.initialize(RuntimeEnvironment.getApplication(), "example", new InitializationListener() {
            @Override
            public void onInitializationSuccess() {
                System.out.println("SDK started");
                started.countDown();
            }

            @Override
            public void onInitializationFailure(final InitializationFailure failure) {
                System.out.println("SDK did not start: " + failure.message);
                started.countDown();
            }
        }, options);
        // The boolean result is ignored: after a timeout the request below still runs, with or
        // without a loaded configuration.
        started.await(10, TimeUnit.SECONDS);

        final OkHttpClient client = OkHttpClientFactory.createOkHttpClient();
        final Response response = client.newCall(
                new Request.Builder().url("http://127.0.0.1:8089/config/example").build()).execute();
        // Only prints what came back; nothing here asserts, so the run passes whatever the server
        // answers, as long as the request does not throw.
        System.out.println("HTTP " + response.code() + ", first line: " + response.body().string().split("\n")[0]);
        response.close();
    }
}
