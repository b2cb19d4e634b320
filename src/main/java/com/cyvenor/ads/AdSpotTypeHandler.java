package com.cyvenor.ads;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cyvenor.common.AdvertisingIdHandler;
import com.cyvenor.common.ApiException;
import com.cyvenor.common.Config;
import com.cyvenor.common.DebugLog;
import com.cyvenor.common.HttpClient;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Ad type specific data handler.
 */
final class AdSpotTypeHandler implements Runnable {

	/**
	 * Ordered by creation sequence, so the PriorityBlockingQueue serves tasks first in, first out.
	 */
	class AdFetchTask implements Comparable<AdFetchTask> {

		// Order of the the call (only used to ensure constant behaviour in the
		// PriorityBlockingQueue)
		private final long order;

		// The previous ad code and type (null if not available)
		private final String prevAdCode;
		private final String prevAdType;

		protected final AdSpotView adView;

		protected AdFetchTask(AdSpotView adView, String prevAdType,
				String prevAdCode) {
			this.adView = adView;
			this.prevAdType = prevAdType;
			this.prevAdCode = prevAdCode;
			// Taken at construction. enqueueRequest is synchronized, so queue order matches
			// sequence order.
			order = sequenceCounter.incrementAndGet();
		}

		/**
		 * Fetch the data associated with this task.
		 */
		protected void fetchAds() {
			final String url = buildListUrl();
			int errorCode = AdSpotListener.SHOW_ERROR_NO_APPLICATION;
			// With no list URL, no request is sent, and the view gets the failure path with
			// SHOW_ERROR_NO_APPLICATION.
			if (url != null && url.length() > 0) {
				try {
					final HttpClient.HttpResponse response = httpClient.request(url,
							"application/x-www-form-urlencoded");
					// Can only go on if we have valid JSON data
					if (response.statusCode != 200
							|| !response.resultCode.equals(String.valueOf(200))
							|| response.json == null) {
						DebugLog.error("Failed to get ads - code:"
								+ response.statusCode + " no retry? "
								+ response.noRetry);
						DebugLog.error(AdSpotTypeHandler.class.toString(),
								"Error while getting ads : "
										+ response.statusCode + " - "
										+ response.message);
						if (response.noRetry) {
							// Even with noRetry, the failure path below still runs.
							adView.setHideAfterLoad(true);
						}
					} else {
						// Check the settings
						applySettings(response.json);

						final String html = extractHtml(response.json);
						final List<AdItem> items = parseAds(response.json,
								adView.getAdSlotCount());

						// Both html and at least one ad are required. Otherwise the error code is
						// SHOW_NOTICE_NO_QUALIFIED_APP, while HTTP and API failures leave it at
						// SHOW_ERROR_NO_APPLICATION.
						if (html != null && !items.isEmpty()) {
							// Data completed, it goes on
							adView.onAdsLoaded(html, items);
							// Returning here skips the failure path below.
							return;
						} else {
							errorCode = AdSpotListener.SHOW_NOTICE_NO_QUALIFIED_APP;
						}
					}
				} catch (ApiException e) {
					DebugLog.error("Failed to get ads - message:" + e.getMessage());
					DebugLog.debug(AdSpotTypeHandler.class.toString(),
							"Failed to get ad", e);
				}
			}

			// The data loading have failed. We set the refresh delay if it is
			// not set yet then notify.
			adView.setRefreshSecondsIfUnset(config.getLong("ads.api.retry"));
			adView.onAdsFailed(errorCode);
		}

		// Applies the settings to the given ad spot view
		private void applySettings(JSONObject json) {
			// If we have some, parse them
			try {
				if (json.has(KEY_SETTINGS)) {
					JSONObject settings = json.getJSONObject(KEY_SETTINGS);
					// Set the refresh rate if there is one
					if (settings.has(KEY_REFRESH_RATE)) {
						adView.setRefreshSeconds(settings
								.getLong(KEY_REFRESH_RATE));
					}
					// Ask to stop the refresh if asked
					if (settings.has(KEY_STOP)
							&& settings.getInt(KEY_STOP) == 1) {
						adView.setHideAfterLoad(true);
					}
				}
			} catch (JSONException e) {
				DebugLog.error("Failed to get settings - message:" + e.getMessage());
			}
		}

		private String extractHtml(JSONObject json) {
			String html = null;
			// Try to get the html code
			if (json.has(KEY_HTML)) {
				try {
					html = json.getString(KEY_HTML);
				} catch (JSONException e) {
					// Failure, goes on without html
					DebugLog.error("Failed to decode html - message:"
							+ e.getMessage());
				}
			}
			return html;
		}

		// Parses the ads of the given JSON
		private List<AdItem> parseAds(JSONObject json, int maxResults) {
			final List<AdItem> items = new ArrayList<AdItem>();
			// Get the corresponding ads
			if (json.has(KEY_ADS)) {
				try {
					// Get the creative type
					final int creativeType = json.getInt(KEY_CREATIVE_TYPE);
					// Build the ad data
					final JSONArray ads = json.getJSONArray(KEY_ADS);
					int index = 0;
					// Stops at maxResults. A JSONException part way through keeps the items
					// already added.
					for (; index < ads.length() && items.size() < maxResults; index++) {
						final AdItem item = AdItem.buildFromJSON(ads
								.getJSONObject(index));
						// We keep only the installed or uninstalled ads
						if (item != null
								&& (isInstallTarget(item) || isOpenEligible(item))) {
							DebugLog.debug(AdSpotTypeHandler.class.toString(),
									item.getDetectValue() + " can be displayed");
							item.setCreativeType(creativeType);
							items.add(item);
						}
					}
					
					// If it's empty (no install, no existing app)
					if (items.size() == 0) {
						index = 0;
						for (; index < ads.length()
								&& items.size() < maxResults; index++) {
							final AdItem item = AdItem.buildFromJSON(ads
									.getJSONObject(index));
							if (item != null && item.isDefault()) {
								DebugLog.debug(AdSpotTypeHandler.class.toString(),
										item.getDetectValue()
												+ " is used as default value");
								item.setFillEmpty(true);
								items.add(item);
							}
						}
						
					}
				} catch (JSONException e) {
					DebugLog.error("Failed to decode ads - message:"
							+ e.getMessage());
				}
			}
			return items;
		}

		// Target type 2: the app must not be installed
		private boolean isInstallTarget(AdItem item) {
			return item.getDetectVia() == AdItem.DETECT_VIA_INSTALL
					&& !AdSpot.getManager().isPackageInstalled(item.getDetectValue());
		}

		// Target type 1: the app must be installed
		private boolean isOpenEligible(AdItem item) {
			return item.getDetectVia() == AdItem.DETECT_VIA_OPEN
					&& AdSpot.getManager().isPackageInstalled(item.getDetectValue());
		}

		public int compareOrder(AdFetchTask other) {
			// A lower order sorts first.
			return Long.compare(order, other.order);
		}

		/**
		 * Generates the request ready URL to request ads.
		 * 
		 * @return an URL for ads request.
		 */
		private String buildListUrl() {
			// Returns the template unchanged when it is null or empty.
			final String url = config.getString(LIST_KEY);
			String result = url;
			if (url != null && url.length() > 0) {
				result = url
						.replace(APP_KEY_TOKEN, Cyvenor.getApplicationId())
						.replace(SPOT_CODE_TOKEN,
								String.valueOf(adView.getSpotCode()));
				
				String deviceId = advertisingIdHandler.getAdvertisingId();
				String deviceIdType = GOOGLE_AID_TYPE;
				// Without an advertising id, ANDROID_ID is sent instead, tagged as android_id.
				if (deviceId == null || deviceId.length() == 0) {
					Log.e("AnalyticsSDK", "Failed to get Google Advertising Id");
					deviceId = Settings.Secure.getString(contentResolver,
							Settings.Secure.ANDROID_ID);
					deviceIdType = ANDROID_ID_TYPE;
				}

				// appendQueryParameter encodes each value.
				final Uri.Builder builder = Uri.parse(result).buildUpon()
						.appendQueryParameter(PARAM_DEVICE_ID, deviceId)
						.appendQueryParameter(PARAM_DEVICE_ID_TYPE, deviceIdType)
						.appendQueryParameter(PARAM_DEVICE_MODEL, Build.MODEL)
						.appendQueryParameter(PARAM_OS_VER,
								Build.VERSION.RELEASE)
						.appendQueryParameter(PARAM_OS_NAME, "Android")
						.appendQueryParameter(PARAM_PKG_ID,
								AdSpot.getManager().getPackageName())
						.appendQueryParameter(PARAM_ADS_COUNT,
								String.valueOf(adView.getAdSlotCount()))
						.appendQueryParameter(PARAM_LOCALE,
								Locale.getDefault().toString())
						.appendQueryParameter(PARAM_SDK, Utils.getSdkVersion())
						.appendQueryParameter(
								PARAM_LIMIT_AD_TRACKING,
								advertisingIdHandler.isLimitAdTrackingEnabled() ? "true" : "false");
				// If the last creative and type is available, we set it in the
				// request
				if (prevAdCode != null && prevAdType != null) {
					builder.appendQueryParameter(PARAM_PREV_AD_CODE,
							prevAdCode).appendQueryParameter(PARAM_PREV_AD_TYPE,
							prevAdType);
				}

				result = builder.build().toString();
			}
			return result;
		}

		@Override
		public int compareTo(AdFetchTask another) {
			return this.compareOrder(another);
		}
	}

	// Settings
	private static final String LIST_KEY = "list";
	private static final String CLICK_KEY = "click";

	// Tokens
	private static final String APP_KEY_TOKEN = "{app_key}";
	private static final String SPOT_CODE_TOKEN = "{spot_code}";
	private static final String AD_CODE_TOKEN = "{ad_code}";

	// Parameter names
	private static final String PARAM_DEVICE_ID = "device_id";
	private static final String PARAM_DEVICE_ID_TYPE = "device_id_type";
	private static final String GOOGLE_AID_TYPE = "google_aid";
	private static final String ANDROID_ID_TYPE = "android_id";
	private static final String PARAM_DEVICE_MODEL = "device_model";
	private static final String PARAM_OS_VER = "os_ver";
	private static final String PARAM_OS_NAME = "os_name";
	private static final String PARAM_LOCALE = "locale";
	private static final String PARAM_SDK = "sdk";
	private static final String PARAM_LIMIT_AD_TRACKING = "limit_ad_tracking";
	private static final String PARAM_ADS_COUNT = "ads_count";
	private static final String PARAM_PREV_AD_TYPE = "prev_ad_type";
	private static final String PARAM_PREV_AD_CODE = "prev_ad_code";
	private static final String PARAM_IMP = "imp";
	private static final String PARAM_CLICK = "click";
	private static final String PARAM_AD_TYPE = "ad_type";
	private static final String PARAM_SPOT_CODE = "spot_code";
	private static final String PARAM_PKG_ID = "pkg_id";
	private static final String PARAM_FILL_EMPTY = "fill_empty";

	// JSON keys for the response data
	private static final String KEY_SETTINGS = "settings";
	private static final String KEY_REFRESH_RATE = "refresh_rate";
	private static final String KEY_STOP = "stop";
	private static final String KEY_CREATIVE_TYPE = "creative_type";
	private static final String KEY_ADS = "ads";
	private static final String KEY_HTML = "html";

	private final ContentResolver contentResolver;

	private final int spotType;

	// Config for this component only
	private final Config config;

	private final AdvertisingIdHandler advertisingIdHandler;

	private final BlockingQueue<AdFetchTask> requestQueue;

	// Sequence of the enqueued tasks
	private final AtomicLong sequenceCounter = new AtomicLong(0);

	private final HttpClient httpClient;

	/**
	 * Written by another thread and read in run().
	 */
	private volatile boolean quit = false;
	
	protected AdSpotTypeHandler(Context context, int type, Config config) {
		this.spotType = type;
		this.config = config;
		this.requestQueue = new PriorityBlockingQueue<AdFetchTask>();
		this.httpClient = new HttpClient();
		this.advertisingIdHandler = AdvertisingIdHandler.getInstance(context);

		this.contentResolver = context.getContentResolver();
	}

	/**
	 * The flag is checked only when take() is interrupted. Quitting therefore also needs an
	 * interrupt of the handler thread.
	 */
	protected void requestQuit() {
		quit = true;
	}

	/**
	 * Handle data processing and view alerting for the associated view type.
	 */
	@Override
	public void run() {
		while (true) {
			AdFetchTask current;
			try {
				// The queue raises InterruptedException if the thread is
				// sollicited during the wait
				current = requestQueue.take();
				DebugLog.debug(AdSpotTypeHandler.class.toString(),
						"Handling call " + current.getClass().toString());
			} catch (InterruptedException e) {
				DebugLog.debug(AdSpotTypeHandler.class.toString(), "AdSpotTypeHandler has been interrupted");
				// We only exit the loop if requested to do so
				if (quit) {
					DebugLog.debug(AdSpotTypeHandler.class.toString(),
							"AdSpotTypeHandler is requested to quit");
					break;
				}
				// An interrupt without quit resumes waiting.
				continue;
			}
			// Fetches run one at a time per type on this thread. An unchecked exception from
			// fetchAds ends run().
			current.fetchAds();
		}
	}

	protected synchronized void enqueueRequest(AdSpotView view, String adType,
			String adCode) {
		requestQueue.add(new AdFetchTask(view, adType, adCode));
	}

	protected void sendAdRequest(String impId, String spotCode,
			List<AdItem> items) {
		// Get the advertising id, the Android id being used when it is missing
		String androidId = null;
		String advertisingId = advertisingIdHandler.getAdvertisingId();
		if (advertisingId == null || advertisingId.length() == 0) {
			androidId = Settings.Secure.getString(contentResolver,
					Settings.Secure.ANDROID_ID);
		}

		final ImpressionRequest request = ImpressionRequest.buildRequest(androidId, AdSpot.getManager().getPackageName(), advertisingId, items, impId, spotCode);
		if (request != null) {
			AdSpot.getManager().enqueueNotification(request);
		}
	}
	
	
	protected void applyAdvertisingId (AdItem item, String impId){
		String deviceId = advertisingIdHandler.getAdvertisingId();
		String deviceIdType = GOOGLE_AID_TYPE;
		if (deviceId == null || deviceId.length() == 0) {
			Log.e("AnalyticsSDK", "Failed to get Google Advertising Id");
			deviceId = Settings.Secure.getString(contentResolver,
					Settings.Secure.ANDROID_ID);
			deviceIdType = ANDROID_ID_TYPE;
		}
		item.setDeviceId(deviceId);
		item.setDeviceIdType(deviceIdType);
		item.setImpressionId(impId);
	}
	

	/**
	 * Returns the template unchanged when it is null or empty.
	 */
	protected String buildClickUrl(AdItem item, String spotCode) {
		final String url = config.getString(CLICK_KEY);
		String result = url;
		if (url != null && url.length() > 0) {
			result = url
					.replace(APP_KEY_TOKEN, Cyvenor.getApplicationId())
					.replace(AD_CODE_TOKEN, item.getCode());

			String deviceId = advertisingIdHandler.getAdvertisingId();
			String deviceIdType = GOOGLE_AID_TYPE;
			if (deviceId == null || deviceId.length() == 0) {
				Log.e("AnalyticsSDK", "Failed to get Google Advertising Id");
				deviceId = Settings.Secure.getString(contentResolver,
						Settings.Secure.ANDROID_ID);
				deviceIdType = ANDROID_ID_TYPE;
			}

			final Uri.Builder builder = Uri.parse(result).buildUpon()
					.appendQueryParameter(PARAM_DEVICE_ID, deviceId)
					.appendQueryParameter(PARAM_DEVICE_ID_TYPE, deviceIdType)
					.appendQueryParameter(PARAM_IMP, item.getImpressionId())
					.appendQueryParameter(PARAM_CLICK, item.getClick())
					.appendQueryParameter(PARAM_AD_TYPE,
							String.valueOf(item.getAdType()))
					.appendQueryParameter(PARAM_SPOT_CODE, spotCode)
					.appendQueryParameter(PARAM_PKG_ID,
							AdSpot.getManager().getPackageName())
							.appendQueryParameter(PARAM_LOCALE,
									Locale.getDefault().toString())
									.appendQueryParameter(PARAM_OS_NAME, "Android")
									.appendQueryParameter(PARAM_SDK, Utils.getSdkVersion());
			// fill_empty=1 is sent only for ads taken by the default pass of parseAds.
			if (item.isFillEmpty()) {
				DebugLog.debug(AdSpotTypeHandler.class.toString(), "Ad " + item.getDetectValue() + " is used to fill empty (default)");
				builder.appendQueryParameter(PARAM_FILL_EMPTY, String.valueOf(1));
			}

			result = builder.build().toString();
		}
		return result;
	}

}
