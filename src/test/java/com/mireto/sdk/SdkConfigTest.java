/*
 * Parses the example configuration file into SdkConfig and checks each field. It then reparses
 * variants to check that a blacklist array overrides the filter and how a refresh frequency of 0
 * is stored. A missing required key must turn into a listener failure rather than an exception.
 */
package com.mireto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {

    @Test
    public void parsesFullConfiguration() throws Exception {
        SdkConfig config = new SdkConfig(TestSupport.exampleConfig());

        assertTrue(config.configLoaded);
        assertEquals(3600, config.configRefreshFrequency);
        assertEquals(SdkConfig.FilterMode.WHITELIST, config.filterMode);
        // Host filters map each host to its path prefixes; a host with no prefixes maps to an
        // empty list.
        assertEquals(Arrays.asList("/v1/", "/v2/"), config.hostFilters.get("api.example.com"));
        assertEquals(Collections.emptyList(), config.hostFilters.get("images.example.com"));
        assertEquals(1, config.rules.size());
        assertEquals(Arrays.asList("video.example.com", "ads.example.com"), config.blacklistMobile);
        assertEquals(Collections.singletonList("tracker.example.com"), config.blacklistWifi);
        assertEquals(new HashSet<>(Arrays.asList("cdn.example.net", "fonts.example.org")),
                config.thirdPartyRequestSettings.thirdPartyHosts);
        assertEquals("edge.example.com", config.thirdPartyRequestSettings.edgeProxyHost);
        assertEquals(2, config.proxyList.length);

        // A blacklist array takes precedence over a whitelist object.
        JSONObject raw = TestSupport.exampleConfig()
                .put("blacklist", new JSONArray().put("b.example.com"))
                .put("configRefreshFrequency", 0);
        config = new SdkConfig(raw);
        assertEquals(SdkConfig.FilterMode.BLACKLIST, config.filterMode);
        assertEquals(Collections.singleton("b.example.com"), config.hostFilters.keySet());
        // A refresh frequency of 0 is stored as -1.
        assertEquals(-1, config.configRefreshFrequency);
    }

    @Test
    public void missingRequiredKeyFailsToTheListener() throws Exception {
        TestSupport.Listener listener = new TestSupport.Listener();
        // SdkConfig reports its failure through SdkManager's saved initListener, so the test
        // installs its own listener there first.
        SdkManager.getInstance().initListener = listener;
        JSONObject raw = TestSupport.exampleConfig();
        raw.remove("epochTime");

        // The constructor returns normally; configLoaded being false is the only sign of failure
        // besides the listener call.
        assertFalse(new SdkConfig(raw).configLoaded);
        assertEquals(InitializationFailure.Reason.INVALID_CONFIGURATION, listener.failure.reason);
    }
}
