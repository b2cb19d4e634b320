package com.cyvenor.common;

import android.content.Context;

import com.cyvenor.ads.AdSpot;

/**
 * The host app's entry point: call initialize() once before using any AdSpot.
 */
public final class Cyvenor {

    private static String applicationId = null;

    /**
     * Stores the application id and starts the ad spots, which load the ads configuration from
     * the back end named by the system property cyvenor.server.
     */
    public static void initialize(Context context, String applicationId) {
        Cyvenor.applicationId = applicationId;
        AdSpot.initialize(context);
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
