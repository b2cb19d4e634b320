package com.cyvenor.ads.offerwall;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.cyvenor.common.AdvertisingIdHandler;
import com.cyvenor.common.ApiException;
import com.cyvenor.common.DebugLog;
import com.cyvenor.common.ProgressHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * This is a class to Initialize this SDK. Please implement and call
 * during the Application Launch. Then register Activity to be displayed during
 * Tap.<br>
 * <ul>
 * <li>Initialize SDK.
 * <li>Start display of Activity.
 * </ul>
 *
 */
@SuppressWarnings("deprecation")
public final class Factory {

    // Activity for cyvenor_lib use
    protected static Activity activity = null;
    // For initialization use
    private static Object initLock = new Object();
    // For initialization use
    private static Object stateLock = new Object();
    // For endUserId management
    private static Object endUserIdLock = new Object();

    // AidSpot offerwall receiver
    private static AdSpotOfferwallReceiver receiver = null;
    // Publisher ClientID
    private static String clientId = null;
    // Advertising ID
    private static String advertisingId = null;
    // Google Ad Tracking
    private static boolean limitAdTracking = false;
    // Client Android ID
    private static String androidId = null;

    // Network Operator
    private static String networkOperator = null;
    // Network Operator Name
    private static String networkOperatorName = null;
    // Sim Operator
    private static String simOperator = null;
    // Sim Operator Name
    private static String simOperatorName = null;

    // Initialization completed Flag
    private static boolean initialized = false;
    // Package Name
    private static String packageName = null;

    /**
     *
     * Results of the illegal checks, by key.
     */
    private static Map<String, List<String>> invalidChecks = new HashMap<String, List<String>>();

    /**
     * Please implement initialize of SDK.
     *
     * @param activity
     *            Application Activity
     * @param receiver
     *            This is an interface that can receive evaluation of the offer
     *            made by the user.
     * @param clientId
     *            Publisher client ID
     * @param sdkMode
     *            SDK mode
     */
    public static final void initialize(final Activity activity, final AdSpotOfferwallReceiver receiver, final String clientId, final int sdkMode) {
        // The latch is released as soon as the worker thread starts, so initialize returns before
        // initialization finishes. Callers should poll isInitializationFinished to learn when it
        // is done.
        final CountDownLatch latch = new CountDownLatch(1);
        Thread t = new Thread() {
            @Override
            public void run() {
                latch.countDown();
                // processInitialize takes initLock again. Java monitors are reentrant, so this
                // nested acquisition does not block.
                synchronized(initLock) {
                    processInitialize(activity, receiver, clientId, sdkMode);
                }
            }
        };
        t.start();
        try {
            // Interruption is only logged. The worker thread keeps running and initialization
            // still completes.
            latch.await();
        } catch (InterruptedException e) {
            DebugLog.warn(Factory.class.toString(), "CountDownLatch has been interrupted while waiting initialize process to start");
        }
    }

    /**
     * All checks run before any state is stored, and every early return leaves initialized false.
     * Factory.activity must be assigned before SettingsLoader.loadSettings because
     * Const.getSharedPreferences reads it.
     */
    private final static void processInitialize(final Activity activity, final AdSpotOfferwallReceiver receiver, String clientId, int sdkMode) {
        DebugLog.debug(Factory.class.toString(), "processInitialize is called");
        synchronized(initLock) {
            DebugLog.debug(Factory.class.toString(), "processInitialize is unlocked");
            // A null activity returns silently, and the SDK stays uninitialized.
            if (activity == null)
                return;

            // APPLICATION_INFO
            checkApplicationInfo(activity);

            try {
                // Fails on a missing INTERNET permission or on an emulator outside test mode. The
                // return leaves mode, activity and receiver unchanged.
                checkSettings(activity, sdkMode);
            } catch (InvalidSettingException e) {
                DebugLog.error("InvalidSettingException " + Log.getStackTraceString(e));
                return;
            }

            // Mode Setting
            Const.setSdkMode(sdkMode);
            // Activity Settings
            Factory.activity = activity;
            // Store parameter
            Factory.receiver = receiver;
            Factory.clientId = clientId;
            // Get package name
            packageName = activity.getPackageName();

            // A failed settings load returns after mode, activity, receiver, clientId and
            // packageName are already stored, but initialized stays false.
            try {
                // Check and load Settings if necessary
                SettingsLoader.loadSettings();
            }
            catch (ApiException e) {
                DebugLog.error("ServerConnectionException " + Log.getStackTraceString(e));
                return;
            }

            // Get and Store Advertising ID
            advertisingId = AdvertisingIdHandler.getInstance(activity).getAdvertisingId();
            // A missing advertising ID is only logged, not fatal. getAdvertisingId then returns
            // "".
            if (advertisingId == null || advertisingId.length() == 0) {
                DebugLog.error("Cyvenor Failed to fetch Google Advertising ID.");
            }

            // Store limit Ad Traking (Availability)
            limitAdTracking = AdvertisingIdHandler.getInstance(activity).isLimitAdTrackingEnabled();

            // Store android id (To be fetched when required at the time of Tap)

    		// Store telephony information
    		final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Telephony values are read once here and never refreshed afterwards.
            networkOperator = tm.getNetworkOperator();
            networkOperatorName = tm.getNetworkOperatorName();
            simOperator = tm.getSimOperator();
            simOperatorName = tm.getSimOperatorName();

            // Change initialization Flag to true
            synchronized(stateLock) {
                // Set under stateLock rather than initLock. initLock is held for the whole
                // initialization, including the settings load, so isInitializationFinished can
                // answer without waiting on it.
                initialized = true;
            }

            // Start Confirm report
            OfferReporter.startReporter();

            DebugLog.debug(Factory.class.toString(), "processInitialize finished called");
        }
    }


    protected final static boolean checkApplicationInfo(Activity activity) {
        // APPLICATION_INFO
        try {
            activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any sdkMode value other than SDK_MODE_TEST counts as production here, including values
     * that setSdkMode would also map to production.
     */
    private final static void checkSettings(Activity activity, int sdkMode) throws InvalidSettingException {
        // Check setting before SDK Start
        checkInternetPermission(activity);

        // Prevent running in production mode on Emulator
        if (isEmulator() && sdkMode != Const.SDK_MODE_TEST) {
            throw new InvalidSettingException(
                    "You can only use SDK in test mode when running in an emulator");
        }

    }
    /**
     *
     * Create a new Intent<br>
     * <p>
     * Intent will be processed when executing Activity.start at the time of
     * announcement.<br>
     * <p>
     *
     * @param endUserId
     *            User ID<br>
     *            If unfixed, specify NULL
     * @return Intent for Activity Start<br>
     */
    protected final static Intent createIntent(Context context, String endUserId, String scenario) throws UninitializedException {
        Intent i = null;
        // While initialization is running this blocks until processInitialize releases initLock,
        // and only then checks the flag. If initialization failed it throws instead.
        synchronized(initLock) {
            // Check Initialize
            if (!initialized) {
                throw new UninitializedException("Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before !");
            }

            // Assign endUserId if necessary
            endUserId = resolveEndUserId(endUserId);

            // Add User ID and Scenario ID
            i = new Intent(context, WallActivity.class);
            i.putExtra(Const.cuidKey, endUserId);
            i.putExtra(Const.scnKey, scenario);
        }

        return i;
    }

    /**
     * endUserIdLock serialises generation, so concurrent callers share one stored UUID rather than
     * each creating their own. A non-empty ID passed in is returned unchanged and is not stored.
     */
    private static String resolveEndUserId(String endUserId) {
        synchronized (endUserIdLock) {
            // If endUserId is null or empty set it
            if (endUserId == null || endUserId.length() == 0) {
                DebugLog.debug(Factory.class.toString(), "endUserId is null or empty so we check in Preferences if we have one");
                // Can we find an endUserId in the preferences ?
                endUserId = Const.getSharedPreferences().getString(Const.generatedEndUserIdKey, null);

                if (endUserId == null || endUserId.length() == 0) {
                    // No ! So we create one
                    endUserId = UUID.randomUUID().toString();
                    DebugLog.debug(Factory.class.toString(), "No endUserId in Preferences so we create one " + endUserId);
                    // We store it
                    SharedPreferences.Editor editor = Const.getSharedPreferences().edit();
                    editor.putString(Const.generatedEndUserIdKey, endUserId);
                    // commit writes synchronously, so the generated ID is persisted before the
                    // lock is released and the next caller reads it.
                    editor.commit();
                } else {
                    DebugLog.debug(Factory.class.toString(), "endUserId found in Preferences " + endUserId);
                }
            }
        }


        return endUserId;
    }

    /**
     *
     * Start activity<br>
     * <p>
     *
     *
     * @param endUserId
     *            User ID<br>
     *            If unfixed, specify NULL
     *
     */
    public static void launchOfferWall(final Activity activity, final String endUserId, final String scenario) {
        // If no network, do nothing
        if(!isNetworkAvailable(activity)) {
            // The network check runs on the caller's thread and may show a toast before returning.
            return;
        }

        // Show progress dialog while waiting for loading
        if(!isInitializationFinished() &&
                Looper.myLooper() == Looper.getMainLooper()) {
            // The dialog is shown only on the main thread while initialization is still running.
            // The finally block below always dismisses it, whether or not the launch succeeded.
            ProgressHelper.show(activity, "Now Loading...");
        }

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks on initLock until any running initialization ends, which is why this
                    // runs on a separate thread.
                    Intent i = createIntent(activity, endUserId, scenario);
                    if(i != null) {
                        activity.startActivity(i);
                    }
                } catch (UninitializedException e) {
                    DebugLog.error("UninitializedException " + Log.getStackTraceString(e));
                } finally {
                    // Hide progress dialog once done
                    ProgressHelper.dismissAll();
                }
            }
        };
        t.start();
    }

    /**
     *
     * Start confirming of installed apps.<br>
     *
     */
    public static void runInstallReport() {
        Thread t = new Thread() {
            @Override
            public void run() {
                // If initialization is still running this waits for it, then gives up with a log
                // message when it did not succeed.
                synchronized (initLock) {
                    // Check Initialize
                    if (!initialized) {
                        DebugLog.error("UninitializedException Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before calling runInstallReport() !");
                        return;
                    }

                    // Start confirming
                    OfferReporter.startConfirmAll();
                }
            }
        };
        t.start();
    }

    /**
     *
     * Whether initialization has finished.
     *
     */
    public static boolean isInitializationFinished() {
        // Returns immediately even during initialization, unlike isInitialized, which waits on
        // initLock.
        synchronized(stateLock) {
            return initialized;
        }
    }

    // Show Toast
    private final static void showToast(final String text) {
        // Does nothing before an activity is stored. The toast is posted to the UI thread, so this
        // is callable from any thread.
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    /**
     *
     * Reset history status for an offer<br>
     *
     *
     */
    protected static void resetHistoryStatusAll() throws UninitializedException, Exception {
        synchronized(initLock) {
            // Check Initialize
            if (!initialized) {
                throw new UninitializedException("Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before resetHistoryStatusAll!");
            }
            OfferReporter.resetOfferStatuses();
        }
    }

    protected static AdSpotOfferwallReceiver getReceiver() {
        return receiver;
    }

    protected static String getClientId() {
        // These getters return "" instead of null, so callers can concatenate or send the values
        // without null checks.
        if (null == clientId) {
            return "";
        } else {
            return clientId;
        }
    }

    // Advertising ID
    protected static String getAdvertisingId() {
        if (null == advertisingId) {
            return "";
        } else {
            return advertisingId;
        }
    }

    // Google Ad Tracking
    protected static boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    protected static String getAndroidId() {
        if (null == androidId) {
            return "";
        } else {
            return androidId;
        }
    }

    // Store android id (To be fetched when required at the time of Tap)
    protected static void loadAndroidId() {
        // Requires the activity stored by initialization; before that it throws
        // NullPointerException.
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected static Map<String, List<String>> getInvalidChecks() {
        // Returns the shared map itself, not a copy. Each check run replaces the list stored under
        // its key.
        return invalidChecks;
    }

    protected static String getNetworkOperator() {
        if (null == networkOperator) {
            return "";
        } else {
            return networkOperator;
        }
    }

    protected static String getNetworkOperatorName() {
        if (null == networkOperatorName) {
            return "";
        } else {
            return networkOperatorName;
        }
    }

    protected static String getSimOperator() {
        if (null == simOperator) {
            return "";
        } else {
            return simOperator;
        }
    }

    protected static String getSimOperatorName() {
        if (null == simOperatorName) {
            return "";
        } else {
            return simOperatorName;
        }
    }

    protected static String getPackageName() {
        if (null == packageName) {
            return "";
        } else {
            return packageName;
        }
    }

    protected static boolean isNetworkAvailable(final Context context) {
        // Check for network connectivity
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // Only a connected active network counts; a present but disconnected network falls through
        // to the error toast.
        if(info != null && info.isConnected()) {
            return true;
        }

        // If no network connectivity, show no network error message
        // And finish WallActivity if running
        String message = SettingsLoader.getMessage(Const.noNetworkErrorKey);
        // Falls back to a built-in message when settings provide none or an empty one.
        if(message == null || message.length() == 0) {
            message = "Can not be used without network";
        }

        // No Network Available message
        showToast(message);

        // If running in WallActivity, finish it
        if(context instanceof WallActivity) {
            ((Activity) context).finish();
        }

        return false;
    }

    /**
     *
     * Whether the application is installed.<br>
     *
     */
    protected final static boolean isPackageInstalled(String packageName) {
        // Before initialization this returns false whether or not the package is actually
        // installed.
        if(initialized) {
            PackageManager pm = activity.getPackageManager();
            boolean installed = false;
            try {
                pm.getApplicationInfo(packageName,0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }

            return installed;
        }
        return false;
    }

    private final static void checkInternetPermission(Context context) throws InvalidSettingException {
        if (context.getPackageManager().checkPermission(
                android.Manifest.permission.INTERNET,
                context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            throw new InvalidSettingException(
                    android.Manifest.permission.INTERNET + " is needed in AndroidManifest.xml");
        }
    }

    private final static boolean isEmulator() {
        // An emulator is recognised only by the model name "sdk".
        return Build.MODEL.equals("sdk");
    }

    //----------------------------------------------------------------------
    // For Illegal Check
    //----------------------------------------------------------------------
    // Called by SettingsLoader each time the settings are loaded
    protected static void onSettingsLoaded() {
        runInvalidChecks();
    }

    protected static void runInvalidChecks() {
        // In test mode no check runs, and the map keeps whatever it held before (empty on first
        // use).
        if (!Const.isTestMode()) {
            // Execution Check
            checkRunningServices(activity, Const.invalids1Key);

            // Executables
            checkExecutablesInPath(activity, Const.invalids2Key);

            // File Check
            checkFiles(activity, Const.invalids3Key);

            // Package Check
            checkInstalledPackages(activity, Const.invalids4Key);
        }
    }

    // Execution Check
    private static void checkRunningServices(Activity activity, String key) {
        List<String> checklist = SettingsLoader.getProcesses();
        List<String> invalids = new ArrayList<String>();
        if (null == checklist || checklist.isEmpty()) {
            // Empty
        } else {
            // Check running Services
            ActivityManager am = (ActivityManager) activity
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // invalids collects 1-based checklist positions as strings; for example, a match by
            // the entry at index 0 records "1". This services loop can add the same position once
            // per matching service, while the processes loop below skips positions already
            // present.
            List<ActivityManager.RunningServiceInfo> runningServices = am
                    .getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo rsi : runningServices) {
                for (int i = 0; i < checklist.size(); i++) {
                    // Each checklist entry is compiled as a regular expression and tested with
                    // find, so a partial match of the process name is enough.
                    Pattern pattern = Pattern.compile(checklist.get(i));
                    Matcher matcher = pattern.matcher(rsi.process);
                    if (matcher.find()) {
                        invalids.add(String.valueOf(i + 1));
                    }
                }
            }

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo rapi : runningAppProcesses) {
                for (int i = 0; i < checklist.size(); i++) {
                    Pattern pattern = Pattern.compile(checklist.get(i));
                    Matcher matcher = pattern.matcher(rapi.processName);
                    if (matcher.find()) {
                        String position = String.valueOf(i + 1);
                        if (!invalids.contains(position)) {
                            invalids.add(position);
                        }
                    }
                }
            }
        }
        // Put executables in Hashmap
        invalidChecks.put(key, invalids);
    }

    // Executables
    private static void checkExecutablesInPath(Activity activity, String key) {
        List<String> executables = SettingsLoader.getExecutables();
        List<String> invalids = new ArrayList<String>();
        // File check
        String paths = System.getenv("PATH");
        // With no PATH variable, an empty list is stored.
        if (null != paths) {
            File file;
            for (int i = 0; i < executables.size(); i++) {
                String execName = executables.get(i);
                // For example, PATH "/system/bin:/system/xbin" and name "x" checks "/system/bin/x"
                // and "/system/xbin/x". A hit in each directory adds the same position twice.
                for (String dir : paths.split(":")) {
                    file = new File(dir + "/" + execName);
                    if (file.exists()) {
                        invalids.add(String.valueOf(i + 1));
                    }
                }
            }
        }
        // Put executables in Hashmap
        invalidChecks.put(key, invalids);
    }

    // Files
    private static void checkFiles(Activity activity, String key) {
        List<String> files = SettingsLoader.getFiles();
        List<String> invalids = new ArrayList<String>();

        File file;
        // Positions are 1-based, matching the other checks.
        for (int i = 0; i < files.size(); i++) {
            String filePath = files.get(i);
            file = new File(filePath);
            if (file.exists()) {
                invalids.add(String.valueOf(i + 1));
            }
        }
        // Put files in Hashmap
        invalidChecks.put(key, invalids);
    }

    // Packages
    private static void checkInstalledPackages(Activity activity, String key) {
        List<String> packages = SettingsLoader.getPackageNames();
        List<String> invalids = new ArrayList<String>();
        PackageManager pm = activity.getPackageManager();
        boolean installed;
        for (int i = 0; i < packages.size(); i++) {
            String pkgName = packages.get(i);
            // A package counts as installed unless the lookup throws NameNotFoundException.
            installed = true;
            try {
                pm.getApplicationInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            if (installed) {
                invalids.add(String.valueOf(i + 1));
            }
        }
        // Put packages in Hashmap
        invalidChecks.put(key, invalids);
    }

    /**
     * Whether initialization has finished.
     *
     */
    protected final static boolean isInitialized() {
        // Waits on initLock, so during initialization this blocks until it finishes.
        synchronized (initLock) {
            return initialized;
        }
    }


    //----------------------------------------------------------------------
    // Factory Support
    //----------------------------------------------------------------------

    /**
     * <p>Launch Campaign</p>
     *
     * @param activity
     * @param appName
     * @param campaignId
     * @param appId
     * @param packageName
     * @param jumpUrl
     * @param sdkFlag
     * @param targetId
     * @param scenario
     * @param useReceiver
     * @param data
     */
    protected final static void launchCampaign(final Activity activity,
            final String appName, final String campaignId, final String appId,
            final String packageName, final String jumpUrl, final int sdkFlag, final String targetId, final String scenario,
            final boolean useReceiver, final String data) {
        // If no network, do nothing
        if(!isNetworkAvailable(activity)) {
            return;
        }

        // The dialog is dismissed on the UI thread right before the jump URL is opened.
        ProgressHelper.show(activity, SettingsLoader.getMessage(Const.loadingMessageKey));

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the activity makes concurrent campaign launches from the same
                // activity add their offers one at a time.
                synchronized (activity) {
                    DebugLog.debug(Factory.class.toString(), "create campaign appName:" + appName + " appId:" + appId + " campaignId:" + campaignId
                            + " packageName:" + packageName + " jumpUrl:" + jumpUrl + " sdkFlag:" + sdkFlag + " useReceiver:" + useReceiver + " data:" + data);

                    // Create Offer and Add offer to report list
                    OfferReporter.addOffer(new Offer(appName, appId, campaignId, packageName, sdkFlag, useReceiver, data, targetId, scenario));

                    // アプリがインストールされているかどうかを調べる
                    final boolean alreadyInstalled = Offer.containsPackage(packageName);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ProgressHelper.dismissAll();

                                String url = jumpUrl;
                                // With a null jumpUrl nothing is opened, but the dialog is still
                                // dismissed.
                                if (null != url) {
                                    if(alreadyInstalled) {
                                        url += String.format("&%s=1", Const.alreadyInstalledKey);
                                    }
                                    DebugLog.debug(Factory.class.toString(), "User will jump to " + url);

                                    Intent intentInstall = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    // Opens the viewer in its own task, so it is not stacked on
                                    // the caller's activity.
                                    intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intentInstall);
                                }
                            } catch (Exception e) {
                                // Exceptions are caught and logged so that failures such as
                                // ActivityNotFoundException do not crash the UI thread.
                                DebugLog.error(e.getClass().toString() + " " + e.toString());
                            }
                        }
                    });
                }
            }
        });
        t.start();
    }
}
