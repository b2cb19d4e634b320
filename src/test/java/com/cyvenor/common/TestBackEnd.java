package com.cyvenor.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyvenor.ads.AdSpot;
import com.cyvenor.ads.offerwall.Factory;
import com.cyvenor.ads.offerwall.OfferReporter;
import com.cyvenor.ads.offerwall.SettingsLoader;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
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
        clear(OfferReporter.class, "running", false);
        clear(SettingsLoader.class, "expireTime", 0L);
    }

    @Override
    protected void after() {
        backEnd.stop();
    }

    /** Stops the stand-in, as a back end that cannot be reached. */
    public void stop() {
        backEnd.stop();
    }

    /** Starts it again on the same port. */
    public void restart() throws Exception {
        backEnd = AdBackEnd.start(Integer.parseInt(url().substring(url().lastIndexOf(':') + 1)));
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public String url() {
        return backEnd.url();
    }

    /**
     * The requests the stand-in got whose line starts with the prefix, e.g. "POST /ads/impression",
     * and holds the text. Notifications that an earlier test left stored are sent to the back end
     * of the test running then, so a test tells its own by such a text.
     */
    public List<String> requests(String prefix, String text) {
        return backEnd.requests().stream().filter(line -> line.startsWith(prefix) && line.contains(text))
                .collect(Collectors.toList());
    }

    public List<String> requests(String prefix) {
        return requests(prefix, "");
    }

    /** Waits for the first such request, and gives its line. */
    public String awaitRequest(String prefix, String text) {
        await(prefix + " with " + text, () -> !requests(prefix, text).isEmpty());
        return requests(prefix, text).get(0);
    }

    public String awaitRequest(String prefix) {
        return awaitRequest(prefix, "");
    }

    public static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Waits, without running the main looper, for a thread in the state whose stack holds a frame of
     * the method (as "Class.method", the class without its package), for 20 seconds at most.
     */
    public static Thread awaitThreadIn(String method, Thread.State state) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (thread.getKey().getState() == state
                            && (frame.getClassName() + "." + frame.getMethodName()).endsWith("." + method)) {
                        return thread.getKey();
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No thread " + state + " in " + method);
    }

    /** Runs the main looper's tasks until the condition holds, for 20 seconds at most. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
