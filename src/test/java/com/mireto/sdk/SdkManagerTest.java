/*
 * Runs SdkManager end to end in Robolectric against the local config server. A known key loads and
 * publishes a configuration, and an unknown key or a missing configUrl option fails with
 * INVALID_CONFIGURATION. An offline start waits until a connectivity broadcast reports a connected
 * network before loading.
 */
package com.mireto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mireto.api.CFMobile;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void nothingLoaded() {
        // The singleton survives across tests, so each one starts with no configuration loaded.
        SdkManager.getInstance().runtimeConfig = null;
    }

    @Test
    public void knownKeyLoadsConfiguration() throws Exception {
        TestSupport.Listener listener = TestSupport.initialize(app, "example");

        assertTrue(listener.succeeded);
        RuntimeConfig runtimeConfig = SdkManager.getInstance().runtimeConfig;
        assertTrue(runtimeConfig.sdkConfig.configLoaded);
        // The custom header value equals the app key in the example configuration.
        assertEquals("example", runtimeConfig.sdkConfig.customRequestHeaders.get("X-Mireto-App"));
    }

    @Test
    public void unknownKeyOrMissingConfigUrlFailsAndLoadsNothing() throws Exception {
        TestSupport.Listener listener = TestSupport.initialize(app, "unknown");
        assertEquals(InitializationFailure.Reason.INVALID_CONFIGURATION, listener.failure.reason);

        listener = new TestSupport.Listener();
        // An empty options map has no configUrl, so the loader fails before any request is made.
        CFMobile.initialize(app, "example", listener, Collections.<String, String>emptyMap());
        listener.await();
        assertEquals(InitializationFailure.Reason.INVALID_CONFIGURATION, listener.failure.reason);
        // Neither failure publishes a configuration, so the reset from setup is still visible.
        assertNull(SdkManager.getInstance().runtimeConfig);
    }

    @Test
    public void offlineStartWaitsForANetwork() throws Exception {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes initialize register ConnectivityReceiver and return without
        // loading.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        TestSupport.Listener listener = new TestSupport.Listener();
        CFMobile.initialize(app, "example", listener,
                Collections.singletonMap("configUrl", TestSupport.configUrl()));

        // A broadcast while still offline must change nothing: the listener is not called, nothing
        // is loaded and the receiver stays registered.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.done.getCount());
        assertNull(SdkManager.getInstance().runtimeConfig);
        assertNotNull(TestSupport.lastReceiver(app, ConnectivityReceiver.class));

        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast; await then waits for the load the receiver starts.
        shadowOf(Looper.getMainLooper()).idle();
        listener.await();

        assertTrue(listener.succeeded);
        assertNotNull(SdkManager.getInstance().runtimeConfig);
        // After a successful retry, the connectivity receiver is no longer registered.
        assertNull(TestSupport.lastReceiver(app, ConnectivityReceiver.class));
    }
}
