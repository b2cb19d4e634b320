/*
 * Wraps a JSON impression record as a Notification. buildRequest assembles device info, the
 * advertising id, partial ad JSON, the impression id and times, and buildFromJSON restores a
 * stored record that carries impression_time. isEligible stays true until onNotified marks a
 * response. shouldSave also turns false after setNoRetry(true). toQueryString stamps req_time each
 * time it serialises, and getInstallUrl builds the target from the configured impression URL.
 */
package com.cyvenor.ads;

import android.net.Uri;

import com.cyvenor.common.DebugLog;
import com.cyvenor.common.Utils;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.Notification;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImpressionRequest implements Notification {

    /**
     * The same object is returned by toJson and changed by toQueryString, so a saved record keeps
     * the last req_time.
     */
    private JSONObject json;
    private final static String KEY_INFO = "info";
    private final static String KEY_SDK = "sdk";
    private final static String KEY_OS_NAME = "os_name";
    private final static String KEY_DEVICE_ID = "device_id";
    private final static String KEY_PKG_ID = "pkg_id";
    private final static String KEY_LOCALE = "locale";
    private final static String KEY_TIMEZONE = "timezone";
    private final static String KEY_USER = "user";
    private final static String KEY_ADID = "adid";
    private final static String KEY_ADS = "ads";
    private final static String KEY_IMPRESSION_ID = "impression_id";
    private final static String KEY_IMPRESSION_TIME = "impression_time";
    private final static String KEY_FILL_EMPTY = "fill_empty";
    private final static String KEY_REQ_TIME = "req_time";
    private final static String KEY_SPOT_CODE = "spot_code";

    private final static String KEY_IMPRESSION = "impression";

    private final static String PLACEHOLDER_APP_KEY = "{app_key}";

    ImpressionRequest(JSONObject json) {
        this.json = json;
    }

    @Override
    public long getCreationTime() {
        // Seconds since the epoch from impression_time; 0 when there is no JSON or the key is
        // missing or not a number.
        if (this.json != null) {
            try {
                return json.getLong(KEY_IMPRESSION_TIME);
            } catch (JSONException e) {
                DebugLog.debug(ImpressionRequest.class.toString(), "Failed to get impression time from json", e);
            }
            return 0L;
        }
        return 0L;
    }

    public static ImpressionRequest buildFromJSON(JSONObject json) {
        // A null JSON would throw here; records without impression_time return null and are
        // dropped.
        if (json.has(KEY_IMPRESSION_TIME)) {
            return new ImpressionRequest(json);
        }
        return null;
    }

    private void setRequestTime(long time) {
        try {
            json.put(KEY_REQ_TIME, time);
        } catch (JSONException e) {
            DebugLog.debug(ImpressionRequest.class.toString(), "Failed to set request time", e);
        }
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toQueryString() {
        // Milliseconds are divided down to whole seconds, e.g. 123456789 ms becomes 123456.
        setRequestTime(System.currentTimeMillis() / 1000);
        return json.toString();
    }

    @Override
    public boolean isEligible(List<Notification> reasons) {
        return !responded;
    }

    @Override
    public void onNotified(JSONObject json) {
        this.responded = true;
    }

    private boolean responded;
    private boolean suppressed = false;

    @Override
    public void setNoRetry(boolean suppressed) {
        this.suppressed = suppressed;
    }

    @Override
    public String getTag() {
        return ImpressionRequest.class.toString();
    }

    @Override
    public boolean shouldSave() {
        return !this.responded && !this.suppressed;
    }

    @Override
    public String getInstallUrl() {
        // Returns null when no impression URL is configured. Otherwise "{app_key}" is replaced by
        // the application id, and a record with fill_empty gets the query parameter fill_empty=1.
        String url = AdSpot.getManager().getConfig().getString(KEY_IMPRESSION);
        if (url != null && url.length() > 0) {
            url = url.replace(PLACEHOLDER_APP_KEY, Cyvenor.getApplicationId());
            if (json != null && json.has(KEY_FILL_EMPTY)) {
                Uri uri = Uri.parse(url);
                url = uri.buildUpon()
                        .appendQueryParameter(KEY_FILL_EMPTY, String.valueOf(1))
                        .build().toString();
            }
            return url;
        }
        return null;
    }

    @Override
    public long getValidity() {
        return AdSpot.getManager().getConfig().getLong("ads.notif.validity");
    }

    protected String getImpressionId() {
        if (json != null) {
            try {
                return json.getString(KEY_IMPRESSION_ID);
            } catch (JSONException e) {
                DebugLog.debug(ImpressionRequest.class.toString(), "Cannot get impression id", e);
            }
        }
        return null;
    }

    /**
     * Returns null if any put fails. The device id is left out when null or empty, and ads must
     * not be null. impression_time is recorded in seconds at build time.
     */
    protected static ImpressionRequest buildRequest(String deviceId, String packageId, String adid, List<AdItem> ads, String impressionId, String spotCode) {
        JSONObject json = new JSONObject();
        try {
            // info
            JSONObject obj = new JSONObject();
            obj.put(KEY_SDK, Utils.getSdkVersion());
            obj.put(KEY_OS_NAME, "Android");
            if (deviceId != null && deviceId.length() > 0) {
                obj.put(KEY_DEVICE_ID, deviceId);
            }
            obj.put(KEY_PKG_ID, packageId);

            obj.put(KEY_LOCALE, Locale.getDefault().toString());
            obj.put(KEY_TIMEZONE, TimeZone.getDefault().getID());
            json.put(KEY_INFO, obj);

            JSONObject user = new JSONObject();
            user.put(KEY_ADID, adid);
            json.put(KEY_USER, user);
            JSONArray adIds = new JSONArray();
            for (AdItem ad : ads) {
                adIds.put(ad.toPartialJson());
            }
            json.put(KEY_ADS, adIds);
            json.put(KEY_IMPRESSION_ID, impressionId);
            // Time
            json.put(KEY_IMPRESSION_TIME, (System.currentTimeMillis() / 1000));
            // Spot code
            json.put(KEY_SPOT_CODE, spotCode);
            // The loop stops at the first filler ad, so fill_empty is written at most once, as 1,
            // and is absent when no ad is a filler.
            for (AdItem ad : ads) {
                if (ad.isFillEmpty()) {
                    json.put(KEY_FILL_EMPTY, 1);
                    break;
                }
            }
            return new ImpressionRequest(json);
        } catch (JSONException e) {
            DebugLog.warn(ImpressionRequest.class.toString(), "Failed to build json for impression");
        }
        return null;
    }
}
