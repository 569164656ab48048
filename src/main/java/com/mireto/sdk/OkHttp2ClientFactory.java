/*
 * Builds an OkHttp 2 client that resolves proxies through the current default selector. When a
 * configuration with TLS set up is loaded, the client also uses its SSL socket factory. Clients
 * built earlier keep whatever they were given.
 */
package com.mireto.sdk;

import java.net.ProxySelector;
import java.util.concurrent.TimeUnit;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;

/**
 * Builds OkHttp 2 clients routed through the SDK, with what OkHttp 2 can take of
 * OkHttpClientFactory's setup.
 */
public final class OkHttp2ClientFactory {

    public static OkHttpClient createOkHttpClient() {
        final OkHttpClient client = new OkHttpClient();
        // Up to 5 idle connections, each kept alive for 50 seconds.
        client.setConnectionPool(new ConnectionPool(5, 50, TimeUnit.SECONDS));
        // Read at build time, so this is the SDK's CFProxySelector only after a configuration has
        // loaded.
        client.setProxySelector(ProxySelector.getDefault());

        final RuntimeConfig runtimeConfig = SdkManager.getInstance().runtimeConfig;
        if (runtimeConfig != null && runtimeConfig.getSslSocketFactory() != null) {
            client.setSslSocketFactory(runtimeConfig.getSslSocketFactory());
        }
        return client;
    }
}
