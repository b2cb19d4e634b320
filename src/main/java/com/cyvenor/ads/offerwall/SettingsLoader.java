/*
 * Holds the offerwall's server-provided configuration in static state: URLs, string settings, and
 * four checklists of process, executable, file and package names, plus a primary-UID flag and a
 * latest version. Every getter except getMessage and isPrimaryUidGoogleAid first calls
 * loadSettings. loadSettings posts the SDK mode, library version, client id, package name and
 * locale to the settings URL, but only after the cached copy has expired. parseSettings builds new
 * collections and assigns them to the static fields only after the whole response decodes, so a
 * failure partway through leaves the earlier collections in place. User-facing messages come from
 * a fixed built-in map that loading never changes.
 */
package com.cyvenor.ads.offerwall;

import android.util.Log;

import com.cyvenor.common.ApiException;
import com.cyvenor.common.DebugLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SettingsLoader {
	private static final String SERVER_ERROR_MESSAGE = "Failed to retrieve data. Please wait a few moments before retrying.";

	/**
	 * Fallback lifetime for a cached load, 60 000 ms, used when the expire value cannot be parsed
	 * or when the parsed lifetime has already run out.
	 */
	private static final int DEFAULT_EXPIRE_MS = 60 * 1000;

	private static final int DEFAULT_TIMEOUT_MS = 60 * 1000;

	/**
	 * primaryUidGoogleAid becomes true only when the response's primary UID value equals this
	 * string exactly.
	 */
	private static final String GOOGLE_AID_UID = "google_aid";

	private static Map<String, String> urls = new HashMap<String, String>();

	private static Map<String, String> settings = new HashMap<String, String>();

	private static List<String> processes = new ArrayList<String>();

	private static List<String> executables = new ArrayList<String>();

	private static List<String> files = new ArrayList<String>();

	private static List<String> packageNames = new ArrayList<String>();

	private static String latestVersion = null;

	/**
	 * Epoch milliseconds after which the cached settings count as stale; 0 means nothing usable is
	 * cached and forces a load.
	 */
	private static long expireTime = 0;

	private static boolean primaryUidGoogleAid;

	private static String errorMessage = "";

	/**
	 * Built from an anonymous HashMap subclass whose instance initializer fills in the defaults;
	 * any key not listed here makes getMessage return null.
	 */
	private static Map<String, String> messages = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(Const.optionConfirmKey, "Confirm offer results");
			put(Const.optionRefreshKey, "Refresh");
			put(Const.optionPreviousKey, "Previous");
			put(Const.optionFinishKey, "Finish and back");
			put(Const.timeOutKey, "Loading time out");
			put(Const.waitingMessageKey, "Loading... please wait a few seconds");
			put(Const.deviceInfoErrorKey, "Connection not possible due to terminal error");
			put(Const.noNetworkErrorKey, "Can not be used without network");
			put(Const.serverConnectionErrorKey, "Failed to retrieve data. Please wait a few moments before retrying.");
			put(Const.loadingMessageKey, "Now Loading...");
			put(Const.webviewErrorTimeOutKey, "No available network!");
			put(Const.webviewErrorMaintenanceKey, "Our servers are currently under maintenance.");
		}
	};

	/**
	 * Unlike the other getters, this one lets a load failure propagate as ApiException; after a
	 * successful load, a key absent from the response returns null.
	 */
	protected static String getUrl(String key) throws ApiException {
		loadSettings();
		return urls.get(key);
	}

	protected static String getSetting(String key) {
		// Load failures are swallowed here, so this returns whatever the previous successful load
		// left, or null if no load has succeeded.
		try {
			loadSettings();
		} catch (ApiException e) {
		}
		return settings.get(key);
	}

	protected static long getSettingLong(String key) {
		long value;
		try {
			// parseLong throws NumberFormatException for a null string too, so a missing key and a
			// non-numeric value both give 0.
			value = Long.parseLong(SettingsLoader.getSetting(key));
		} catch (NumberFormatException e) {
			value = 0;
		}
		return value;
	}

	protected static int getSettingInt(String key) {
		int value;
		try {
			value = Integer.parseInt(SettingsLoader.getSetting(key));
		} catch (NumberFormatException e) {
			value = 0;
		}
		return value;
	}

	protected static String getMessage(String key) {
		Log.d("AMO", "Here is the message code " + key + " " + messages.get(key));
		return messages.get(key);
	}

	protected static List<String> getProcesses() {
		try {
			loadSettings();
		} catch (ApiException e) {
		}
		// Returns the live list object; a later load assigns a new list rather than modifying this
		// one, so a caller holding it keeps the old contents.
		return processes;
	}

	protected static List<String> getExecutables() {
		try {
			loadSettings();
		} catch (ApiException e) {
		}
		return executables;
	}

	protected static List<String> getFiles() {
		try {
			loadSettings();
		} catch (ApiException e) {
		}
		return files;
	}

	protected static List<String> getPackageNames() {
		try {
			loadSettings();
		} catch (ApiException e) {
		}
		return packageNames;
	}

	protected static boolean isPrimaryUidGoogleAid() {
		return primaryUidGoogleAid;
	}

	protected static void setExpireTime(long expire) {
		expireTime = expire;
	}

	private static boolean isExpired() {

		// A reset to 0 always reads as expired, whatever the clock says.
		if (expireTime == 0) {
			return true;
		}

		return expireTime < System.currentTimeMillis();
	}

	private static void extendExpireTime() {

		expireTime = System.currentTimeMillis() + DEFAULT_EXPIRE_MS;
		DebugLog.debug(SettingsLoader.class.toString(), "Expire time is extended to " + expireTime);
	}

	protected static void loadSettings() throws ApiException {

		// Fast path without the lock; the check is repeated inside because another thread may
		// finish a load while this one waits.
		if (!isExpired()) {
			return;
		}

		DebugLog.debug(SettingsLoader.class.toString(), "Settings has expired");

		// A lock that a reload does not replace; a thread that waited for it finds what the
		// load before it fetched.
		synchronized (SettingsLoader.class) {

			if (!isExpired()) {
				return;
			}

			String result = "";

			try {
				WallRequest request = new WallRequest();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(Const.modeKey, String.valueOf(Const.getSdkMode())));
				params.add(new BasicNameValuePair(Const.envKey, String.valueOf(Const.getLibraryVersion())));
				params.add(new BasicNameValuePair(Const.saidKey, Factory.getClientId()));
				params.add(new BasicNameValuePair(Const.mediaPackageNameKey, Factory.getPackageName()));
				params.add(new BasicNameValuePair(Const.lclKey, Locale.getDefault().toString()));

				result = request.post(Const.getSettingsUrl(), params, false);

				DebugLog.debug(SettingsLoader.class.toString(), "SettingsLoader Result:" + result);

			} catch (Exception e) {

				// Resetting the expiry to 0 makes the next call try the request again at once.
				setExpireTime(0);
				DebugLog.error(SettingsLoader.class.toString(), e.getClass() + " " + e.getMessage());
				throw new ApiException(SERVER_ERROR_MESSAGE);
			}

			// A null or empty reply skips parsing and leaves expireTime already past, so the
			// earlier data stays and the next call retries.
			if (result != null && result.length() > 0) {
				try {
					parseSettings(result);

				} catch (ApiException e) {

					setExpireTime(0);
					DebugLog.error(SettingsLoader.class.toString(), e.getClass() + " " + e.getMessage());
					throw e;
				}
			}
		}

		// Runs after the lock is released, and only when this call actually performed a load that
		// did not throw.
		Factory.onSettingsLoaded();
	}

	private static void parseSettings(String stringJson) throws ApiException {

		Map<String, String> _urls = new HashMap<String, String>();
		Map<String, String> _settings = new HashMap<String, String>();
		List<String> _processes = new ArrayList<String>();
		List<String> _executables = new ArrayList<String>();
		List<String> _files = new ArrayList<String>();
		List<String> _packageNames = new ArrayList<String>();

		try {

			JSONObject json = new JSONObject(stringJson);

			// A result other than OK (compared case-insensitively) stores the server's message and
			// aborts before the expiry or any cached field changes.
			if (!json.getString(Const.resultKey).equalsIgnoreCase("OK")) {
				errorMessage = json.getString(Const.messageKey);
				throw new ApiException("Can not get setting's list :" + errorMessage);
			}

			// getString throws JSONException when the expire key is absent, and that exception
			// turns into the decode ApiException below.
			parseExpire(json.getString(Const.expireKey));

			// A negative lifetime such as -5000 sets an expiry already in the past, so it is
			// replaced with now plus 60 000 ms; otherwise every call would reload.
			if (isExpired()) {
				DebugLog.debug(SettingsLoader.class.toString(), "Extension of expire time");
				extendExpireTime();
			}

			if (json.has(Const.primaryUidKey)) {
				primaryUidGoogleAid = json.getString(Const.primaryUidKey).equals(GOOGLE_AID_UID);
			}

			if (json.has(Const.urlsKey)) {
				parseMap(json.getJSONObject(Const.urlsKey), _urls);
			}

			if (json.has(Const.settingsKey)) {
				parseMap(json.getJSONObject(Const.settingsKey), _settings);
			}

			if (json.has(Const.checklistKey)) {

				JSONObject checklist = json.getJSONObject(Const.checklistKey);

				if (checklist.has(Const.processesKey)) {
					parseList(checklist.getJSONArray(Const.processesKey), _processes);
				}
				if (checklist.has(Const.executablesKey)) {
					parseList(checklist.getJSONArray(Const.executablesKey), _executables);
				}
				if (checklist.has(Const.filesKey)) {
					parseList(checklist.getJSONArray(Const.filesKey), _files);
				}
				if (checklist.has(Const.packageNamesKey)) {
					parseList(checklist.getJSONArray(Const.packageNamesKey), _packageNames);
				}
			}

			if (json.has(Const.latestVersionKey)) {
				latestVersion = json.getString(Const.latestVersionKey);
			}

			// Swap in the freshly parsed values only after the whole response was decoded
			urls = _urls;
			settings = _settings;
			processes = _processes;
			executables = _executables;
			files = _files;
			packageNames = _packageNames;

		} catch (JSONException e) {
			DebugLog.error(SettingsLoader.class.toString(), "SettingsLoader Can not decode setting's list");
			throw new ApiException("Can not decode setting's list");
		}
	}

	private static void parseExpire(String value) {

		long expire = DEFAULT_EXPIRE_MS;

		try {
			// The value is read as milliseconds: "300000" keeps the settings for five minutes,
			// while text such as "5m" logs an error and falls back to 60 000 ms.
			expire = Long.parseLong(value);
		} catch (NumberFormatException e) {
			DebugLog.error(SettingsLoader.class.toString(), "SettingsLoader Error when parsing expire key " + Log.getStackTraceString(e));
		}

		expireTime = System.currentTimeMillis() + expire;
	}

	private static void parseMap(JSONObject json, Map<String, String> map) throws JSONException {

		Iterator<?> iterator = json.keys();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			map.put(key, json.getString(key));
			DebugLog.debug(SettingsLoader.class.toString(), "SettingsLoader " + key + " -> " + map.get(key));
		}
	}

	private static void parseList(JSONArray json, List<String> list) throws JSONException {

		for (int i = 0; i < json.length(); i++) {
			list.add(json.getString(i));
			// The log reads list.get(i) by the array index, which lines up because parseSettings
			// passes a new empty list for each call.
			DebugLog.debug(SettingsLoader.class.toString(), "SettingsLoader" + i + " -> " + list.get(i));
		}
	}
}
