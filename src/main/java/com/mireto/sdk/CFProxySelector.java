/*
 * Wraps the process-wide proxy selector that was in place when the SDK first loaded a
 * configuration, and hands every lookup and failure report to it unchanged. It also carries a
 * network-availability flag that the network receiver sets and clears.
 */
package com.mireto.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * The default proxy selector while the SDK runs. It hands each call on to the selector it
 * replaced, and keeps whether the network is available.
 */
public class CFProxySelector extends ProxySelector {
    /**
     * Volatile because it is written from the main looper and may be read from other threads.
     */
    public volatile boolean networkAvailable;

    private final ProxySelector previous;

    public CFProxySelector(final ProxySelector previous) {
        this.previous = previous;
    }

    @Override
    public List<Proxy> select(final URI uri) {
        return previous.select(uri);
    }

    @Override
    public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
        previous.connectFailed(uri, sa, ioe);
    }
}
