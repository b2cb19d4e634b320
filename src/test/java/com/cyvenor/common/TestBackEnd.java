package com.cyvenor.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvenor.ads.AdSpot;
import com.cyvenor.ads.offerwall.Factory;
import com.cyvenor.ads.offerwall.OfferReporter;
import com.cyvenor.ads.offerwall.SettingsLoader;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;

import stubs.AdBackEnd;

/**
 * Starts the stand-in back end for one test, points cyvenor.server at it, and clears the SDK's
 * process-wide state that an earlier test left, as a new process would have it.
 */
public class TestBackEnd extends ExternalResource {

    private AdBackEnd backEnd;

    @Override
    protected void before() throws Throwable {
        backEnd = AdBackEnd.start(0);
        System.setProperty(Config.SERVER_PROPERTY, backEnd.url());
        clear(AdSpot.class, "instance", null);
        clear(AdSpot.class, "offerwall", null);
        clear(AdvertisingIdHandler.class, "instance", null);
        clear(Factory.class, "initialized", false);
        clear(OfferReporter.class, "instance", null);
        clear(OfferReporter.class, "running", false);
        clear(SettingsLoader.class, "expireTime", 0L);
    }

    @Override
    protected void after() {
        backEnd.stop();
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public String url() {
        return backEnd.url();
    }

    /** The requests the stand-in got whose line starts with the prefix, e.g. "POST /ads/impression". */
    public List<String> requests(String prefix) {
        return backEnd.requests().stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Waits for the first such request, and gives its line. */
    public String awaitRequest(String prefix) {
        await(prefix, () -> !requests(prefix).isEmpty());
        return requests(prefix).get(0);
    }

    /** Runs the main looper's tasks until the condition holds, for 20 seconds at most. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
