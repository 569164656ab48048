/*
 * Tracks whether traffic goes through the native proxy; pausing also informs CProxyJNI, while
 * resuming only resets the field.
 */
package com.mireto.sdk;

import com.mireto.cproxy.CProxyJNI;

/**
 * Whether traffic is routed to the native proxy (CPX).
 */
public class CpxRouter {
    public static final class RoutingState {
        public static final int
                ROUTING = 1,
                PAUSED = 2;
    }

    public int routingState = RoutingState.ROUTING;

    public void resumeRouting() {
        routingState = RoutingState.ROUTING;
    }

    public void pauseRouting() {
        routingState = RoutingState.PAUSED;
        // SdkManager.onInternalError lands here, so an error during a network change leaves
        // routing paused.
        CProxyJNI.a(routingState);
    }
}
