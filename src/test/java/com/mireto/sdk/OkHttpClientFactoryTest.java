/*
 * Checks clients from OkHttpClientFactory. With the example configuration loaded, they carry the
 * SDK's SSL socket factory and an active AccelerationInterceptor whose headers reach a local
 * recording server. With no configuration, with certificate pinning, or with acceleration
 * disabled, the interceptor is still present but bypassed. Tests set SdkManager.runtimeConfig
 * directly, so its value carries over between tests in the same process.
 */
package com.mireto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OkHttpClientFactoryTest {
    private final TestSupport.RecordingServer server;

    public OkHttpClientFactoryTest() throws Exception {
        // JUnit builds a new instance per test method, so each test gets its own server.
        server = new TestSupport.RecordingServer();
    }

    @Test
    public void clientGoesThroughTheSdk() throws Exception {
        TestSupport.initialize(RuntimeEnvironment.getApplication(), "example");
        OkHttpClient client = OkHttpClientFactory.createOkHttpClient();

        assertSame(SdkManager.getInstance().runtimeConfig.getSslSocketFactory(), client.sslSocketFactory());
        // Only the first AccelerationInterceptor among the network interceptors is checked.
        assertFalse(accelerationInterceptors(client).get(0).bypass);
        get(client);
        // The header value comes from customRequestHeaders in the example configuration.
        assertEquals("example", server.lastHeaders.getFirst("X-Mireto-App"));
    }

    @Test
    public void clientsThatCannotBeAcceleratedAreBypassed() throws Exception {
        SdkManager.getInstance().runtimeConfig = null;
        OkHttpClient client = OkHttpClientFactory.createOkHttpClient();
        // Bypass is decided when the client is built, from the configuration in place at that
        // moment.
        assertTrue(accelerationInterceptors(client).get(0).bypass);
        get(client);
        // With bypass on, no configured header is sent.
        assertNull(server.lastHeaders.getFirst("X-Mireto-App"));

        SdkManager.getInstance().runtimeConfig = new RuntimeConfig(new SdkConfig(TestSupport.exampleConfig()));
        OkHttpClient.Builder pinned = new OkHttpClient.Builder().certificatePinner(
                new CertificatePinner.Builder()
                        .add("example.com", "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").build());
        // The pin value only has to parse: a builder with a certificate pinner gets a bypassed
        // interceptor even though a configuration is now loaded.
        assertTrue(accelerationInterceptors(OkHttpClientFactory.configureOkHttpClient(pinned)).get(0).bypass);

        SdkManager.getInstance().runtimeConfig = new RuntimeConfig(
                new SdkConfig(TestSupport.exampleConfig().put("enableAcceleration", false)));
        assertTrue(accelerationInterceptors(OkHttpClientFactory.createOkHttpClient()).get(0).bypass);
    }

    @Test
    public void configuringABuilderTwiceKeepsOneInterceptor() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClientFactory.configureOkHttpClient(builder);

        // Configuring the same builder again must not add a second AccelerationInterceptor.
        assertEquals(1, accelerationInterceptors(OkHttpClientFactory.configureOkHttpClient(builder)).size());
    }

    private void get(final OkHttpClient client) throws Exception {
        client.newCall(new Request.Builder().url(server.url("/")).build()).execute().close();
    }

    private static List<AccelerationInterceptor> accelerationInterceptors(final OkHttpClient client) {
        List<AccelerationInterceptor> found = new ArrayList<>();
        // Looks only at network interceptors, where the factory places AccelerationInterceptor;
        // application interceptors are ignored.
        for (Interceptor interceptor : client.networkInterceptors()) {
            if (interceptor instanceof AccelerationInterceptor) {
                found.add((AccelerationInterceptor) interceptor);
            }
        }
        return found;
    }
}
