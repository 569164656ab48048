/*
 * Parses one JSON configuration object into fields in a single pass inside the constructor.
 * enableSDK, enableAcceleration and epochTime are read with throwing getters. Most other keys use
 * opt getters whose fallback is the field's current value, so a missing key keeps the
 * initializer's default. Arrays, objects and comma-separated strings become rules, headers, host
 * filters and blacklists, and a non-empty object also becomes ThirdPartyRequestSettings. Any
 * JSONException ends the pass and is reported through SdkManager as an invalid configuration.
 */
package com.mireto.sdk;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig implements Serializable {
    public static final String TAG = "g";

    /**
     * The modes are int constants rather than an enum. values() returns a clone, so callers cannot
     * alter VALUES.
     */
    public static final class FilterMode {
        public static final int
                DISABLED = 1,
                WHITELIST = 2,
                BLACKLIST = 3;

        private static final int[] VALUES = new int[]{DISABLED, WHITELIST, BLACKLIST};

        public static int[] values() {
            return VALUES.clone();
        }

        protected FilterMode() {
        }
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to its SdkConfig. Hosts and
     * the domain are lowercased when parsed.
     */
    public final class ThirdPartyRequestSettings implements Serializable {
        public final String edgeProxyDomain;
        public final String edgeProxyHost;
        public final Set<String> thirdPartyHosts = new HashSet<>();

        private ThirdPartyRequestSettings(final JSONObject raw) throws JSONException {
            // getJSONArray throws when thirdPartyHosts is absent or not an array, and getString
            // throws when edgeProxyDomain is absent. Either JSONException leaves this constructor
            // and fails the enclosing config parse.
            final JSONArray array = raw.getJSONArray("thirdPartyHosts");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    thirdPartyHosts.add(array.getString(i).toLowerCase());
                }
            }

            edgeProxyDomain = raw.getString("edgeProxyDomain").toLowerCase();
            try {
                edgeProxyHost = new URI("https://" + edgeProxyDomain).getHost();
            } catch (URISyntaxException e) {
                SdkManager.getInstance().reportException(SdkConfig.class, e);
                throw new JSONException("Bad host");
            }
        }
    }

    /**
     * -1 means no refresh frequency; the constructor keeps only positive values.
     */
    int configRefreshFrequency = -1;
    public boolean configLoaded = false;
    public boolean sdkEnabled = false;
    public boolean accelerationEnabled = false;
    public boolean keepAliveEnabled = true;
    public boolean dnsCachingEnabled = true;
    public boolean clientProxyMetricsEnabled = true;
    public boolean np2StreamFastConnectEnabled = true;
    boolean hibernationEnabled = false;
    long hibernationDuration = 86400000L;
    public int metricSendFrequency = 10000;
    public int metricBatchSize = 100;
    int healthCheckFrequency = 3000;
    int apiResponseCacheTtl = -1;

    /**
     * epochTime is required, so this -1 survives only when parsing fails before it is read.
     */
    long epochTime = -1L;
    public int tlsMaxSpareConnections = -1;
    /**
     * Stays an empty array unless the config has a non-empty proxyList.
     */
    String[] proxyList = new String[0];
    /**
     * Stays DISABLED unless some whitelist or blacklist, in array or object form, is non-empty.
     */
    public int filterMode = FilterMode.DISABLED;
    public Map<String, List<String>> hostFilters = new HashMap<>();
    List<String> blacklistMobile = new ArrayList<>();
    List<String> blacklistWifi = new ArrayList<>();
    public List<Rule> rules = new ArrayList<>();
    public Map<String, String> customRequestHeaders = new HashMap<>();
    boolean extraFlag = false;
    public boolean appendRequestHeaders = true;
    public int acceleratedConfigGeneration = -1;
    public boolean tlsWarmUpEnabled = false;
    public String clientIP = "";
    public String secureHttpHosts = "";
    String[] tlsProxyList = new String[0];
    public String[] tlsHosts = new String[0];
    public int tlsConfigGeneration = 1;

    public long kpiMetricsMaxPerHour = 0;
    boolean exceptionReportingEnabled = true;
    boolean initFailureReportingEnabled = true;
    boolean metricsOnlyMode = true;

    private boolean jsMetricsEnabled = true;
    private boolean androidWebViewProxyEnabled = true;

    public boolean cpxAddNpInfoHeader;
    /**
     * Null when the config has no thirdPartyRequestSettings object.
     */
    public ThirdPartyRequestSettings thirdPartyRequestSettings;
    public String cpxPaperTrailLoggingEndpoint;
    /**
     * Each -1 below marks "unset". It is replaced only when the key is present and convertible to
     * an int.
     */
    public int cpxMaxRequestHeaderSize = -1;
    public String cpxRemoteCipherSuites = "";
    public int cpxDnsLookupTimeout = -1;
    public int cpxRequestTimeout = -1;
    public int cpxConnectTimeout = -1;
    public int cpxHttpRecvTimeout = -1;
    public int cpxHttpSendTimeout = -1;
    public int cpxKeepAliveTimeout = -1;
    public int cpxTunnelTimeout = -1;
    public int np2ChannelKeepAliveTimeout = -1;
    public int np2ChannelRetryKeepAlive = -1;
    public int np2StreamConnectTimeout = -1;
    public int np2StreamKeepAliveTimeout = -1;
    public int np2StreamRetryFastConnect = -1;

    public SdkConfig(final JSONObject config) {

        try {
            sdkEnabled = config.getBoolean("enableSDK");
            accelerationEnabled = config.getBoolean("enableAcceleration");
            epochTime = config.getLong("epochTime");
            // optInt returns 0 for a missing key, so an absent, zero or negative value becomes -1.
            // For example, 300 stays 300 and -5 becomes -1.
            configRefreshFrequency =
                    config.optInt("configRefreshFrequency") > 0
                            ? config.getInt("configRefreshFrequency")
                            : -1;
            keepAliveEnabled = config.optBoolean("enableKeepAlive", keepAliveEnabled);
            dnsCachingEnabled = config.optBoolean("enableDNSCaching", dnsCachingEnabled);
            clientProxyMetricsEnabled =
                    config.optBoolean("enableClientProxyMetrics", clientProxyMetricsEnabled);
            np2StreamFastConnectEnabled =
                    config.optBoolean("enableNP2StreamFastConnect", np2StreamFastConnectEnabled);
            androidWebViewProxyEnabled =
                    config.optBoolean("enableAndroidWebViewProxy", androidWebViewProxyEnabled);
            jsMetricsEnabled = config.optBoolean("enableJSMetrics", jsMetricsEnabled);
            clientIP = config.optString("clientIP", clientIP);
            metricSendFrequency = config.optInt("metricSendFrequency", metricSendFrequency);
            metricsOnlyMode = config.optBoolean("metricsOnlyMode", metricsOnlyMode);
            metricBatchSize = config.optInt("metricBatchSize", metricBatchSize);
            healthCheckFrequency = config.optInt("healthCheckFrequency", healthCheckFrequency);
            hibernationEnabled = config.optBoolean("enableHibernation", hibernationEnabled);
            hibernationDuration = config.optLong("hibernationDuration", hibernationDuration);
            tlsWarmUpEnabled = config.optBoolean("enableTLSWarmUp", tlsWarmUpEnabled);
            tlsMaxSpareConnections =
                    config.optInt("tlsMaxSpareConnections", tlsMaxSpareConnections);

            // A present but malformed object throws inside ThirdPartyRequestSettings and aborts
            // every key parsed after this point.
            final JSONObject thirdPartyRequestSettings = config.optJSONObject("thirdPartyRequestSettings");
            if (thirdPartyRequestSettings == null) {
                this.thirdPartyRequestSettings = null;
            } else {
                this.thirdPartyRequestSettings = new ThirdPartyRequestSettings(thirdPartyRequestSettings);
            }

            // Uses optString without a fallback, so a missing key gives optString's own default
            // rather than null.
            cpxPaperTrailLoggingEndpoint = config.optString("cpxPaperTrailLoggingEndpoint");
            cpxMaxRequestHeaderSize =
                    config.optInt("cpxMaxRequestHeaderSize", cpxMaxRequestHeaderSize);
            cpxRemoteCipherSuites =
                    config.optString("cpxRemoteCipherSuites", cpxRemoteCipherSuites);
            cpxAddNpInfoHeader = config.optBoolean("cpxAddNPInfoHeader", false);
            cpxDnsLookupTimeout = config.optInt("cpxDNSLookupTimeout", cpxDnsLookupTimeout);
            cpxRequestTimeout = config.optInt("cpxRequestTimeout", cpxRequestTimeout);
            cpxConnectTimeout = config.optInt("cpxConnectTimeout", cpxConnectTimeout);
            cpxHttpRecvTimeout = config.optInt("cpxHttpRecvTimeout", cpxHttpRecvTimeout);
            cpxHttpSendTimeout = config.optInt("cpxHttpSendTimeout", cpxHttpSendTimeout);
            cpxKeepAliveTimeout = config.optInt("cpxKeepAliveTimeout", cpxKeepAliveTimeout);
            cpxTunnelTimeout = config.optInt("cpxTunnelTimeout", cpxTunnelTimeout);
            np2ChannelKeepAliveTimeout =
                    config.optInt("np2ChannelKeepAliveTimeout", np2ChannelKeepAliveTimeout);
            np2ChannelRetryKeepAlive =
                    config.optInt("np2ChannelRetryKeepAlive", np2ChannelRetryKeepAlive);
            np2StreamConnectTimeout =
                    config.optInt("np2StreamConnectTimeout", np2StreamConnectTimeout);
            np2StreamKeepAliveTimeout =
                    config.optInt("np2StreamKeepAliveTimeout", np2StreamKeepAliveTimeout);
            np2StreamRetryFastConnect =
                    config.optInt("np2StreamRetryFastConnect", np2StreamRetryFastConnect);

            // Each rule is parsed on its own. A JSONException drops only that entry, rules whose
            // enabled flag is false are also dropped, and the kept rules stay in array order.
            final JSONArray confRules = config.optJSONArray("rules");
            if (confRules != null && confRules.length() > 0) {
                for (int i = 0; i < confRules.length(); i++) {
                    try {
                        final Rule rule = new Rule(confRules.getJSONObject(i));
                        if (rule.enabled) {
                            rules.add(rule);
                        }
                    } catch (JSONException e) {
                        // It apparently has a bad rule and should be ignored
                    }
                }
            }

            customRequestHeaders.clear();
            final JSONObject crJson = config.optJSONObject("customRequestHeaders");
            // An absent or empty object leaves customRequestHeaders empty; otherwise every key is
            // copied with its string value.
            if (crJson != null && crJson.length() > 0) {
                for (int i = 0; i < crJson.names().length(); i++) {
                    final String key = crJson.names().getString(i);
                    final String value = crJson.getString(key);
                    customRequestHeaders.put(key, value);
                }
            }

            // The array replaces the empty default only when it is non-empty. tlsProxyList and
            // tlsHosts below follow the same pattern.
            final JSONArray proxyList = config.optJSONArray("proxyList");
            if (proxyList != null && proxyList.length() > 0) {
                this.proxyList = new String[proxyList.length()];
                for (int i = 0; i < proxyList.length(); i++) {
                    this.proxyList[i] = proxyList.getString(i);
                }
            }

            appendRequestHeaders =
                    config.optBoolean("appendRequestHeaders", appendRequestHeaders);

            exceptionReportingEnabled =
                    config.optBoolean("enableExceptionReporting", exceptionReportingEnabled);
            initFailureReportingEnabled =
                    config.optBoolean("enableInitFailureReporting", initFailureReportingEnabled);

            final JSONArray tlsProxyList = config.optJSONArray("tlsProxyList");
            if (tlsProxyList != null && tlsProxyList.length() > 0) {
                this.tlsProxyList = new String[tlsProxyList.length()];
                for (int i = 0; i < tlsProxyList.length(); i++) {
                    this.tlsProxyList[i] = tlsProxyList.getString(i);
                }
            }

            final JSONArray tlsHosts = config.optJSONArray("tlsHosts");
            if (tlsHosts != null && tlsHosts.length() > 0) {
                this.tlsHosts = new String[tlsHosts.length()];
                for (int i = 0; i < tlsHosts.length(); i++) {
                    this.tlsHosts[i] = tlsHosts.getString(i);
                }
            }

            tlsConfigGeneration = config.optInt("tlsConfigGeneration", tlsConfigGeneration);
            acceleratedConfigGeneration =
                    config.optInt("acceleratedConfigGeneration", acceleratedConfigGeneration);
            apiResponseCacheTtl = config.optInt("apiResponseCacheTTL", apiResponseCacheTtl);

            JSONArray filterList = null;
            JSONObject parsedFilters = null;

            // Filters in order of precedence:
            // 1. `whitelist[]`
            // 2. `blacklist[]`
            // 3. `whitelist{}`
            // 4. `blacklist{}`
            if (config.optJSONArray("whitelist") != null
                    && config.getJSONArray("whitelist").length() > 0) {
                // 1
                filterMode = FilterMode.WHITELIST;
                // Empty forms are skipped. For example, an empty whitelist array next to a
                // non-empty blacklist array yields BLACKLIST.
                filterList = config.getJSONArray("whitelist");
            } else if (config.optJSONArray("blacklist") != null
                    && config.getJSONArray("blacklist").length() > 0) {
                // 2
                filterMode = FilterMode.BLACKLIST;
                filterList = config.getJSONArray("blacklist");
            } else if (config.optJSONObject("whitelist") != null
                    && config.getJSONObject("whitelist").length() > 0) {
                // 3
                filterMode = FilterMode.WHITELIST;
                parsedFilters = config.getJSONObject("whitelist");
            } else if (config.optJSONObject("blacklist") != null
                    && config.getJSONObject("blacklist").length() > 0) {
                // 4
                filterMode = FilterMode.BLACKLIST;
                parsedFilters = config.getJSONObject("blacklist");
            }

            // The array form maps each host to an empty path list. The object form maps each key
            // to its listed paths, and a key whose value isn't an array gets an empty list. For
            // example, whitelist {"a.com": ["/x"]} gives hostFilters {a.com=[/x]} with mode
            // WHITELIST.
            if (filterList != null) {
                for (int i = 0; i < filterList.length(); i++) {
                    hostFilters.put(filterList.getString(i), new ArrayList<String>());
                }
            } else {
                if (parsedFilters != null) {
                    for (int i = 0; i < parsedFilters.names().length(); i++) {
                        final String key = parsedFilters.names().getString(i);
                        final List<String> paths = new ArrayList<>();
                        final JSONArray jsonPaths = parsedFilters.optJSONArray(key);
                        if (jsonPaths != null) {
                            for (int j = 0; j < jsonPaths.length(); j++) {
                                paths.add(jsonPaths.getString(j));
                            }
                        }

                        hostFilters.put(key, paths);
                    }
                }
            }

            // Splits on commas, trims each piece and drops blanks. For example, " a, ,b," gives
            // [a, b], and a missing key leaves the list empty. blacklistWifi below is built the
            // same way.
            String csvValues = config.optString("blacklistMobile", "");
            for (String value : csvValues.split(",")) {
                String cleanValue = value.trim();
                if (!cleanValue.isEmpty()) {
                    blacklistMobile.add(cleanValue);
                }
            }

            // Kept as the raw comma-separated string, without splitting; an empty value leaves the
            // default.
            csvValues = config.optString("secureHTTPHosts", "");
            if (csvValues.length() > 0) {
                secureHttpHosts = csvValues;
            }

            csvValues = config.optString("blacklistWifi", "");
            for (String value : csvValues.split(",")) {
                String cleanValue = value.trim();
                if (!cleanValue.isEmpty()) {
                    blacklistWifi.add(cleanValue);
                }
            }

            kpiMetricsMaxPerHour = config.optLong("kpiMetricsMaxPerHour", 0);

            // Set last, so it is true only when every step above finished without a JSONException.
            configLoaded = true;

        } catch (JSONException e) {
            // Fields assigned before the failing key keep their parsed values, and later ones keep
            // their defaults. Rules, headers, filters and lists may be partly filled, and
            // configLoaded stays false.
            SdkManager.getInstance().reportException(getClass(), e);
            SdkManager.getInstance().reportInitFailure("Invalid configuration: " + e.getMessage(),
                    InitializationFailure.Reason.INVALID_CONFIGURATION);
        }
    }
}
