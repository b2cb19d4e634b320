/*
 * Keeps a single offset between server and device clocks so that device times can be converted to
 * server time.
 */
package com.cyvenor.common;

public final class ServerClock {

    private static long offsetMillis = 0L;

    public static void setServerTime(long serverTimeMillis) {
        offsetMillis = serverTimeMillis - System.currentTimeMillis();
    }

    public static long serverTimeMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }

    public static long serverTimeSeconds() {
        return (System.currentTimeMillis() + offsetMillis) / 1000;
    }

    public static long toServerMillis(long clientTimeMillis) {
        return clientTimeMillis + offsetMillis;
    }

    public static long toServerSeconds(long clientTimeSeconds) {
        // The offset is truncated to whole seconds before it is added; for example, an offset of
        // 1500 ms adds 1 second.
        return clientTimeSeconds + offsetMillis / 1000;
    }

}
