package com.cyvenor.common;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Google Play services' advertising id, read by reflection on a thread of its own, as Play services
 * allows it off the main thread only. Where Play services is absent the id is null.
 */
public final class AdvertisingIdHandler {

    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private static AdvertisingIdHandler instance = null;

    private final CountDownLatch loaded = new CountDownLatch(1);
    private volatile String advertisingId = null;
    private volatile boolean limitAdTracking = false;

    private AdvertisingIdHandler(final Context context) {
        new Thread() {
            @Override
            public void run() {
                load(context);
                loaded.countDown();
            }
        }.start();
    }

    public static synchronized AdvertisingIdHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertisingIdHandler(context.getApplicationContext());
        }
        return instance;
    }

    private void load(Context context) {
        try {
            Object info = Class.forName(CLIENT_CLASS).getMethod("getAdvertisingIdInfo", Context.class)
                    .invoke(null, context);
            advertisingId = (String) info.getClass().getMethod("getId").invoke(info);
            limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
        } catch (Exception e) {
            DebugLog.debug(AdvertisingIdHandler.class.toString(), "Google Advertising Id is not available", e);
        }
    }

    /**
     * Off the main thread this waits for the id to be read; on it, it gives what is read so far.
     */
    private void awaitLoad() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                loaded.await();
            } catch (InterruptedException e) {
                DebugLog.debug(AdvertisingIdHandler.class.toString(), "Interrupted while reading the advertising id", e);
            }
        }
    }

    public String getAdvertisingId() {
        awaitLoad();
        return advertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        awaitLoad();
        return limitAdTracking;
    }
}
