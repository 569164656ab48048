/*
 * Network-level OkHttp interceptor that stamps each outgoing request with the header map from the
 * loaded SdkConfig when appendRequestHeaders is set. When bypass is set or no configuration is
 * loaded yet, the request passes on untouched.
 */
package com.mireto.sdk;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the loaded configuration's custom request headers to each request, unless bypassed.
 */
public class AccelerationInterceptor implements Interceptor {
    private final SdkManager manager;
    public boolean bypass = false;

    public AccelerationInterceptor(final SdkManager manager) {
        this.manager = manager;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        // Read once, so the whole request uses one configuration even if SdkManager replaces it
        // meanwhile.
        final RuntimeConfig runtimeConfig = manager.runtimeConfig;
        if (bypass || runtimeConfig == null) {
            return chain.proceed(chain.request());
        }

        final Request.Builder request = chain.request().newBuilder();
        if (runtimeConfig.sdkConfig.appendRequestHeaders) {
            for (Map.Entry<String, String> header : runtimeConfig.sdkConfig.customRequestHeaders.entrySet()) {
                // addHeader appends, so a header the app already set keeps its value and gains a
                // second one.
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        return chain.proceed(request.build());
    }
}
