/*
 * One parsed rule from the configuration JSON, keeping only its enabled flag.
 */
package com.mireto.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rule of the remote configuration. A rule without "enabled" is malformed.
 */
public class Rule implements Serializable {
    public final boolean enabled;

    public Rule(final JSONObject raw) throws JSONException {
        // getBoolean throws JSONException when the key is absent or not a boolean, so the
        // constructor never yields a half-built rule.
        enabled = raw.getBoolean("enabled");
    }
}
