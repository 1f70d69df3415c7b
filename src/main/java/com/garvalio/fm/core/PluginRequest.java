/*
 * Wraps a call's params as a JSONObject and reads fields with defaults, so a missing or mistyped
 * field falls back instead of failing.
 */
package com.garvalio.fm.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters of one call from the page, given as a JSON object.
 */
public final class PluginRequest {

    private final JSONObject params;

    PluginRequest(String json) throws JSONException {
        // Null or empty text is read as an empty object. Any other text that isn't a JSON object
        // throws, and FmActivity answers that as an error.
        params = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
    }

    public String getString(String name, String defaultValue) {
        return params.optString(name, defaultValue);
    }

    public int getInt(String name, int defaultValue) {
        return params.optInt(name, defaultValue);
    }
}
