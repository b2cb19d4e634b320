/*
 * A RelativeLayout that hosts a single ad view, set up either from XML attributes in the SDK
 * namespace or from values passed in code. The XML constructor reads the spot code, resolves the
 * ad type and builds layout options before it loads anything; inside the layout editor it only
 * paints itself black. Loading runs on a background thread that asks the manager to create the
 * view, then posts to the UI thread so the view is added centred.
 */
package com.cyvenor.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cyvenor.common.DebugLog;

import java.util.HashMap;
import java.util.Map;

/** 
 * Base class for AdSpotContainers
 */
abstract class AdSpotContainer extends RelativeLayout {
	
	// Attribute names
	private static final String CODE_ATTR = "code";
	private static final String ORIENTATION_ATTR = "orientation";
	private static final String COUNT_ATTR = "count";
	private static final String FIT_PARENT_WIDTH_ATTR = "fitParentWidth";
	private static final String TYPE_ATTR = "type";
	
	// For the value of the "type" attribute
	private static final Map<String, Integer> TYPE_SIZES = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			// The keys are the accepted "type" attribute values; resolveType leaves the type
			// unchanged for any other value.
			put("normal", AdSpotFactory.TYPE_NORMAL);
			put("big", AdSpotFactory.TYPE_BIG);
			put("rectangle", AdSpotFactory.TYPE_RECTANGLE);
		}
	};
	
	/**
	 * Every attribute lookup in this class uses this namespace, so attributes under another prefix
	 * are ignored.
	 */
	protected static final String NAMESPACE = "http://www.cyvenor.com/sdk/android/com.cyvenor.ads";
	
	private final String spotCode;
	private final int    adType;
	final private SpotLayoutOptions options;
	
	/**
	 * Written on the loader thread while it holds the container's monitor, and read later on the
	 * UI thread by the posted Runnable.
	 */
	private AdSpotView adView;

	public AdSpotContainer (Context context, AttributeSet attrs, int adTypeParam) {
		super(context, attrs);
		spotCode = readCode(attrs);
		adType = resolveType(adTypeParam, attrs);
		options = readOptions(adTypeParam, attrs);
		// The editor preview gets a black placeholder and makes no network or manager calls.
		if (!isInEditMode()) loadAd();
		else setBackgroundColor(Color.BLACK);
	}

	/**
	 * Takes no attributes and loads at once, whether or not the view is in edit mode.
	 */
	public AdSpotContainer (Context context, SpotLayoutOptions opts, String code, int type) {
		super(context);
		spotCode = code;
		adType = type;
		options = opts;
		loadAd();
	}

	// Loads up the AdSpotView
	private void loadAd () {
		// This covers a missing code attribute (null) and a null AttributeSet (readCode returns
		// "").
		if(spotCode == null || spotCode.length() == 0) {
			DebugLog.error("Spot Code is empty so nothing can be displayed");
			return ;
		}
		new Thread() {
			@Override
			public void run () {
				synchronized(AdSpotContainer.this) {
					// Without a manager the container stays empty, and nothing retries the load.
					if (AdSpot.getManager() == null) {
						DebugLog.error("Cyvenor.initialize() should be called before to inflate.");
						return;
					}

					// Create the AdSpotView
					adView = AdSpot.getManager().createAdSpot(AdSpotContainer.this.getContext(), spotCode, adType, null, options, false);

					// Add it to the layout
					if(adView != null) {
						// The view is created on the background thread, but addView runs through
						// post on the UI thread.
						post(new Runnable() {
							@Override
							public void run () {
								// The parent check stops the view from being added a second time,
								// since addView rejects a child that already has a parent.
								if (adView != null && adView.getParent() == null) {
									// Setup layout parameters
									final LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT);
									param.addRule(CENTER_IN_PARENT);
									addView(adView, param);
								}
							}
						});
					}
				}
			}
		}.start();
	}
	
	// Resolve the type
	private int resolveType(int adTypeParam, AttributeSet attrs) {
		// Only a normal banner can be upgraded. For example, a base TYPE_NORMAL with type="big"
		// becomes TYPE_BIG, while a base TYPE_TABLE with the same attribute stays TYPE_TABLE.
		int result = adTypeParam;
		if(attrs == null) {
			return result;
		} 
		final String value = attrs.getAttributeValue(NAMESPACE, TYPE_ATTR);
		if(value != null) {
			switch(adTypeParam) {
			// In case of a banner
			case AdSpotFactory.TYPE_NORMAL:
				// Map the "type" attribute to the banner size
				final Integer size = TYPE_SIZES.get(value);
				if(size != null) {
					result = size;
				}
				break;
			}
		}
		return result;
	}

	// Reads the code attribute
	private String readCode (AttributeSet attrs) {
		String code = "";
		if(attrs != null) {
			code = attrs.getAttributeValue(NAMESPACE, CODE_ATTR);
		}
		return code;
	}
	
	// Reads the other attribute (layout and size mainly)
	private SpotLayoutOptions readOptions (int adTypeParam, AttributeSet attrs) {
		final SpotLayoutOptions options = new SpotLayoutOptions();
		// The switch uses the base type passed by the subclass, not the resolved one. Types with
		// no case here, such as the dialog type, get default options.
		switch(adTypeParam) {
		// In case of an icon
		case AdSpotFactory.TYPE_TABLE:
			String value = attrs.getAttributeValue(NAMESPACE, COUNT_ATTR);
			if(value != null && value.length() > 0) {
				try {
					// A non-numeric count such as "abc" throws NumberFormatException, which is
					// logged, and the default count is kept.
					options.setIconCount(Integer.parseInt(value));
				} catch(NumberFormatException e) {
					DebugLog.debug(this.getClass().toString(), "Failed to decode count for icon " + value , e);
				}
			}
			value = attrs.getAttributeValue(NAMESPACE, ORIENTATION_ATTR);
			if(value != null) {
				// Only an exact "horizontal" (0) or "vertical" (1) match counts; any other value
				// leaves the default orientation.
				if(value.equals("horizontal")) {
					options.setIconOrientation(0);
				} else if (value.equals("vertical")) {
					options.setIconOrientation(1);
				}
			}
			break;
			// In case of a banner
		case AdSpotFactory.TYPE_NORMAL:
		case AdSpotFactory.TYPE_BIG:
		case AdSpotFactory.TYPE_RECTANGLE:
			// Get the correct width and apply the bool
			value = attrs.getAttributeValue(NAMESPACE, FIT_PARENT_WIDTH_ATTR);
			if(value != null) {
				// Boolean.parseBoolean returns true only for "true", ignoring case; any other text
				// gives false.
				options.setBannerFitScreenWidth(Boolean.parseBoolean(value));
			}
			break;
		}
		return options;
	}

}
