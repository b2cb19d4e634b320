/*
 * A banner ad view for the normal, big and rectangle types, whose page and overlay sizes come from
 * dp tables indexed by type.
 */
package com.cyvenor.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.cyvenor.common.Utils;

/** 
 * Fixed size AdSpotView taking in account the option.
 */
final class FixedSizeAdSpot extends AdSpotView {
	
	/**
	 * Entries pair by index: normal is 320x50, big is 320x100 and rectangle is 300x250, all in dp.
	 */
	private static final int[] HEIGHTS = {50, 100, 250};
	private static final int[] WIDTHS = {320, 320, 300};

	protected FixedSizeAdSpot (Context context, String spotCode, AdSpotTypeHandler adRequester,
			SpotLayoutOptions options, boolean overlayMode, int type) {
		super(context, spotCode, adRequester, type, null, options);
		this.windowOverlay = overlayMode;
	}

	@Override
	protected void initialize () {
		this.dialogMode = true;
		// With no options, this method sets no sizes at all.
		if(options != null) {
			gravity = options.getBannerPosition();
			pageHeight = Utils.dpToPx(getContext(), HEIGHTS[getSizeIndex()]);
			overlayHeight = Utils.dpToPx(getContext(), HEIGHTS[getSizeIndex()]);
			// Fit-width stretches only the width; the height stays at the table value.
			if(options.isBannerFitScreenWidth()) {
				pageWidth = ViewGroup.LayoutParams.MATCH_PARENT;
				overlayWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				pageWidth = Utils.dpToPx(getContext(), WIDTHS[getSizeIndex()]);
				overlayWidth = Utils.dpToPx(getContext(), WIDTHS[getSizeIndex()]);
			}
		}
	}

	// Index of the banner type in the size tables
	private int getSizeIndex () {
		// This relies on the three banner constants being consecutive from TYPE_NORMAL, so
		// TYPE_BIG (4) gives index 1. Any other type would fall outside the tables.
		return spotType - AdSpotFactory.TYPE_NORMAL;
	}

}
