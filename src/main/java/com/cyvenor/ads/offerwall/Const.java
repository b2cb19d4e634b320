package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvenor.common.Config;
import com.cyvenor.common.LibraryInfo;

import java.lang.reflect.Method;

/**
 * Holds the SDK version, the SharedPreferences and server parameter key names, and the
 * process-wide SDK mode and config-code state.
 */
public final class Const {
    public final static String SDK_VERSION = "3.0.2";

    /**
     * Only these two mode values are ever stored; setSdkMode maps any other integer to production.
     */
    public final static int SDK_MODE_PRODUCTION = 0;
    public final static int SDK_MODE_TEST = 1;

    // 0: Production, 1: Test
    private static int sdkMode = SDK_MODE_PRODUCTION;

    // SharedPreferences title name
    protected final static String preferencesName = "CYVENOR_2_SDK_PREFERENCE";
    // Tap history key
    protected final static String tapHistoryKey = "cyvenor_tap_history";
    // Tap error log key
    protected final static String tapErrorsKey = "cyvenor_tap_errors";
    // Result error log key
    protected final static String resultErrorsKey = "cyvenor_result_errors";
    // Generated END USER ID key
    protected final static String generatedEndUserIdKey = "generated_end_user_id";

    /**
     * Combined with testSuffix by getHistoryListName, so test and production history lists are
     * kept under separate preference keys.
     */
    private final static String historyListKey = "history_list";
    private final static String testSuffix = "_test";

    protected final static String separator = ";";

    // JS OBJECT name
    public final static String JSC_OBJECT_NAME = "CyvenorJs";

    //----------------------------------------------------------------------
    // Params
    //----------------------------------------------------------------------

    // Test mode
    protected final static String testModeKey = "cyvenorTestMode";

    // AID
    protected final static String aidKey = "aid";

    // Client UID
    protected final static String cuidKey = "cuid";

    // Campaign
    protected final static String campaignKey = "campaign";

    // Ad Spot Campaign
    protected final static String scnKey = "scn";

    // result
    protected final static String resultKey = "result";

    // message(mainly used for errors)
    protected final static String messageKey = "message";

    // Expire time
    protected final static String expireKey = "expire";

    // Primary UID
    protected final static String primaryUidKey = "primary_uid";

    // URLs
    protected final static String urlsKey = "urls";

    //----------------------------------------------------------------------
    // Settings
    //----------------------------------------------------------------------

    // Settings
    protected final static String settingsKey = "settings";

    // Processes, Executables and Files to be checked
    protected final static String checklistKey = "checklist";
    protected final static String processesKey = "processes";
    protected final static String executablesKey = "executables";
    protected final static String filesKey = "files";
    protected final static String packageNamesKey = "package_names";

    // Latest SDK Version
    protected final static String latestVersionKey = "latest_version";

    // Mode
    protected final static String modeKey = "mode";

    // env
    protected final static String envKey = "env";

    // SAID
    protected final static String saidKey = "said";

    // LCL
    protected final static String lclKey = "lcl";

    // Media package name
    protected final static String mediaPackageNameKey = "media_pck_name";

    // Media ID
    protected final static String midKey = "mid";

    //----------------------------------------------------------------------
    // Client Settings
    //----------------------------------------------------------------------

    // Google AID(Advertising ID)
    protected final static String googleAidKey = "google_aid";

    // Google Ad Tracking
    protected final static String googleAdTrackingKey = "google_ad_tracking";

    //----------------------------------------------------------------------
    // URLs
    //----------------------------------------------------------------------

    // WALL URL
    protected final static String listViewKey = "list_view";

    // CONFIRMATION(InstallReport) URL
    protected final static String reportInstallKey = "report_install";

    // ERROR REPORT URL
    protected final static String reportErrorKey = "report_error";

    // REWARD URL
    protected final static String getRewardKey = "get_reward";

    //----------------------------------------------------------------------
    // Timeouts, Limits and Wait Times
    //----------------------------------------------------------------------

    // Time limit between sending notification requests
    protected final static String sendNotifyTimeLimitKey = "send_notify_time_limit";

    // Minimum execution time
    protected final static String minimumExecutionMillisecKey = "minimum_execution_millisec";

    // Sleep time while confirming in background
    protected final static String bgConfirmingSleepMillisecKey = "bg_confirming_sleep_millisec";

    // Timeout value for Webview loading
    protected final static String webViewTimeOutKey = "web_view_time_out";

    //----------------------------------------------------------------------
    // Messages
    //----------------------------------------------------------------------

    // Dialog/Navbar: OK
    protected final static String optionConfirmKey = "option_confirm";

    // Dialog/Navbar: Refresh
    protected final static String optionRefreshKey = "option_refresh";

    // Dialog/Navbar: Previous page
    protected final static String optionPreviousKey = "option_previous";

    // Dialog/Navbar: Done
    protected final static String optionFinishKey = "option_finish";

    // Bubble: Timeout Message
    protected final static String timeOutKey = "time_out";

    // Bubble: Waiting dialog
    protected final static String waitingMessageKey = "waiting_message";

    // Bubble: Wall retrieval error
    protected final static String deviceInfoErrorKey = "device_info_error";

    // Toast: No Network connection
    protected final static String noNetworkErrorKey = "no_network_error";

    // Alert: Failed to connect to server
    protected final static String serverConnectionErrorKey = "server_connection_error";

    // Alert: Loading message
    protected final static String loadingMessageKey = "loading_message";

    // Alert: Webview error(Timeout error)
    protected final static String webviewErrorTimeOutKey = "webview_error_time_out";

    // Alert: Webview error(Maintenance message)
    protected final static String webviewErrorMaintenanceKey = "webview_error_maintenance";

    // Common
    // OK
    protected final static String okKey = "OK";

    // Illegal Check
    // Illegal Processes
    protected final static String invalids1Key = "invalids_1";

    // Illegal Executables
    protected final static String invalids2Key = "invalids_2";

    // Illegal Files
    protected final static String invalids3Key = "invalids_3";

    // Illegal Packages
    protected final static String invalids4Key = "invalids_4";

    // Already Installed Packages
    protected final static String alreadyInstalledKey = "already_installed";

    /**
     * Cached result of the last successful config lookup. Once configLoadFailed is set it is never
     * cleared, so getConfigCode stops retrying for the life of the process and keeps returning the
     * last cached value, which is null if no lookup ever succeeded.
     */
    private static String configCode = null;
    private static boolean configLoadFailed = false;

    /**
     * Resolved by reflection at run time; a missing class or method sets configLoadFailed instead
     * of stopping the caller.
     */
    private final static String configClassName = "com.cyvenor.ads.Config";
    private final static String configMethodName = "getCode";


    /**
     * Sets the mode of this SDK
     * @param mode		{@link Const#SDK_MODE_PRODUCTION} or {@link Const#SDK_MODE_TEST}
     */
    protected static void setSdkMode(int mode) {
        // Unknown values fall back to production, so sdkMode only ever holds 0 or 1. This is what
        // makes the default branch in isTestMode unreachable.
        if (Const.SDK_MODE_PRODUCTION == mode) {
            sdkMode = Const.SDK_MODE_PRODUCTION;
        }
        else if (Const.SDK_MODE_TEST == mode) {
            sdkMode = Const.SDK_MODE_TEST;
        }
        else {
            sdkMode = Const.SDK_MODE_PRODUCTION;
        }
    }
    protected static int getSdkMode() {
        return sdkMode;
    }


    /**
     * Whether the SDK is running on Test mode.
     * @return		<code>true</code> If the current SDK mode is {@link Const#SDK_MODE_TEST}.<br><code>false</code> If SDK mode isn't TEST.
     */
    protected static boolean isTestMode() {
        // The default branch cannot be hit because setSdkMode stores only the two known values.
        switch(sdkMode) {
            case Const.SDK_MODE_PRODUCTION:
                return false;

            case Const.SDK_MODE_TEST:
                return true;

            default:
                assert false : "unreachable";
                return false;
        }
    }


    /**
     * Get SharedPreferences
     * @return		SharedPreferences
     */
    protected static SharedPreferences getSharedPreferences() {
        // Depends on Factory.activity, which is assigned only during initialization. Calling this
        // before then dereferences null and throws NullPointerException.
        return Factory.activity.getSharedPreferences(Const.preferencesName, Context.MODE_PRIVATE);
    }


    /**
     * URL of the offerwall settings, under the back end named by the system property
     * cyvenor.server.
     */
    protected static String getSettingsUrl() {
        return System.getProperty(Config.SERVER_PROPERTY) + "/offerwall/settings";
    }


    /**
     * Get the Library Version
     * @return		Library version
     */
    protected static int getLibraryVersion() {
        return LibraryInfo.getVersion();
    }


    /**
     * Gets the config code.
     *
     * @return The config code.
     */
    protected static String getConfigCode() {
        // Until a failure occurs, every call repeats the reflective lookup so that a changed code
        // is picked up.
        if (!configLoadFailed) {
            try {
                Class<?> configClass = Class.forName(configClassName);
                Method getCodeMethod = configClass.getMethod(configMethodName);
                String code = (String)getCodeMethod.invoke(null);

                // Treats null to non-null, non-null to null, and a case-insensitive text
                // difference as a change. For example, cached "abc" and new "ABC" cause no reset,
                // while cached "abc" and new null reset the settings time to 0 and cache null.
                if (code == null && configCode != null || code != null && configCode == null || code != null && !code.equalsIgnoreCase(configCode)) {
                    SettingsLoader.setExpireTime(0L);
                    configCode = code;
                }
            }
            catch (RuntimeException e) {
                // Any failure, including a missing class, a missing method, or a non-String return
                // (ClassCastException), disables later lookups.
                configLoadFailed = true;
            }
            catch (Exception e) {
                configLoadFailed = true;
            }
        }

        return configCode;
    }


    /**
     * Gets the user id.
     *
     * @return The user id.
     */
    protected final static String getUserId() {
        return getSharedPreferences().getString(generatedEndUserIdKey, null);
    }


    /**
     * Get key name to be used for history list
     * @return		"history_list" for production, "history_list_test" for test
     */
    protected static String getHistoryListName() {
        // For example, production mode gives "history_list" and test mode gives
        // "history_list_test".
        String name = historyListKey;
        if(isTestMode()) {
            name += testSuffix;
        }
        return name;
    }
}
