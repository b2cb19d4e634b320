/*
 * Robolectric tests of the ad spots against the TestBackEnd rule. Each test starts from a fresh
 * Activity with Cyvenor initialized as app-1. Spots shown as windows are found among the views
 * Robolectric's window manager holds. A spot's page is the HTML last passed to loadDataWithBaseURL
 * on the first WebView inside it. Work happens on spot worker threads and the main looper, so the
 * tests poll with await and TestBackEnd's thread helpers rather than asserting at once.
 */
package com.cyvenor.ads;

import static com.cyvenor.common.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.TestBackEnd;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * xhdpi fixes the density at 2.0, so the pixel sizes asserted below are stable. PictureWebView is
 * installed as a shadow, and its drawPages() draws the loaded pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = PictureWebView.class)
public class AdSpotTest {

    @Rule
    public TestBackEnd backEnd = new TestBackEnd();

    private Activity activity;
    /**
     * Filled by listener()'s callbacks in call order; tests poll it with contains.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before any AdSpot, as Cyvenor requires; app-1 then appears in request paths such as
        // /ads/list/app-1/spot-banner.
        Cyvenor.initialize(activity, "app-1");
    }

    /** The ad spot views in the activity's window. */
    static List<AdSpotView> shownViews(Activity activity) {
        // Only views added through the window manager are listed, so a spot set as content view,
        // as in builtBannerLoadsItsAdIntoItself, is not counted.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<AdSpotView> views = new ArrayList<AdSpotView>();
        for (View view : windowManager.getViews()) {
            if (view instanceof AdSpotView) {
                views.add((AdSpotView) view);
            }
        }
        return views;
    }

    /**
     * Searches depth-first over the children in index order; returns the first WebView found, or
     * null when the tree has none.
     */
    static WebView webViewIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String pageIn(View view) {
        WebView webView = webViewIn(view);
        // The HTML of the last loadDataWithBaseURL call, or null when no WebView is found.
        return webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Waits for the one ad view in the window and its page. Robolectric's window manager leaves
     * windows hidden, so the window is then made visible, as the system does.
     */
    static AdSpotView awaitShown(Activity activity) {
        // Requires exactly one ad view in the window and a page in it, so a second or leftover
        // view keeps the wait going.
        await("the ad view in the window", () -> shownViews(activity).size() == 1 && pageIn(shownViews(activity).get(0)) != null);
        AdSpotView view = shownViews(activity).get(0);
        view.getViewRootImpl().dispatchAppVisibility(true);
        // Idles the main looper so the posted visibility work runs before the layout is requested;
        // isWindowVisible is then awaited.
        shadowOf(Looper.getMainLooper()).idle();
        view.requestLayout();
        await("the window visible", () -> view.isWindowVisible());
        return view;
    }

    @Test
    public void bannerShowsItsAdInTheWindowAndDismissRemovesIt() {
        AdSpot.Banner banner = new AdSpot.Banner(activity, "spot-banner").setPosition(Gravity.TOP).show(activity);
        // The banner's worker builds its view, and waits there for the main looper.
        Thread worker = TestBackEnd.awaitThreadIn("AdSpot$BannerBase$1.execute", Thread.State.WAITING);

        // awaitRequest returns the request as recorded, and each listed parameter must appear in
        // it.
        String request = backEnd.awaitRequest("GET /ads/list/app-1/spot-banner");
        for (String param : new String[] {"device_id=", "device_id_type=google_aid", "os_name=Android",
                "pkg_id=com.cyvenor.ads", "ads_count=1", "sdk=3.0.2", "limit_ad_tracking=false"}) {
            assertTrue(request, request.contains(param));
        }
        AdSpotView view = awaitShown(activity);
        String page = pageIn(view);
        assertTrue(page, page.contains("tapAppProcess('ad-301')"));
        assertTrue(page, page.contains("src='" + backEnd.url() + "/ads/image/ad-301'"));
        // No brace left means every placeholder was filled; the icon test below shows an unfilled
        // one surviving in a hidden slot.
        assertFalse(page, page.contains("{"));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // Sizes are in pixels at density 2.0; gravity follows setPosition(Gravity.TOP).
        assertEquals(640, params.width);
        assertEquals(100, params.height);
        assertEquals(Gravity.TOP, params.gravity);

        banner.dismiss();
        await("the banner removed", () -> shownViews(activity).isEmpty());
        // The worker thread captured earlier must end after dismiss(), so a dismissed banner
        // leaves no live thread.
        await("the banner's worker ended", () -> !worker.isAlive());
    }

    @Test
    public void pageLinkThatNoAppOpensLeavesTheHostRunning() {
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, as on a device without the app.
        shadowOf(activity.getApplication()).checkActivities(true);
        new AdSpot.Banner(activity, "spot-banner").show(activity);
        WebView page = webViewIn(awaitShown(activity));

        // True means the client handled the URL itself; reaching the assertion shows the
        // unresolvable link threw nothing out of the client.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "no-such-app://ad"));
    }

    /**
     * The ad's page reaches the main looper while the test does not run it, and dismiss() waits
     * there behind it: dismiss() must not hold the view's lock, which the page's replacement takes.
     */
    @Test
    public void bannerDismissedWhileItsPageWaitsForTheUiThreadLeavesTheWindow() throws Exception {
        AdSpot.Banner banner;
        // The ad request reads the package name under AdSpot's lock: held, the answer comes only
        // once the banner is in the window.
        synchronized (AdSpot.class) {
            banner = new AdSpot.Banner(activity, "spot-banner").show(activity);
            await("the banner in the window", () -> shownViews(activity).size() == 1);
        }
        AdSpotView view = shownViews(activity).get(0);
        // Waits up to 20 s for the view to report ready, sleeping in 10 ms steps without running
        // the main looper; dismiss() follows even on timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!view.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        banner.dismiss();

        // dismiss() waiting for the UI thread
        Thread thread = TestBackEnd.awaitThreadIn("AdSpotView.dismissWithCause", Thread.State.WAITING);
        // With lockedMonitors true, the result lists the objects whose monitors the thread holds;
        // they are compared by identity hash, the only identity MonitorInfo gives.
        ThreadInfo dismissing = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {thread.getId()}, true, false)[0];
        for (MonitorInfo monitor : dismissing.getLockedMonitors()) {
            assertNotEquals("the view's lock held by dismiss()", System.identityHashCode(view), monitor.getIdentityHashCode());
        }
        await("the banner removed", () -> shownViews(activity).isEmpty());
        // The page loaded before dismiss() is still the ad's, so removing the window did not
        // replace it.
        assertTrue(pageIn(view).contains("tapAppProcess('ad-301')"));
    }

    @Test
    public void bannerSizesFollowTheirType() {
        // With no setPosition, the big banner's window comes out at BOTTOM gravity, 640 by 200 px.
        AdSpot.BigBanner bigBanner = new AdSpot.BigBanner(activity, "spot-big").show(activity);
        WindowManager.LayoutParams big = (WindowManager.LayoutParams) awaitShown(activity).getLayoutParams();
        assertEquals(640, big.width);
        assertEquals(200, big.height);
        assertEquals(Gravity.BOTTOM, big.gravity);
        bigBanner.dismiss();
        await("the big banner removed", () -> shownViews(activity).isEmpty());

        // setFitScreenWidth(true) turns the width into MATCH_PARENT; the height stays 500 px.
        new AdSpot.RectangleBanner(activity, "spot-rect").setFitScreenWidth(true).show(activity);
        WindowManager.LayoutParams rect = (WindowManager.LayoutParams) awaitShown(activity).getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rect.width);
        assertEquals(500, rect.height);
    }

    @Test
    public void builtBannerLoadsItsAdIntoItself() {
        // build() returns the view without adding a window; once set as content it loads its ad as
        // its single child, and shownViews stays empty.
        AdBanner banner = new AdSpot.BigBanner(activity, "spot-big").build();
        activity.setContentView(banner);

        await("the banner's page", () -> banner.getChildCount() == 1 && pageIn(banner) != null);
        assertTrue(pageIn(banner).contains("tapAppProcess('ad-401')"));
        assertTrue(shownViews(activity).isEmpty());
    }

    @Test
    public void iconsFillTheirSlotsAndHideTheUnusedOnes() {
        // The test expects ad-102 missing from the page once this package is installed, while ads
        // 101, 103 and 104 fill slots.
        TestBackEnd.install(activity, "com.example.golf");

        new AdSpot.Icon(activity, "spot-icon").setCount(4).setPosition(Gravity.BOTTOM | Gravity.LEFT)
                .setOrientation(1).show(activity);

        assertTrue(backEnd.awaitRequest("GET /ads/list/app-1/spot-icon").contains("ads_count=4"));
        AdSpotView view = awaitShown(activity);
        String page = pageIn(view);
        assertTrue(page, page.contains("tapAppProcess('ad-101')") && page.contains("tapAppProcess('ad-103')")
                && page.contains("tapAppProcess('ad-104')"));
        assertFalse(page, page.contains("ad-102"));
        // Three ads for four slots: the fourth keeps its raw {code_ad_4} placeholder and is hidden
        // with display: none.
        assertTrue(page, page.contains("<a style='display: none;' onclick=\"CyvenorAdsJS.tapAppProcess('{code_ad_4}')\""));
        assertTrue(page, page.contains("height:171px"));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(114, params.width);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, params.gravity);
    }

    @Test
    public void layoutAdSpotsLoadTheirAdsIntoThemselves() {
        // The test layout "host" is looked up by name; its children are, in order, a banner, an
        // icon and an AdBanner that must stay empty.
        int layout = activity.getResources().getIdentifier("host", "layout", activity.getPackageName());
        ViewGroup host = (ViewGroup) LayoutInflater.from(activity).inflate(layout, null);
        activity.setContentView(host);
        AdBanner banner = (AdBanner) host.getChildAt(0);
        AdIcon icon = (AdIcon) host.getChildAt(1);
        AdBanner empty = (AdBanner) host.getChildAt(2);

        await("the layout's ads", () -> pageIn(banner) != null && pageIn(icon) != null);
        assertTrue(backEnd.awaitRequest("GET /ads/list/app-1/spot-big").contains("ads_count=1"));
        assertTrue(backEnd.awaitRequest("GET /ads/list/app-1/spot-icon").contains("ads_count=3"));
        assertTrue(pageIn(banner).contains("tapAppProcess('ad-401')"));
        assertTrue(pageIn(icon).contains("height:171px"));
        WebView bannerPage = webViewIn(banner);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bannerPage.getLayoutParams().width);
        assertEquals(200, bannerPage.getLayoutParams().height);
        // 342 is twice the page's 171px, matching the density of 2.0.
        assertEquals(342, webViewIn(icon).getLayoutParams().height);
        assertEquals(0, empty.getChildCount());
        // Only the two filled spots requested ads; the third made no list request.
        assertEquals(2, backEnd.requests("GET /ads/list").size());
    }

    /**
     * Records each callback as a string with the cause appended, so a test can await an exact
     * event.
     */
    private AdSpotListener listener() {
        return new AdSpotListener() {
            public void onShow() { events.add("show"); }
            public void onShowNotPossible(int cause) { events.add("notPossible " + cause); }
            public void onDismiss(int cause) { events.add("dismiss " + cause); }
        };
    }

    @Test
    public void interstitialShowsOnceLoadedAndTellsItsListener() {
        AdSpot.Interstitial interstitial = new AdSpot.Interstitial(activity, "spot-inter")
                .setAdSpotListener(listener()).load();
        interstitial.show(activity);
        // show() before the load completes reports SHOW_NOTICE_NOT_LOADED instead of showing.
        await("show before the load", () -> events.contains("notPossible " + AdSpotListener.SHOW_NOTICE_NOT_LOADED));

        await("the load", () -> interstitial.isLoaded());
        // Pages are drawn before the second show(), as ExampleRun also does at its break.
        PictureWebView.drawPages();
        interstitial.show(activity);
        await("onShow", () -> events.contains("show"));
        assertTrue(pageIn(awaitShown(activity)).contains("tapAppProcess('ad-201')"));

        interstitial.dismiss();
        // An explicit dismiss() reports DISMISS_METHOD_CALL and leaves no ad view in the window.
        await("onDismiss", () -> events.contains("dismiss " + AdSpotListener.DISMISS_METHOD_CALL));
        assertTrue(shownViews(activity).isEmpty());
    }

    @Test
    public void interstitialWithoutAdsCannotShow() {
        // For spot-none the load still completes, yet show() then yields exactly one event,
        // onShowNotPossible with cause 2, and no WebView enters the activity's window.
        AdSpot.Interstitial interstitial = new AdSpot.Interstitial(activity, "spot-none")
                .setAdSpotListener(listener()).load();
        await("the load", () -> interstitial.isLoaded());
        interstitial.show(activity);
        await("onShowNotPossible", () -> !events.isEmpty());
        assertEquals("[notPossible 2]", events.toString());
        assertNull(webViewIn(activity.getWindow().getDecorView()));
    }
}
