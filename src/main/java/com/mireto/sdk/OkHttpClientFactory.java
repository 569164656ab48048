/*
 * Configures an OkHttp builder so its client passes through the SDK. It sets a connection pool,
 * reuses or adds one AccelerationInterceptor, and installs the JVM default ProxySelector. The
 * SDK's SSL socket factory and trust manager are installed only when the builder still holds the
 * default CertificatePinner and the runtime config supplies a factory; in every other case the
 * interceptor is flagged to bypass. The pinner is read through reflection, and a field name found
 * by scanning is cached in a static for later calls.
 */
package com.mireto.sdk;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class OkHttpClientFactory {

    private static String certificatePinnerFieldName;

    public static OkHttpClient createOkHttpClient() {
        return configureOkHttpClient(new OkHttpClient.Builder());
    }

    public static OkHttpClient configureOkHttpClient(final OkHttpClient.Builder builder) {

        // Replaces any pool already on the builder: at most 5 idle connections, each evicted after
        // 50 seconds idle.
        builder.connectionPool(new ConnectionPool(5, 50, TimeUnit.SECONDS));

        AccelerationInterceptor readyInterceptor = null;
        // Reusing an interceptor that is already present stops a builder configured twice from
        // getting a second one.
        for (Interceptor i : builder.networkInterceptors()) {
            if (i instanceof AccelerationInterceptor) {
                readyInterceptor = (AccelerationInterceptor) i;
                break;
            }
        }

        if (readyInterceptor == null) {
            readyInterceptor = new AccelerationInterceptor(SdkManager.getInstance());
            builder.addNetworkInterceptor(readyInterceptor);
        }

        ProxySelector defaultSelector = ProxySelector.getDefault();
        builder.proxySelector(defaultSelector);
        // The default selector is installed whatever its type; success is logged only when it is a
        // CFProxySelector.
        if (defaultSelector instanceof CFProxySelector) {
            SdkLogger.info("OkHttp3",
                    "`createOkHttp3Client` successfully instrumented OkHttpClient.");
        }

        Field certificatePinnerField = null;
        boolean enforceSSL = true;
        try {
            // Tries the cached name first, or the usual name. If no such field exists, it scans
            // every Builder field for one holding a CertificatePinner and caches that field's
            // name.
            String fieldName = (certificatePinnerFieldName != null)
                    ? certificatePinnerFieldName : "certificatePinner";
            try {
                certificatePinnerField = OkHttpClient.Builder.class.getDeclaredField(fieldName);
                certificatePinnerField.setAccessible(true);
            } catch (NoSuchFieldException nsfe) {
                for (Field f : OkHttpClient.Builder.class.getDeclaredFields()) {
                    boolean isFieldAccessible = f.isAccessible();
                    f.setAccessible(true);

                    Object obj = f.get(builder);
                    if (obj instanceof CertificatePinner) {
                        certificatePinnerFieldName = f.getName();
                        certificatePinnerField = f;
                        break;
                    }

                    if (!isFieldAccessible) {
                        f.setAccessible(false);
                    }
                }
            }

            // enforceSSL ends false if the field is missing or unreadable, or if it holds a
            // CertificatePinner other than DEFAULT. A builder with its own pinner therefore keeps
            // its TLS setup and bypasses acceleration.
            enforceSSL = (certificatePinnerField != null);

            if (enforceSSL) {
                Object value = certificatePinnerField.get(builder);
                if (value instanceof CertificatePinner) {
                    if (!value.equals(CertificatePinner.DEFAULT)) {
                        enforceSSL = false;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            enforceSSL = false;
        }

        // The client is always built. Without a runtime config, or with one that lacks an SSL
        // socket factory, only the interceptor's bypass flag changes.
        RuntimeConfig runtimeConfig = SdkManager.getInstance().runtimeConfig;
        if (runtimeConfig == null) {
            SdkLogger.error("OkHttp3",
                    "Please call CFMobile.initialize() before using the `createOkHttp3Client` API.");
            readyInterceptor.bypass = true;
        } else if (runtimeConfig.getSslSocketFactory() == null) {
            SdkLogger.warn("OkHttp3",
                    "Cloudflare cannot accelerate this OkHttpClient object this session. The cached configuration was missing/invalidated and settings are in process of updating.");
            readyInterceptor.bypass = true;
        } else {
            if (enforceSSL) {
                builder.sslSocketFactory(runtimeConfig.getSslSocketFactory(), runtimeConfig.trustManager);
            } else {
                readyInterceptor.bypass = true;
            }
        }

        return builder.build();
    }

}
