/*
 * Holds the parsed SdkConfig for the session. When the SDK and acceleration are both enabled, it
 * also builds a TLS socket factory on the platform's default X509 trust manager. Client factories
 * read that factory from the current SdkManager.runtimeConfig.
 */
package com.mireto.sdk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * What a loaded configuration sets up for the session. The SSL socket factory and trust manager
 * are there only when the configuration enables both the SDK and acceleration.
 */
public class RuntimeConfig {
    public final SdkConfig sdkConfig;
    public X509TrustManager trustManager;
    private SSLSocketFactory sslSocketFactory;

    public RuntimeConfig(final SdkConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
        // With either flag off, trustManager and sslSocketFactory both stay null, and clients keep
        // their default TLS setup.
        if (!sdkConfig.sdkEnabled || !sdkConfig.accelerationEnabled) {
            return;
        }
        try {
            final TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust anchors.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom select the defaults, so no client
            // certificate is offered.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A failure is logged and leaves sslSocketFactory null, so the configuration still
            // loads without it.
            SdkManager.getInstance().reportException(RuntimeConfig.class, e);
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }
}
