/*
 * Loads one image through the Picasso singleton after SDK initialization and checks that the
 * request carried the SDK's app header, showing that Picasso fetches through the SDK's HTTP
 * client.
 */
package com.mireto.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicassoInitializerTest {

    @Test
    public void picassoLoadsThroughTheSdkClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.initialize(app, "example");
        final TestSupport.RecordingServer server = new TestSupport.RecordingServer();
        final Picasso picasso = Picasso.with(app);

        // Picasso refuses to load synchronously on the main thread.
        Thread load = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    picasso.load(server.url("/image.png")).get();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        load.start();
        // Waits at most ten seconds; an AssertionError thrown inside the thread does not reach
        // JUnit, so the header check below is what fails a broken load.
        load.join(10000);

        assertEquals("example", server.lastHeaders.getFirst("X-Mireto-App"));
    }
}
