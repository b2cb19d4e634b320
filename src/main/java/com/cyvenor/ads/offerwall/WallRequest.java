package com.cyvenor.ads.offerwall;

import android.os.Build;
import android.text.TextUtils;

import com.cyvenor.common.ApiException;
import com.cyvenor.common.DebugLog;
import com.cyvenor.common.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class that provides convenient HTTP(GET/POST) implementation for Offerwall
 */
public class WallRequest {
    /** HTTP connector instance */
    private final HttpClient httpClient = new HttpClient();
    
    /**
     * Constructor
     */
    protected WallRequest() {
    }
    
    /**
     * Sends HTTP request
     * 
     * @param postUrl
     *                  Request Url
     * @param params
     *                  Request parameters
     * @param isCommonRequest
     *                  true if common parameters is required
     * @return
     *          String of response
     * @throws ApiException
     *          Exception thrown when request is failed to send 
     */
    protected String post(String postUrl, List<NameValuePair> params, 
            boolean isCommonRequest) throws ApiException {
        if(isCommonRequest) {
            addCommonParams(params);
        }
        String request = encodeParams(params);
        if(request.length() > 0) {
            DebugLog.debug(WallRequest.class.toString(), request);
        }
        DebugLog.debug(WallRequest.class.toString(), "postUrl=" + postUrl);
        return httpClient.request(postUrl, request,
                "application/x-www-form-urlencoded", "POST").body;
    }
    
    /**
     * Sends HTTP request
     * 
     * @param getUrl
     *                  Request Url
     * @param params
     *                  Request parameters
     * @param isCommonRequest
     *                  true if common parameters is required
     * @return
     *          String of response
     * @throws ApiException
     *          Exception thrown when request is failed to send 
     */
    protected String get(String getUrl, List<NameValuePair> params, 
            boolean isCommonRequest) throws ApiException {
        String url = buildUrl(getUrl, params, isCommonRequest);
        return httpClient.request(url,
                "application/x-www-form-urlencoded").body;
    }
    
    /**
     * Creates URL String including HTTP parameters
     * 
     * @param url
     *                  URL before encoding parameters
     * @param params
     *                  Request parameters
     * @param isCommonRequest
     *                  true if common parameters is required
     * @return
     */
    protected String buildUrl(String url, List<NameValuePair> params, boolean isCommonRequest) {
        if(isCommonRequest) {
            addCommonParams(params);
        }
        StringBuffer urlBuffer = new StringBuffer(url);
        if(params != null && params.size() > 0) {
            boolean isFirst = true;
            urlBuffer.append("?");
            for(NameValuePair param : params) {
                if(!isFirst) {
                    urlBuffer.append("&");
                }
                urlBuffer.append(encode(param.getName())).append("=").append(encode(param.getValue()));
                isFirst = false;
            }
        }
        return urlBuffer.toString();
    }
    
    /**
     * Add HTTP parameters to request common parameters
     * 
     * @param params
     *                  Request parameters before adding common parameters
     */
    protected void addCommonParams(List<NameValuePair> params) {
        
        DebugLog.debug(WallRequest.class.toString(), getOsInfo());
        
        // Request parameters
        params.add(new BasicNameValuePair(Const.envKey, String.valueOf(Const.getLibraryVersion())));
        params.add(new BasicNameValuePair(Const.saidKey, Factory.getClientId()));
        params.add(new BasicNameValuePair(Const.lclKey, Locale.getDefault().toString()));

        boolean useGoogleAid = !((Factory.getAdvertisingId() == null) || (Factory.getAdvertisingId().length() == 0)) && SettingsLoader.isPrimaryUidGoogleAid();
        if (useGoogleAid == false) {
        	// Load Android ID
	        if (Factory.getAndroidId() == null || Factory.getAndroidId().length() == 0) {
	            Factory.loadAndroidId();
	        }
	        params.add(new BasicNameValuePair(Const.midKey, Factory.getAndroidId()));
        }
        params.add(new BasicNameValuePair(Const.googleAidKey, Factory.getAdvertisingId()));
        params.add(new BasicNameValuePair(Const.googleAdTrackingKey, Factory.isLimitAdTracking() ? String.valueOf(1) : String.valueOf(0)));
        params.add(new BasicNameValuePair("net_op", Factory.getNetworkOperator()));
        params.add(new BasicNameValuePair("net_op_name", Factory.getNetworkOperatorName()));
        params.add(new BasicNameValuePair("sim_op", Factory.getSimOperator()));
        params.add(new BasicNameValuePair("sim_op_name", Factory.getSimOperatorName()));
        params.add(new BasicNameValuePair(Const.mediaPackageNameKey, Factory.getPackageName()));
        params.add(new BasicNameValuePair("os", getOsInfo()));
        params.add(new BasicNameValuePair("sdkv", Const.SDK_VERSION));
        params.add(new BasicNameValuePair("t", String.valueOf(System.currentTimeMillis() / 1000)));
        if (Const.SDK_MODE_TEST == Const.getSdkMode()) {
            params.add(new BasicNameValuePair(Const.testModeKey, String.valueOf(1)));
        }
        addInvalidChecks(params, Const.invalids1Key);
        addInvalidChecks(params, Const.invalids2Key);
        addInvalidChecks(params, Const.invalids3Key);
        addInvalidChecks(params, Const.invalids4Key);
        
        String configCode = Const.getConfigCode();
        if (configCode != null) {
            params.add(new BasicNameValuePair("countryCode", configCode));
        }
    }

	private static void addInvalidChecks(List<NameValuePair> params, String key) {
		List<String> list = Factory.getInvalidChecks().get(key);
        if (list != null && !list.isEmpty()) {
        	params.add(new BasicNameValuePair(key, TextUtils.join(",", list)));
        }
	}

    /**
     * Encodes request parameters as a form body string
     * 
     * @param params
     *                  Request parameters
     * @return Request parameters string
     */
    private static String encodeParams(List<NameValuePair> params) {
        final StringBuilder result = new StringBuilder();

        for (final NameValuePair param : params) {
            if (result.length() != 0) {
                result.append("&");
            }
            result.append(encode(param.getName())).append("=").append(encode(param.getValue()));
        }
        return result.toString();
    }

    /**
     * Implode Build fields
     * 
     */
    protected String getOsInfo() {
        StringBuffer osStr = new StringBuffer();
        osStr.append("Android");

        if (null == Build.VERSION.RELEASE) {
        	osStr.append(";");
        } else {
        	osStr.append(Build.VERSION.RELEASE).append(";");
        }

        if (null == Build.VERSION.INCREMENTAL) {
        	osStr.append(";");
        } else {
        	osStr.append(Build.VERSION.INCREMENTAL).append(";");
        }

        osStr.append(Build.VERSION.SDK_INT).append(";");
        
        if (null == Build.BRAND) {
        	osStr.append(";");
        } else {
        	osStr.append(Build.BRAND).append(";");
        }

        if (null == Build.DEVICE) {
        	osStr.append(";");
        } else {
        	osStr.append(Build.DEVICE).append(";");
        }

        if (null == Build.MODEL) {
        	osStr.append(";");
        } else {
        	osStr.append(Build.MODEL).append(";");
        }

        if (null == Build.PRODUCT) {
        	osStr.append(";");
        } else {
        	osStr.append(Build.PRODUCT).append(";");
        }

        if (null == Build.FINGERPRINT) {
        	osStr.append(";");
        } else {
        	osStr.append(Build.FINGERPRINT).append(";");
        }

        return osStr.toString();
    }

	private static String encode(final String value) {
		try {
			// A value that is not there is sent empty, not as "null"
			String stringValue = null == value ? "" : value;
			return URLEncoder.encode(stringValue, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
