/*
 * Drives NetworkChangeReceiver directly with CONNECTIVITY_ACTION intents, while Robolectric
 * shadows supply the active network and operator. It checks what reaches CProxyJNI, the CpxRouter
 * state and the CFProxySelector availability flag. Setup loads the example configuration for real,
 * so SdkManager has installed its selector and registered a receiver for the tests to pick up.
 */
package com.mireto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mireto.cproxy.CProxyJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    private NetworkChangeReceiver receiver;

    @Before
    public void initialize() throws Exception {
        // Each load registers another receiver, and lastReceiver picks the newest; all of them
        // share SdkManager's single proxySelector.
        TestSupport.initialize(app, "example");
        receiver = TestSupport.lastReceiver(app, NetworkChangeReceiver.class);
    }

    @Test
    public void connectReachesTheNativeProxy() {
        CFProxySelector selector = SdkManager.getInstance().proxySelector;
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED);
        // A disconnect clears the flag at once, with no looper step.
        receiver.onReceive(app, change);
        assertFalse(selector.networkAvailable);

        setNetwork(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        receiver.onReceive(app, change);
        // The connect reaches the native side straight away, with the type code the test expects
        // for Wi-Fi and routing reported as ROUTING.
        assertEquals(3, CProxyJNI.type);
        assertEquals(CpxRouter.RoutingState.ROUTING, CProxyJNI.routingState);
        // Still false here: the flag is set by the callback ConnectionMonitor posted, which runs
        // only when the main looper is idled below.
        assertFalse(selector.networkAvailable);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selector.networkAvailable);

        setNetwork(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED);
        receiver.onReceive(app, change);
        assertFalse(selector.networkAvailable);
    }

    @Test
    public void connectWithoutRoutingControllerStillCompletes() {
        CFProxySelector selector = new CFProxySelector(null);
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        // A null router must not stop the connect: the native call and the posted availability
        // update still happen.
        new NetworkChangeReceiver(new CProxyJNI(), null, new ConnectionMonitor(), selector).onReceive(app, change);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, CProxyJNI.type);
        assertTrue(selector.networkAvailable);
        // The manager's own router is a separate object and is left ROUTING.
        assertEquals(CpxRouter.RoutingState.ROUTING, SdkManager.getInstance().router.routingState);
    }

    @Test
    public void mobileNetworkSendsSubtypeAndOperator() {
        // MCC 310 and MNC 260 come from splitting this string after its third digit in
        // NetworkUtils.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        receiver.onReceive(app, change);

        assertEquals(2, CProxyJNI.type);
        // 13 is TelephonyManager.NETWORK_TYPE_LTE, the subtype passed to setNetwork.
        assertEquals(13, CProxyJNI.subType);
        assertEquals(310, CProxyJNI.mcc);
        assertEquals(260, CProxyJNI.mnc);
    }

    @Test
    public void errorPausesRouting() {
        // Every system-service lookup on this context throws, so the receiver fails inside
        // onReceive. It is expected to pause routing through SdkManager.onInternalError instead of
        // letting the exception escape.
        receiver.onReceive(new ContextWrapper(app) {
            @Override
            public Object getSystemService(final String name) {
                throw new IllegalStateException("no " + name);
            }
        }, change);

        // Pausing must be visible both on the native side and in the manager's router.
        assertEquals(CpxRouter.RoutingState.PAUSED, CProxyJNI.routingState);
        assertEquals(CpxRouter.RoutingState.PAUSED, SdkManager.getInstance().router.routingState);
    }

    /**
     * Replaces the shadowed active network; the detailed state follows state, and the network is
     * always reported available.
     */
    private void setNetwork(final int type, final int subType, final NetworkInfo.State state) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        type, subType, true, state));
    }
}
