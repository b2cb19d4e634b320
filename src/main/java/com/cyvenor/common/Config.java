package com.cyvenor.common;

import org.json.JSONObject;

/**
 * The ads configuration, loaded once from the back end whose base URL is the system property
 * cyvenor.server. When it cannot be loaded it holds nothing.
 */
public class Config {

    public static final String SERVER_PROPERTY = "cyvenor.server";

    private JSONObject values = new JSONObject();

    public Config(HttpClient httpClient, int version) {
        String url = System.getProperty(SERVER_PROPERTY) + "/ads/config?v=" + version;
        try {
            HttpClient.HttpResponse response = httpClient.request(url, "application/json");
            if (response.statusCode == 200 && response.json != null) {
                values = response.json;
            } else {
                DebugLog.error(Config.class.toString(), "Failed to load config: " + response.statusCode);
            }
        } catch (ApiException e) {
            DebugLog.error(Config.class.toString(), "Failed to load config: " + e.getMessage());
        }
    }

    public String getString(String key) {
        return values.optString(key, null);
    }

    public long getLong(String key) {
        return values.optLong(key, 0L);
    }
}
