/*
 * Drives the offerwall end to end against the test back end. initialize loads the settings, and
 * launch starts a WallActivity whose WebView loads the offer list. The page's JSController,
 * reached through the WebView's JavaScript interface, takes taps whose arguments are parsed from
 * the list page's launchCampaign calls. A tap stores the offer in the tap history and opens its
 * link. Once the offer's package is installed, confirmRewards, the menu's confirm item or the
 * background reporter for wall-fast reports the install, fetches the reward and hands it to the
 * receiver, which records each call in calls.
 */
package com.cyvenor.ads.offerwall;

import static com.cyvenor.common.TestBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import com.cyvenor.ads.AdSpot;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.HttpClient;
import com.cyvenor.common.TestBackEnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    @Rule
    public TestBackEnd backEnd = new TestBackEnd();

    private Activity activity;
    /**
     * Records each receiver call in order, so a test can check which rewards arrived and how many.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final AdSpotOfferwallReceiver receiver = new AdSpotOfferwallReceiver() {
        public boolean retrieve(int amount, Offer offer) {
            calls.add("retrieve " + amount + " " + offer.getAppId());
            return true;
        }

        public boolean finalizeOnError(Offer offer) {
            calls.add("finalizeOnError " + offer.getAppId());
            return true;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cyvenor.initialize(activity, "app-1");
    }

    private void initialize(AdSpotOfferwallReceiver receiver, boolean testMode) {
        initialize("wall-1", receiver, testMode);
    }

    private void initialize(String spotCode, AdSpotOfferwallReceiver receiver, boolean testMode) {
        new AdSpot.Offerwall(activity, spotCode).setReceiver(receiver).setTestMode(testMode).initialize();
        // initialize returns before it ends, so the test waits for isInitialized to turn true.
        await("the offerwall initialized", () -> AdSpot.Offerwall.isInitialized());
    }

    /** Launches the offerwall and opens the WallActivity it starts. */
    private WallActivity launch() {
        AdSpot.Offerwall.launch(activity, "user-1", "scn-1");
        await("WallActivity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the WallActivity from the intent that launch started, so the activity gets the
        // extras that launch put there.
        return Robolectric.buildActivity(WallActivity.class, intent).setup().get();
    }

    private static WebView webViewOf(Activity wall) {
        // The wall's WebView is the view with id 1.
        return (WebView) wall.findViewById(1);
    }

    /** The arguments of the offer's CyvenorJs.launchCampaign call in the list page. */
    private static List<String> offerCall(String listUrl, String appId) throws Exception {
        String page = new HttpClient().request(listUrl, "text/html").body;
        // Matches a launchCampaign call whose third quoted argument is the given app id and
        // captures everything up to its closing parenthesis.
        Matcher call = Pattern.compile("CyvenorJs\\.launchCampaign\\(('[^']*','[^']*','" + appId + "'[^)]*)\\)").matcher(page);
        assertTrue(page, call.find());
        List<String> args = new ArrayList<String>();
        // Arguments are split at each comma and stripped of quotes, so "'a','b','9001'" gives [a,
        // b, 9001].
        for (String arg : call.group(1).split(",")) {
            args.add(arg.replace("'", ""));
        }
        return args;
    }

    /** Taps the offer as the list page's script does. */
    private static void tap(JSController js, List<String> a) {
        // The sixth argument is parsed as an int and the ninth as a boolean; the others pass
        // through as strings, in page order.
        js.launchCampaign(a.get(0), a.get(1), a.get(2), a.get(3), a.get(4), Integer.parseInt(a.get(5)), a.get(6),
                a.get(7), Boolean.parseBoolean(a.get(8)), a.get(9));
    }

    /** Taps the offer in the wall's list page, and waits for it in the tap history. */
    private static JSController tapOffer(WallActivity wall, String appId) throws Exception {
        WebView webView = webViewOf(wall);
        JSController js = (JSController) shadowOf(webView).getJavascriptInterface(Const.JSC_OBJECT_NAME);
        tap(js, offerCall(shadowOf(webView).getLastLoadedUrl(), appId));
        // The history is JSON text, and the quoted app id appears in it once the offer is stored.
        await("the offer stored", () -> js.getSavedHistories().contains("\"" + appId + "\""));
        return js;
    }

    @Test
    public void initializeLoadsTheSettingsAndRunsTheChecks() {
        TestBackEnd.install(activity, "com.cheat.tool");
        initialize(receiver, false);

        String settings = backEnd.awaitRequest("POST /offerwall/settings");
        // The settings post carries the spot code, mode=0 because test mode is off, and the host's
        // package name.
        assertTrue(settings, settings.contains("said=wall-1") && settings.contains("mode=0")
                && settings.contains("media_pck_name=com.cyvenor.ads"));
        // With com.cheat.tool installed, the invalids_4 check holds "1" and the invalids_3 check
        // holds nothing.
        assertEquals(Arrays.asList("1"), Factory.getInvalidChecks().get(Const.invalids4Key));
        assertEquals(Collections.emptyList(), Factory.getInvalidChecks().get(Const.invalids3Key));
    }

    @Test
    public void initializeFailsWhenTheSettingsAreRefused() {
        new AdSpot.Offerwall(activity, "wall-unknown").setReceiver(receiver).initialize();

        assertTrue(backEnd.awaitRequest("POST /offerwall/settings").contains("said=wall-unknown"));
        // The initialization holds its lock until it ends.
        assertFalse(Factory.isInitialized());
        assertFalse(AdSpot.Offerwall.isInitialized());
    }

    @Test
    public void launchShowsTheOfferListWithItsMenuAndBack() {
        initialize(receiver, true);
        WallActivity wall = launch();

        WebView webView = webViewOf(wall);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The list URL carries the cuid and scn given to launch first, then the common parameters.
        assertTrue(url, url.startsWith(backEnd.url() + "/offerwall/list?cuid=user-1&scn=scn-1&env=3&said=wall-1&"));
        for (String param : new String[] {"&media_pck_name=com.cyvenor.ads", "&sdkv=3.0.2", "&cyvenorTestMode=1", "&google_aid="}) {
            assertTrue(url, url.contains(param));
        }
        assertFalse(url, url.contains("&mid="));

        Menu menu = new RoboMenu(wall);
        wall.onCreateOptionsMenu(menu);
        // Item ids start at Menu.FIRST: FIRST confirms the results, FIRST+1 reloads the page,
        // FIRST+2 goes back in the page and FIRST+3 finishes the wall.
        assertEquals(4, menu.size());
        assertEquals("Confirm offer results", menu.getItem(0).getTitle());
        assertEquals("Finish and back", menu.getItem(3).getTitle());
        int reloads = shadowOf(webView).getReloadInvocations();
        wall.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
        shadowOf(webView).setCanGoBack(true);
        wall.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // The back key goes back in the WebView while it can, and finishes the wall only when it
        // cannot.
        wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(wall.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(wall.isFinishing());
    }

    @Test
    public void finishItemClosesTheOfferwall() {
        initialize(receiver, true);
        WallActivity wall = launch();
        wall.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 3));
        assertTrue(wall.isFinishing());
    }

    @Test
    public void tappedOfferIsRewardedOnceInstalled() throws Exception {
        initialize(receiver, false);
        WallActivity wall = launch();
        WebView webView = webViewOf(wall);
        JSController js = (JSController) shadowOf(webView).getJavascriptInterface(Const.JSC_OBJECT_NAME);
        List<String> offer = offerCall(shadowOf(webView).getLastLoadedUrl(), "9001");

        tap(js, offer);
        await("the offer page opened", () -> shadowOf(wall).peekNextStartedActivity() != null);
        Intent jump = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        // The tap opens the fifth launchCampaign argument as a VIEW intent and stores the offer
        // under its app id.
        assertEquals(offer.get(4), jump.getDataString());
        assertTrue(js.getSavedHistories().contains("\"9001\""));

        TestBackEnd.install(activity, "com.example.offer.puzzle");
        AdSpot.Offerwall.confirmRewards();
        // The install is reported first, then the reward is fetched for user-1, and then the
        // receiver gets 10 for app 9001. Only after that does the offer leave the history.
        await("the reward", () -> calls.contains("retrieve 10 9001"));
        assertTrue(backEnd.awaitRequest("POST /offerwall/report_install").contains("aid=9001"));
        assertTrue(backEnd.awaitRequest("POST /offerwall/get_reward").contains("cuid=user-1"));
        await("the offer completed", () -> !js.getSavedHistories().contains("\"9001\""));
        // The receiver was called exactly once for this offer.
        assertEquals(1, calls.size());

        // Tapped again, the offer says that its app is installed already.
        tap(js, offer);
        await("the offer page opened", () -> shadowOf(wall).peekNextStartedActivity() != null);
        // A tap after completion opens the same link with already_installed=1 appended.
        assertEquals(offer.get(4) + "&already_installed=1", shadowOf(wall).getNextStartedActivity().getDataString());
    }

    @Test
    public void offerTappedWhileAnotherIsRewardedWaitsAndIsKept() throws Exception {
        initialize(receiver, false);
        WallActivity wall = launch();
        JSController js = tapOffer(wall, "9001");
        TestBackEnd.install(activity, "com.example.offer.puzzle");
        AdSpot.Offerwall.confirmRewards();
        // The receiver is called on the main looper, which runs only when the test runs it.
        TestBackEnd.awaitThreadIn("Offer.retrieveReward", Thread.State.WAITING);

        tap(js, offerCall(shadowOf(webViewOf(wall)).getLastLoadedUrl(), "9002"));
        // The tap's history write blocks on a lock in OfferReporter.addHistory while the reward is
        // under way; both offers' updates are kept afterwards.
        TestBackEnd.awaitThreadIn("OfferReporter.addHistory", Thread.State.BLOCKED);
        await("the offer stored", () -> js.getSavedHistories().contains("\"9002\""));
        await("the rewarded offer completed", () -> !js.getSavedHistories().contains("\"9001\""));
        assertEquals(Arrays.asList("retrieve 10 9001"), calls);
        // The install of 9001 was reported exactly once, despite the overlapping tap.
        assertEquals(1, backEnd.requests("POST /offerwall/report_install", "aid=9001").size());
    }

    @Test
    public void backgroundReporterRewardsOnItsOwn() throws Exception {
        // For the spot wall-fast, the reward arrives without any confirmRewards call.
        initialize("wall-fast", receiver, false);
        JSController js = tapOffer(launch(), "9002");
        TestBackEnd.install(activity, "com.example.offer.racer");

        await("the reward", () -> calls.contains("retrieve 20 9002"));
        await("the offer completed", () -> !js.getSavedHistories().contains("\"9002\""));
    }

    @Test
    public void offerCompletesWithoutAReceiver() throws Exception {
        initialize(null, false);
        WallActivity wall = launch();
        JSController js = tapOffer(wall, "9002");

        // No receiver was set, yet the install is still reported, the reward is fetched and the
        // offer completes.
        TestBackEnd.install(activity, "com.example.offer.racer");
        // The menu's confirm item runs the install report.
        wall.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        await("the offer completed", () -> !js.getSavedHistories().contains("\"9002\""));
        assertTrue(backEnd.awaitRequest("POST /offerwall/get_reward").contains("aid=9002"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void offerPastItsTimeLimitIsFinalizedAsAnError() throws Exception {
        initialize(receiver, false);
        JSController js = tapOffer(launch(), "9001");

        // Two days pass.
        JSONObject history = new JSONObject(js.getSavedHistories());
        // Moves createTime two days back, past the offer's time limit.
        history.getJSONObject(OfferRulesTest.PUZZLE).put("createTime", System.currentTimeMillis() - 2 * 86400000L);
        Const.getSharedPreferences().edit().putString(Const.tapHistoryKey, history.toString()).commit();
        // Rather than reporting an install, confirmRewards finalizes the stale offer as an error.
        // It calls the receiver's finalizeOnError, posts report_error with that tag and moves the
        // offer from the history to the errors.
        AdSpot.Offerwall.confirmRewards();

        await("finalizeOnError", () -> calls.contains("finalizeOnError 9001"));
        String report = backEnd.awaitRequest("POST /offerwall/report_error");
        assertTrue(report, report.contains("aid=9001") && report.contains("tag=finalizeOnError"));
        await("the offer moved to the errors", () -> js.getSavedErrors().contains("\"9001\"")
                && !js.getSavedHistories().contains("\"9001\""));
        assertTrue(backEnd.requests("POST /offerwall/report_install").isEmpty());
    }

    @Test
    public void htmlOfferwallAnswersFromWhatIsStored() throws Exception {
        WebView page = new WebView(activity);
        // initializeJs binds the controller to a WebView that the host app owns, with no
        // WallActivity involved.
        new AdSpot.Offerwall(activity, "wall-1").initializeJs(page);
        await("the offerwall initialized", () -> AdSpot.Offerwall.isInitialized());
        JSController js = (JSController) shadowOf(page).getJavascriptInterface(Const.JSC_OBJECT_NAME);
        // The list URL is built by hand for user-2, so the tap arguments come from the page the
        // back end serves for that URL.
        String listUrl = SettingsLoader.getUrl(Const.listViewKey) + "?cuid=user-2&scn=s";
        // With nothing stored, getSavedErrors returns an empty string.
        assertEquals("", js.getSavedErrors());

        tap(js, offerCall(listUrl, "9003"));
        await("the offer stored", () -> js.getSavedHistories().contains("\"9003\""));
        TestBackEnd.install(activity, "com.example.offer.cards");
        js.runInstallReport();
        // sdk_flag 1: the offer waits for the advertiser's approval.
        await("the offer awaiting approval", () -> js.getSavedHistories().contains("\"offerStatus\":22"));
        backEnd.awaitRequest("POST /offerwall/get_reward", "aid=9003");

        // resetHistoryStatusAll sets each stored offer back to the status before installing.
        js.resetHistoryStatusAll();
        JSONObject offer = new JSONObject(js.getSavedHistories()).getJSONObject("9003:c-9003:com.example.offer.cards");
        assertEquals(Offer.STATUS_BEFORE_INSTALLING, offer.getInt("offerStatus"));
    }
}
