package com.cyvenor.common;

import java.util.List;

import org.json.JSONObject;

/**
 * An entry of the NotificationQueue: stored as JSON, posted to its URL, and kept until it is sent
 * or no longer wanted.
 */
public interface Notification {

    /** The entry as it is stored; the class's buildFromJSON(JSONObject) reads it back. */
    JSONObject toJson();

    /** The body that is posted. */
    String toQueryString();

    /** Whether it is to be sent now, seeing the whole stored list. */
    boolean isEligible(List<Notification> notifications);

    /** Called with the back end's answer once a post succeeded. */
    void onNotified(JSONObject json);

    /** Called after a failed post; true when the back end asks for no retry. */
    void setNoRetry(boolean noRetry);

    String getTag();

    /** Whether it stays stored after a pass. */
    boolean shouldSave();

    /** In seconds. */
    long getCreationTime();

    /** In seconds; 0 or less never expires. */
    long getValidity();

    /** The URL it is posted to. */
    String getInstallUrl();
}
