package com.cyvenor.ads.offerwall;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvenor.common.DebugLog;

import org.json.JSONException;

/**
 * The offerwall page's script object, added to its WebView as "CyvenorJs".
 */
public class JSController {

    private final Activity activity;

    /**
     * @param activity Activity that opens the offers
     * @param webView WebView whose page calls this object
     */
    public JSController(Activity activity, WebView webView) {
        this.activity = activity;
    }

    /**
     * Initializes the offerwall, with no receiver, and adds a JSController to the host's WebView.
     */
    public static void start(Activity activity, WebView webView, String spotCode, int offerwallType) {
        Factory.initialize(activity, null, spotCode, offerwallType);
        webView.addJavascriptInterface(new JSController(activity, webView), Const.JSC_OBJECT_NAME);
    }

    /**
     * The offer tap: adds the offer to the tap history and opens its jump URL.
     */
    @JavascriptInterface
    public void launchCampaign(String appName, String campaignId, String appId, String packageName,
            String jumpUrl, int sdkFlag, String targetId, String scenario, boolean useReceiver, String data) {
        Factory.launchCampaign(activity, appName, campaignId, appId, packageName, jumpUrl, sdkFlag,
                targetId, scenario, useReceiver, data);
    }

    @JavascriptInterface
    public void runInstallReport() {
        Factory.runInstallReport();
    }

    @JavascriptInterface
    public void resetHistoryStatusAll() {
        try {
            Factory.resetHistoryStatusAll();
        } catch (Exception e) {
            DebugLog.error(JSController.class.toString(), "Failed to reset the statuses: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getSavedHistories() {
        try {
            return OfferReporter.getSavedHistories();
        } catch (JSONException e) {
            DebugLog.error(JSController.class.toString(), "Failed to read the tap history: " + e.getMessage());
            return "";
        }
    }

    @JavascriptInterface
    public String getSavedErrors() {
        return OfferReporter.getSavedErrorsJson();
    }
}
