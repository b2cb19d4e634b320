/*
 * Holds one ad's display, click and conversion data as parsed from a server JSON object by
 * buildFromJSON, and writes it back out in three shapes: the full record via toJson, a request
 * body via toQueryString and an identifying subset via toPartialJson. As a Notification it
 * decides, through isEligible and shouldSave, whether an install-tracked ad should be reported or
 * kept, and onNotified turns both off once the report is done. Several methods read package,
 * install and config data from AdSpot.getManager(), so they need AdSpot.initialize to have run.
 */
package com.cyvenor.ads;

import com.cyvenor.common.DebugLog;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.Utils;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告表示、クリック、コンバージョン情報を表すオブジェクトです。
 */
final class AdItem implements com.cyvenor.common.Notification {
	/**
	 * Values of detectVia: the ad's app is installed and is opened (1), or is not installed yet
	 * and is to be installed (2).
	 */
	protected static final int DETECT_VIA_OPEN=1;
    /**
     * The install values of both codes are the only ones isEligible and shouldSave accept; the
     * open and purchase values are never compared in this class.
     */
    protected static final int DETECT_VIA_INSTALL=2;
	protected static final int CONVERSION_ACTION_OPEN=1;
	protected static final int CONVERSION_ACTION_INSTALL=2;
	protected static final int CONVERSION_ACTION_PURCHASE=3;
	/**
	 * JSON field names shared by buildFromJSON and the three writers; renaming one changes both
	 * what is parsed and what is sent.
	 */
	private static final String KEY_AD_TYPE="ad_type";
	private static final String KEY_CODE="code";
	private static final String KEY_CONVERSION_ACTION="conversion_action";
	private static final String KEY_DETECT_VIA="detect_via";
	private static final String KEY_CREATIVE_ID="creative_id";
	private static final String KEY_IMAGE_URL="image_url";
	private static final String KEY_DETECT_VALUE="detect_value";
	private static final String KEY_IMPRESSION_ID="impression_id";
	private static final String KEY_CREATION_TIME="creation_time";
	private static final String KEY_CLICK="click";
	private static final String KEY_DEVICE_ID="device_id";
	private static final String KEY_DEVICE_ID_TYPE="device_id_type";
	private static final String KEY_SPOT_CODE="spot_code";
	private static final String KEY_CREATIVE_TYPE="creative_type";
	private static final String KEY_DEFAULT="default";
	private static final String KEY_FILL_EMPTY="fill_empty";
	private static final String KEY_IMP="imp";
	private static final String KEY_PKG_ID="pkg_id";
	private static final String KEY_SDK="sdk";
	private static final String KEY_OS_NAME="os_name";
	private static final String KEY_LOCALE="locale";
	private static final String KEY_INSTALL="install";
	/**
	 * Placeholders that getInstallUrl replaces in the configured install URL template.
	 */
	private static final String AD_CODE_PLACEHOLDER="{ad_code}";
	private static final String APP_KEY_PLACEHOLDER="{app_key}";
	
	/** 広告タイプ */
	private int adType;
	/** 広告コード */
	private String code;
	/** コンバージョン動作 */
	private int conversionAction;
	/** インプレッション発生動作 */
	private int detectVia;
	/** クリエイティブID */
	private int creativeId;
	/** 画像URL */
	private String imageUrl;
	/** インプレッション発生値 */
	private String detectValue;
	/** 広告IMP */
	private String impressionId;
	/** クリックID */
	private String clickId;
	/** 広告IMPの作成時刻 UNIX TIME */
	private long creationTime;
	/**
	 * Set only when the JSON has "default" equal to 1; none of the writers outputs it.
	 */
	private boolean defaultAd;
	/**
	 * Set from the mere presence of "fill_empty"; a true value keeps the ad out of both isEligible
	 * and shouldSave.
	 */
	private boolean fillEmpty;
	/**
	 * Becomes true in onNotified, after which isEligible and shouldSave both return false.
	 */
	private boolean notified;
	/** 端末ID */
	private String deviceId;
	/** 端末ID種別 */
	private String deviceIdType;
	/** 広告枠コード */
	private String spotCode;
	/** クリエイティブ種別 */
	private int creativeType;
	/** 再送不可 */
	private boolean noRetry = false;
	
	/**
	 * Instances come only from buildFromJSON.
	 */
	private AdItem() { }
	  
	protected int getAdType() {
		return adType;
	}
	protected void setAdType(int adType) {
		this.adType = adType;
	}
	protected String getCode() {
		return code;
	}
	protected void setCode(String code) {
		this.code = code;
	}
	protected int getConversionAction() {
		return conversionAction;
	}
	protected void setConversionAction(int conversionAction) {
		this.conversionAction = conversionAction;
	}
	protected int getDetectVia() {
		return detectVia;
	}
	protected void setDetectVia(int detectVia) {
		this.detectVia = detectVia;
	}
	protected int getCreativeId() {
		return creativeId;
	}
	protected void setCreativeId(int creativeId) {
		this.creativeId = creativeId;
	}
	protected String getImageUrl() {
		return imageUrl;
	}
	protected void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	protected String getDetectValue() {
		return detectValue;
	}
	protected void setDetectValue(String detectValue) {
		this.detectValue = detectValue;
	}
	protected String getImpressionId() {
		return impressionId;
	}
	protected void setImpressionId(String impressionId) {
		this.impressionId = impressionId;
	}
	protected boolean isDefault() {
		return defaultAd;
	}
	protected void setDefault(boolean isDefault) {
		this.defaultAd = isDefault;
	}
	protected boolean isFillEmpty() {
		return fillEmpty;
	}
	protected void setFillEmpty(boolean isFillEmpty) {
		this.fillEmpty = isFillEmpty;
	}
	protected void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	/**
	 * Replaces any click id read from JSON with a new random UUID string.
	 */
	protected void generateClickId() {
		clickId = UUID.randomUUID().toString();
	}
	protected void setClick(String click) {
		this.clickId = click;
	}
	protected String getClick() {
		return clickId;
	}
	protected String getDeviceId() {
		return deviceId;
	}
	protected void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	protected String getDeviceIdType() {
		return deviceIdType;
	}
	protected void setDeviceIdType(String deviceIdType) {
		this.deviceIdType = deviceIdType;
	}
	protected String getSpotCode() {
		return spotCode;
	}
	protected void setSpotCode(String spotCode) {
		this.spotCode = spotCode;
	}
	protected int getCreativeType() {
		return creativeType;
	}
	protected void setCreativeType(int creativeType) {
		this.creativeType = creativeType;
	}
	
	/**
	 * サーバーから受け取ったJSONObjectから 広告情報オブジェクトであるAdオブジェクトを構築します。
	 * @param obj JSONObject形式のAd情報
	 * @return 広告情報オブジェクト
	 */
	public static AdItem buildFromJSON(JSONObject obj) {
        // An object without "ad_type" yields null without any other field being read.
        if (obj.has(KEY_AD_TYPE)) {
            try {
            	AdItem ad = new AdItem();
    			ad.setAdType(obj.getInt(KEY_AD_TYPE));
    			// code, conversion_action, detect_via, creative_id and detect_value are required;
    			// a missing or mistyped one throws JSONException, which drops the partly built ad
    			// so the method returns null.
    			ad.setCode(obj.getString(KEY_CODE));
    			ad.setConversionAction(obj.getInt(KEY_CONVERSION_ACTION));
    			ad.setDetectVia(obj.getInt(KEY_DETECT_VIA));
    			ad.setCreativeId(obj.getInt(KEY_CREATIVE_ID));
    			if (obj.has(KEY_IMAGE_URL)) {
    				ad.setImageUrl(obj.getString(KEY_IMAGE_URL));
    			}
    			ad.setDetectValue(obj.getString(KEY_DETECT_VALUE));
    			if (obj.has(KEY_IMPRESSION_ID)) {
    				ad.setImpressionId(obj.getString(KEY_IMPRESSION_ID));
    			}
    			// Creation time is kept in whole seconds, matching the fallback below.
    			if (obj.has(KEY_CREATION_TIME)) {
    				long creationTime = obj.getLong(KEY_CREATION_TIME);
    				ad.setCreationTime(creationTime);
    			} else {
    				// A missing time falls back to the current time in seconds; integer division
    				// truncates, so 5,999 ms gives 5.
    				ad.setCreationTime(System.currentTimeMillis()/1000L);
    			}
    			if (obj.has(KEY_CLICK)) {
    				ad.setClick(obj.getString(KEY_CLICK));
    			}
    			if (obj.has(KEY_DEVICE_ID)) {
    				ad.setDeviceId(obj.getString(KEY_DEVICE_ID));
    			}
    			if (obj.has(KEY_DEVICE_ID_TYPE)) {
    				ad.setDeviceIdType(obj.getString(KEY_DEVICE_ID_TYPE));
    			}
    			if (obj.has(KEY_SPOT_CODE)) {
    				ad.setSpotCode(obj.getString(KEY_SPOT_CODE));
    			}
    			if (obj.has(KEY_CREATIVE_TYPE)) {
    				ad.setCreativeType(obj.getInt(KEY_CREATIVE_TYPE));
    			}
    			// JSONから取得した場合はデフォルト広告の場合のみ
    			if (obj.has(KEY_DEFAULT) && (obj.getInt(KEY_DEFAULT) == 1)) {
    				ad.setDefault(true);
    			}
    			// Only presence is checked, so "fill_empty": false still sets the flag.
    			if (obj.has(KEY_FILL_EMPTY)) {
    				ad.setFillEmpty(true);
    			}
    			return ad;

            } catch (JSONException e) {
            	// Decoding errors are only logged; the caller sees null.
            	DebugLog.debug(AdItem.class.toString(), "Failed to decode Ad", e);
            }
        }
        return null;
	}
	
	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#toJson()
	 */
	@Override
	public JSONObject toJson() {
		// If a put throws, the object built so far is returned, not null.
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put(KEY_AD_TYPE, getAdType());
			obj.put(KEY_CODE, getCode());
			obj.put(KEY_CONVERSION_ACTION, getConversionAction());
			obj.put(KEY_DETECT_VIA, getDetectVia());
			obj.put(KEY_CREATIVE_ID, getCreativeId());
			// image_url and default are never written, so an ad rebuilt from this output has a
			// null image URL and is not marked default.
			obj.put(KEY_DETECT_VALUE, getDetectValue());
			obj.put(KEY_IMPRESSION_ID, getImpressionId());
			obj.put(KEY_CREATION_TIME, getCreationTime());
			if (getClick() != null) {
				obj.put(KEY_CLICK, getClick());	
			}
			if (getDeviceId() != null) {
				obj.put(KEY_DEVICE_ID, getDeviceId());
			}
			if (getDeviceIdType() != null) {
				obj.put(KEY_DEVICE_ID_TYPE, getDeviceIdType());
			}
			if (getSpotCode() != null) {
				obj.put(KEY_SPOT_CODE, getSpotCode());
			}
			// Always written, as 0 when never set; buildFromJSON reads it back either way.
			obj.put(KEY_CREATIVE_TYPE, getCreativeType());
			// Written only when true, since buildFromJSON treats any "fill_empty" key as true.
			if (isFillEmpty()) {
				obj.put(KEY_FILL_EMPTY, true);
			}
		} catch (JSONException e) {
			DebugLog.debug(AdItem.class.toString(), "Failed to build json object", e);
		}
		return obj;
	}

	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#toQueryString()
	 */
	@Override
	public String toQueryString() {
		// The result is JSON text, not a URL query string; ad_type and creative_type go in as
		// strings rather than numbers.
		JSONObject param = new JSONObject();
		try {
			param.put(KEY_DEVICE_ID, getDeviceId());
			param.put(KEY_DEVICE_ID_TYPE, getDeviceIdType());
			param.put(KEY_IMP, getImpressionId());
			param.put(KEY_CLICK, getClick());
			param.put(KEY_AD_TYPE, String.valueOf(getAdType()));
			param.put(KEY_SPOT_CODE, getSpotCode());
			// The package name comes from the AdSpot manager, so AdSpot must already be
			// initialized.
			param.put(KEY_PKG_ID, AdSpot.getManager().getPackageName());
			param.put(KEY_LOCALE, Locale.getDefault().toString());
			param.put(KEY_OS_NAME, "Android");
			param.put(KEY_SDK, Utils.getSdkVersion());
			param.put(KEY_CREATIVE_TYPE, String.valueOf(getCreativeType()));
		} catch (JSONException e) {
			// A failed put is logged and the fields added so far are still returned.
			DebugLog.error(AdItem.class.toString(), "Error while getting Ad query content");
		}
		return param.toString();
	}

	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#isEligible(java.util.List)
	 */
	@Override
	public boolean isEligible(List<com.cyvenor.common.Notification> notificationList) {
		// Eligible means: not fill-empty, detected and converted by install, no ImpressionRequest
		// with the same impression id in the list, the package named by detectValue now installed,
		// and not yet notified. The && chain stops at the first false term, so the package lookup
		// runs only for ads that pass the cheaper field checks.
		return (fillEmpty == false &&
				detectVia == DETECT_VIA_INSTALL &&
				conversionAction == CONVERSION_ACTION_INSTALL &&
				!hasMatchingImpression(notificationList) &&
				AdSpot.getManager().isPackageInstalled(detectValue) &&
				notified == false
				);
	}

	/**
	 * この広告に対応するインプレッションが一覧に含まれているか判定します。
	 */
	private boolean hasMatchingImpression(List<com.cyvenor.common.Notification> notificationList) {
		// Stops at the first match; an empty list gives false.
		for (com.cyvenor.common.Notification notification : notificationList) {
			// An ad without an impression id matches none. Only ImpressionRequest entries are compared.
			if (notification instanceof ImpressionRequest && this.impressionId != null &&
					this.impressionId.equals(((ImpressionRequest)notification).getImpressionId())) {
				DebugLog.debug(AdItem.class.toString(), "Found the Impression corresponding to this instance " + this.impressionId);
				return true;
			}
		}
		return false;
	}
	
	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#onNotified(org.json.JSONObject)
	 */
	@Override
	public void onNotified(JSONObject json) {
		// The response body is not used; only the flag matters.
		notified = true;
		return;
	}
	
	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#setNoRetry(boolean)
	 */
	@Override
	public void setNoRetry(boolean value) {
		// noRetry is read by shouldSave only, not by isEligible.
		this.noRetry = value;
	}
	
	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#getTag()
	 */
	@Override
	public String getTag() {
		// Class.toString() gives the class name prefixed with "class ".
		return AdItem.class.toString();
	}
	
	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#shouldSave()
	 */
	@Override
	public boolean shouldSave() {
		DebugLog.debug("Ad", "toSave? " +
		                 "detectVia:" + detectVia +
		                 " conversionAction:" + conversionAction +
		                 " !notified:" + !notified +
		                 " !noRetry:" + !noRetry +
		                 " result:" + (detectVia == DETECT_VIA_INSTALL
					                    && conversionAction == CONVERSION_ACTION_INSTALL
					                    && notified == false
					                    && noRetry == false));
		// The same field checks as isEligible plus noRetry, but without the impression and
		// installed-package checks, so an ad can be kept before its package is installed.
		return (fillEmpty == false &&
				detectVia == DETECT_VIA_INSTALL &&
				conversionAction == CONVERSION_ACTION_INSTALL &&
				notified == false &&
				noRetry == false
				);
	}
	
	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#getCreationTime()
	 */
	@Override
	public long getCreationTime() {
		// In seconds, as set in buildFromJSON.
		return creationTime;
	}
	
	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#getValidity()
	 */
	@Override
	public long getValidity() {
		// Read from the manager's config on every call rather than cached.
		return AdSpot.getManager().getConfig().getLong("ads.notif.validity");
	}

	/** (非 Javadoc)
	 * @see com.cyvenor.common.Notification#getInstallUrl()
	 */
	@Override
	public String getInstallUrl() {
		// A null or empty template yields null. Otherwise both placeholders are replaced wherever
		// they occur; for example "x?a={app_key}&c={ad_code}" with code "AB" becomes "x?a=" plus
		// the application id plus "&c=AB".
		String urlTemplate = AdSpot.getManager().getConfig().getString(KEY_INSTALL);
		if (urlTemplate == null || urlTemplate.length() <= 0) {
			return null;
		} else {
			return urlTemplate.replace(APP_KEY_PLACEHOLDER, Cyvenor.getApplicationId()).replace(AD_CODE_PLACEHOLDER, getCode());
		}
	}
	
	/**
	 * Only the six fields that identify the ad and its kind, with no ids, times or device data; on
	 * a failed put, the fields added so far are returned.
	 */
	public JSONObject toPartialJson() {
    	JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put(KEY_AD_TYPE, getAdType());
			obj.put(KEY_CREATIVE_TYPE, getCreativeType());
			obj.put(KEY_CODE, getCode());
			obj.put(KEY_CONVERSION_ACTION, getConversionAction());
			obj.put(KEY_DETECT_VIA, getDetectVia());
			obj.put(KEY_CREATIVE_ID, getCreativeId());
		} catch (JSONException e) {
			DebugLog.debug(AdItem.class.toString(), "Failed to build json object", e);
		}
		return obj;
	}
}
