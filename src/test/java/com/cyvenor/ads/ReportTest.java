/*
 * Tests how the ads module reports impressions and installs through its notification queue, which
 * is stored in the "mADS" preferences under notifs.list. A shown spot becomes an impression only
 * after PictureWebView.drawPages reports its page as drawn. Queued notifications stay stored until
 * they are posted, and they are dropped when refused or when older than their validity. A tapped
 * ad opens its click URL and later reports its install once the ad's package appears. setUp
 * initializes the SDK on a fresh activity, and most tests end by waiting for the store to read
 * "[]".
 */
package com.cyvenor.ads;

import static com.cyvenor.ads.AdSpotTest.awaitShown;
import static com.cyvenor.ads.AdSpotTest.webViewIn;
import static com.cyvenor.common.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.Notification;
import com.cyvenor.common.TestBackEnd;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureWebView.class)
public class ReportTest {

    /**
     * The one ad these tests use is code ad-301, type 3, and its detect_value is the package whose
     * install triggers the install report.
     */
    private static final String AD = "{ad_type:3,code:'ad-301',conversion_action:2,detect_via:2,creative_id:301,"
            + "detect_value:'com.example.puzzle'}";

    @Rule
    public TestBackEnd backEnd = new TestBackEnd();

    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cyvenor.initialize(activity, "app-1");
        prefs = activity.getSharedPreferences("mADS", 0);
    }

    /**
     * A recorded request carries its JSON body after the request line, so everything from the
     * first '{' is parsed; a request without '{' makes substring(-1) throw.
     */
    private static JSONObject body(String request) throws Exception {
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    /** The device id this test's list request sent, which its notifications carry. */
    private String deviceId() {
        // A recorded request begins with the method and then the URI, so the second
        // space-separated token is the URI. Its device_id query parameter picks this test's later
        // requests out of the record.
        return Uri.parse(backEnd.awaitRequest("GET /ads/list").split(" ")[1]).getQueryParameter("device_id");
    }

    private void awaitStoreEmptied() {
        // The store counts as emptied only when notifs.list is the array "[]"; an absent key reads
        // as "" and keeps the wait going.
        await("the notification store emptied", () -> prefs.getString("notifs.list", "").equals("[]"));
    }

    private ImpressionRequest impression(String id) throws Exception {
        // Builds an impression of the AD fixture for spot-banner under the given id, so a test can
        // find the post by that id.
        return ImpressionRequest.buildRequest("android-id", "com.cyvenor.ads", null,
                Collections.singletonList(AdItem.buildFromJSON(new JSONObject(AD))), id, "spot-banner");
    }

    @Test
    public void shownAdIsReportedAsAnImpression() throws Exception {
        new AdSpot.Banner(activity, "spot-banner").show(activity);
        awaitShown(activity);
        // The impression is awaited only after this call, because drawPages idles the main looper
        // and then fires the stored picture listeners.
        PictureWebView.drawPages();

        String adid = deviceId();
        // The device id picks this spot's impression out of what the back end recorded.
        JSONObject impression = body(backEnd.awaitRequest("POST /ads/impression/app-1", adid));
        assertEquals("spot-banner", impression.getString("spot_code"));
        assertEquals("ad-301", impression.getJSONArray("ads").getJSONObject(0).getString("code"));
        // The generated id is checked only by its length: 36 characters, the length of a UUID's
        // text form.
        assertEquals(36, impression.getString("impression_id").length());
        assertEquals("com.cyvenor.ads", impression.getJSONObject("info").getString("pkg_id"));
        awaitStoreEmptied();
        // After the store empties, this device has exactly one impression post, so an accepted
        // entry is not posted again.
        assertEquals(1, backEnd.requests("POST /ads/impression", adid).size());
    }

    @Test
    public void defaultAdFillsASpotWithNothingElseToShow() throws Exception {
        // With these four apps installed, the icon spot's page shows ad-105, which the test name
        // treats as the default fill.
        for (String app : new String[] {"chess", "golf", "maze", "poker"}) {
            TestBackEnd.install(activity, "com.example." + app);
        }
        new AdSpot.Icon(activity, "spot-icon").setCount(5).show(activity);
        assertTrue(AdSpotTest.pageIn(awaitShown(activity)).contains("tapAppProcess('ad-105')"));
        PictureWebView.drawPages();

        // A default fill is posted with fill_empty=1 in both the query and the body.
        String impression = backEnd.awaitRequest("POST /ads/impression/app-1?fill_empty=1", deviceId());
        assertTrue(impression, impression.contains("\"fill_empty\":1"));
    }

    @Test
    public void impressionIsKeptUntilTheBackEndTakesIt() throws Exception {
        // Loads the config while the back end is still up; InitializeTest shows that an
        // unreachable back end leaves the config without endpoints.
        AdSpot.getManager().getConfig();
        backEnd.stop();
        AdSpot.getManager().enqueueNotification(impression("imp-1"));
        // A failed post leaves the entry stored with the time it was tried at.
        await("a failed post", () -> prefs.getString("notifs.list", "").contains("req_time"));
        assertTrue(prefs.getString("notifs.list", "").contains("imp-1"));

        // After restart, the stored entry is posted again without a new enqueue and is removed
        // once the back end accepts it.
        backEnd.restart();
        backEnd.awaitRequest("POST /ads/impression", "imp-1");
        awaitStoreEmptied();
    }

    @Test
    public void impressionRefusedWithNoRetryIsDropped() throws Exception {
        // This entry carries only an impression_time and a spot code. The back end refuses it, and
        // the entry leaves the store after a single post.
        JSONObject malformed = new JSONObject().put("impression_time", System.currentTimeMillis() / 1000)
                .put("spot_code", "spot-malformed");
        AdSpot.getManager().enqueueNotification(ImpressionRequest.buildFromJSON(malformed));

        backEnd.awaitRequest("POST /ads/impression", "spot-malformed");
        awaitStoreEmptied();
    }

    @Test
    public void impressionOlderThanItsValidityIsDroppedUnsent() throws Exception {
        ImpressionRequest old = impression("imp-old");
        // 86401 seconds is one more than the configured 86400 validity, so the entry is already
        // expired when it is queued. The test depends on this put changing old itself.
        old.toJson().put("impression_time", System.currentTimeMillis() / 1000 - 86401);
        AdSpot.getManager().enqueueNotification(old);

        awaitStoreEmptied();
        // No POST with imp-old was ever recorded, so the expired entry left the store unsent.
        assertTrue(backEnd.requests("POST", "imp-old").isEmpty());
    }

    @Test
    public void tappedAdOpensItsClickUrlAndReportsTheInstall() throws Exception {
        new AdSpot.Banner(activity, "spot-banner").show(activity);
        AdSpotView view = awaitShown(activity);
        PictureWebView.drawPages();
        String impressionId = body(backEnd.awaitRequest("POST /ads/impression", deviceId())).getString("impression_id");
        awaitStoreEmptied();

        // The page's CyvenorAdsJS interface is the AdSpotView itself, so calling tapAppProcess
        // here acts like a tap in the page.
        AdSpotView page = (AdSpotView) shadowOf(webViewIn(view)).getJavascriptInterface("CyvenorAdsJS");
        page.tapAppProcess("ad-301");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        Uri click = intent.getData();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // With its query cleared, the click URL is the config's click template filled in with
        // app-1 and ad-301.
        assertEquals(backEnd.url() + "/ads/click/app-1/ad-301", click.buildUpon().clearQuery().build().toString());
        assertEquals(impressionId, click.getQueryParameter("imp"));
        assertEquals("spot-banner", click.getQueryParameter("spot_code"));
        assertEquals("3", click.getQueryParameter("ad_type"));
        // The tap causes a second list request for the spot, which names the tapped ad in
        // prev_ad_code and prev_ad_type.
        await("the ad refreshed", () -> backEnd.requests("GET /ads/list").size() == 2);
        assertTrue(backEnd.requests("GET /ads/list").get(1).contains("prev_ad_code=ad-301&prev_ad_type=3"));
        await("the tapped ad stored", () -> prefs.getString("notifs.list", "").contains("ad-301"));
        // Once the ad is stored, tapping it again starts no activity.
        page.tapAppProcess("ad-301");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Installing the ad's detect_value package triggers the install post, which carries the
        // impression id and the click value taken from the click URL.
        TestBackEnd.install(activity, "com.example.puzzle");
        JSONObject install = body(backEnd.awaitRequest("POST /ads/install/app-1/ad-301"));
        assertEquals(impressionId, install.getString("imp"));
        assertEquals(click.getQueryParameter("click"), install.getString("click"));
        awaitStoreEmptied();
        // Exactly one install post carries that click value.
        assertEquals(1, backEnd.requests("POST /ads/install", click.getQueryParameter("click")).size());
    }

    @Test
    public void installWaitsForItsImpressionAndIsSentOnce() throws Exception {
        TestBackEnd.install(activity, "com.example.puzzle");
        AdItem ad = AdItem.buildFromJSON(new JSONObject(AD));
        ad.setImpressionId("imp-1");
        List<Notification> pending = Collections.<Notification>singletonList(impression("imp-1"));

        // The ad's impression id imp-1 makes it ineligible while an impression with that id is
        // pending; it becomes eligible once none is pending.
        assertFalse(ad.isEligible(pending));
        assertTrue(ad.isEligible(Collections.<Notification>emptyList()));
        // An ad stored without an impression id matches none.
        assertTrue(AdItem.buildFromJSON(new JSONObject(AD)).isEligible(pending));
        assertTrue(ad.shouldSave());
        // After onNotified, the ad is neither eligible nor saved, even with nothing pending, so
        // its install is sent only once.
        ad.onNotified(null);
        assertFalse(ad.isEligible(Collections.<Notification>emptyList()));
        assertFalse(ad.shouldSave());
    }
}
