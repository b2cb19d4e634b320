/*
 * Tests the offerwall's rules below its UI. It covers the settings that SettingsLoader fetches
 * from POST /offerwall/settings and keeps until they expire, and the common parameters that
 * WallRequest adds to a URL. It also checks how an Offer's status follows the back end's answers
 * and backs off while the back end is unreachable. The last rules concern how OfferReporter's tap
 * history, stored under Const.tapHistoryKey and keyed by app id, campaign id and package, replaces
 * its entries. setUp installs com.cheat.tool and waits until the offerwall is initialized.
 */
package com.cyvenor.ads.offerwall;

import static com.cyvenor.common.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyvenor.ads.AdSpot;
import com.cyvenor.common.ApiException;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.TestBackEnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferRulesTest {

    @Rule
    public TestBackEnd backEnd = new TestBackEnd();

    /** The tap history's key of offer 9001: its app id, campaign id and package name. */
    static final String PUZZLE = "9001:c-9001:com.example.offer.puzzle";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cyvenor.initialize(activity, "app-1");
        TestBackEnd.install(activity, "com.cheat.tool");
        new AdSpot.Offerwall(activity, "wall-1").initialize();
        await("the offerwall initialized", () -> AdSpot.Offerwall.isInitialized());
    }

    private static Offer offer(String appId, String packageName) {
        // The campaign id is "c" followed by the app id, so offer 9001 in com.example.offer.puzzle
        // is stored under PUZZLE; the other arguments are the same for every fixture offer.
        return new Offer("Puzzle_Quest", appId, "c-" + appId, packageName, 0, true, "d" + appId, "user-1", "scn-1");
    }

    @Test
    public void settingsAreParsedAndKeptUntilTheyExpire() throws Exception {
        assertEquals(backEnd.url() + "/offerwall/get_reward", SettingsLoader.getUrl(Const.getRewardKey));
        assertEquals(30000, SettingsLoader.getSettingLong(Const.webViewTimeOutKey));
        // A setting the back end did not send reads as 0.
        assertEquals(0, SettingsLoader.getSettingLong("no_such_setting"));
        assertEquals(Arrays.asList("com.cheat.tool"), SettingsLoader.getPackageNames());
        assertEquals(Arrays.asList("^com\\.cheat\\."), SettingsLoader.getProcesses());
        assertTrue(SettingsLoader.isPrimaryUidGoogleAid());
        // Every value read above came from a single settings request.
        assertEquals(1, backEnd.requests("POST /offerwall/settings").size());

        // Expired, and the back end out of reach: the load fails, and is tried again on the next call.
        SettingsLoader.setExpireTime(0);
        backEnd.stop();
        // Once the settings have expired and the back end is down, a read throws ApiException
        // rather than returning the old values.
        assertThrows(ApiException.class, () -> SettingsLoader.getUrl(Const.listViewKey));
        backEnd.restart();
        assertEquals(backEnd.url() + "/offerwall/list", SettingsLoader.getUrl(Const.listViewKey));
        assertEquals(1, backEnd.requests("POST /offerwall/settings").size());
    }

    @Test
    public void commonParametersCarryTheChecksAndTheMode() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("scn", "a b"));
        String url = new WallRequest().buildUrl("http://host/list", params, true);

        // The given parameters come first, with the space encoded as %20, followed by env, said
        // (the spot code) and lcl.
        assertTrue(url, url.startsWith("http://host/list?scn=a%20b&env=3&said=wall-1&lcl="));
        // The invalids_4 check finds the installed com.cheat.tool; the parameter may sit in the
        // middle of the query or end it.
        assertTrue(url, url.contains("&invalids_4=1&") || url.endsWith("&invalids_4=1"));
        assertTrue(url, url.contains("&google_aid=" + Factory.getAdvertisingId() + "&"));
        assertFalse(url, Factory.getAdvertisingId().isEmpty());
        // This offerwall was not set to test mode, so cyvenorTestMode is absent, and mid is absent
        // as well.
        assertFalse(url, url.contains("cyvenorTestMode"));
        assertFalse(url, url.contains("&mid="));
    }

    @Test
    public void offerStatusFollowsTheBackEndsAnswers() throws Exception {
        Offer notInstalled = offer("9001", "com.example.offer.puzzle");
        // The package is not installed, so notifyInstall returns false and the status does not
        // move.
        assertFalse(notInstalled.notifyInstall());
        assertEquals(Offer.STATUS_BEFORE_INSTALLING, notInstalled.getStatus());

        TestBackEnd.install(activity, "com.example.offer.puzzle");
        Offer known = offer("9001", "com.example.offer.puzzle");
        // Once the app is installed, each answer moves the offer one step: first to before
        // confirmation, then to before retrieve with rewards of 10 for the user and 50 for the
        // media.
        assertTrue(known.notifyInstall());
        assertEquals(Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE, known.getStatus());
        assertTrue(known.confirmReward());
        assertEquals(Offer.STATUS_BEFORE_RETRIEVE, known.getStatus());
        assertEquals(10, known.getRewardForUser());
        assertEquals(50, known.getRewardForMedia());

        TestBackEnd.install(activity, "com.example.unknown");
        Offer unknown = offer("9999", "com.example.unknown");
        // The back end answers NG for app 9999, which leaves the offer waiting to retry its
        // install notice.
        assertFalse(unknown.notifyInstall());
        assertEquals(Offer.STATUS_BEFORE_INSTALLING_RETRY, unknown.getStatus());
        assertEquals("NG", unknown.getErrorCode());

        // An offer restored from JSON with a different sourceAppId fails confirmation and ends as
        // installed by another app.
        JSONObject json = offer("9001", "com.example.offer.puzzle").toJson()
                .put("sourceAppId", "other-app").put("offerStatus", Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE);
        Offer elsewhere = new Offer(json);
        assertFalse(elsewhere.confirmReward());
        assertEquals(Offer.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP, elsewhere.getStatus());
    }

    @Test
    public void offerBacksOffWhileTheBackEndCannotBeReached() throws Exception {
        TestBackEnd.install(activity, "com.example.offer.puzzle");
        Offer offer = offer("9001", "com.example.offer.puzzle");
        backEnd.stop();
        // Each failed call doubles the wait: 2, then 4, then 8 minutes. The check allows up to 5
        // seconds below the exact wait for the time spent between the failure and the reading.
        long[] minutes = {2, 4, 8};
        for (long wait : minutes) {
            assertThrows(ApiException.class, offer::notifyInstall);
            offer.checkStatus();
            long waited = offer.getWaitTime() - System.currentTimeMillis();
            assertTrue(waited + " ms", waited > (wait * 60 - 5) * 1000 && waited <= wait * 60 * 1000);
            // While the offer is waiting, it does not send its status.
            assertFalse(offer.isSendOfferStatus());
        }
        // Failed calls leave the status where it was.
        assertEquals(Offer.STATUS_BEFORE_INSTALLING, offer.getStatus());
    }

    @Test
    public void tapHistoryReplacesAnOfferOnlyBeforeItsInstallIsReported() throws Exception {
        OfferReporter.addOffer(offer("9001", "com.example.offer.puzzle"));
        storeHistory(Offer.STATUS_BEFORE_INSTALLING_RETRY);
        // Because the install was not yet reported, tapping again replaces the stored offer with a
        // fresh createTime and the status before installing.
        OfferReporter.addOffer(offer("9001", "com.example.offer.puzzle"));
        assertTrue(storedOffer().getLong("createTime") > 1);
        assertEquals(Offer.STATUS_BEFORE_INSTALLING, storedOffer().getInt("offerStatus"));

        storeHistory(Offer.STATUS_BEFORE_RETRIEVE);
        // Past retrieve, a new tap leaves the stored entry unchanged, and the history still holds
        // only one entry.
        OfferReporter.addOffer(offer("9001", "com.example.offer.puzzle"));
        assertEquals(1, storedOffer().getLong("createTime"));
        assertEquals(Offer.STATUS_BEFORE_RETRIEVE, storedOffer().getInt("offerStatus"));
        assertEquals(1, new JSONObject(OfferReporter.getSavedHistories()).length());

        // The same app in another package is another offer, and both are kept.
        OfferReporter.addOffer(offer("9001", "com.example.offer.puzzle.hd"));
        // The key differs only in the package name, so the history now holds two entries.
        assertEquals(2, new JSONObject(OfferReporter.getSavedHistories()).length());
    }

    @Test
    public void wallLaunchedWithoutAUserIdIsForTheGeneratedOne() {
        // With a null user id, launch passes the generated id, 36 characters long, which
        // Const.getUserId also returns.
        AdSpot.Offerwall.launch(activity, null, "scn-1");
        await("WallActivity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        String cuid = shadowOf(activity).getNextStartedActivity().getStringExtra(Const.cuidKey);
        assertEquals(36, cuid.length());
        assertEquals(cuid, Const.getUserId());
    }

    private static JSONObject storedOffer() throws Exception {
        return new JSONObject(OfferReporter.getSavedHistories()).getJSONObject(PUZZLE);
    }

    /** Stores the tapped offer as created at time 1 and in the given status. */
    private static void storeHistory(int status) throws Exception {
        JSONObject history = new JSONObject(OfferReporter.getSavedHistories());
        history.getJSONObject(PUZZLE).put("createTime", 1).put("offerStatus", status);
        // commit() writes synchronously, so the addOffer call that follows reads the edited
        // history.
        Const.getSharedPreferences().edit().putString(Const.tapHistoryKey, history.toString()).commit();
    }
}
