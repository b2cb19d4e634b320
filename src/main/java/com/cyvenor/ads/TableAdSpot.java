/*
 * An icon-table ad view whose size grows with the icon count along its orientation, one 57-unit
 * slot per icon.
 */
package com.cyvenor.ads;

import android.content.Context;

import com.cyvenor.common.Utils;

import java.util.List;

/** 
 * TAble AdSpotView taking in account the option.
 */
final class TableAdSpot extends AdSpotView {

	private static final String TABLE_SIZE_TOKEN = "{table_size}";

	/*
	 * The size of an ad slot
	 */
	private static final int ROW_SIZE_PX = 57;
	
	protected TableAdSpot (Context context, String spotCode,
			AdSpotTypeHandler adRequester, SpotLayoutOptions options, boolean overlayMode) {
		super(context, spotCode, adRequester, AdSpotFactory.TYPE_TABLE, null, options);
		this.windowOverlay = overlayMode;
	}

	@Override
	protected void initialize () {
		this.dialogMode = true;
		if(options != null) {
			gravity = options.getIconPosition();
			// Orientation 1 is vertical, 0 is horizontal
			final int height = options.getIconOrientation() == 1 ? options.getIconCount() : 1;
			final int width = options.getIconOrientation() == 0 ? options.getIconCount() : 1;
			// Each slot is ROW_SIZE_PX passed through dpToPx, then multiplied by the slot count.
			pageHeight = Utils.dpToPx(getContext(), ROW_SIZE_PX) * height;
			pageWidth = Utils.dpToPx(getContext(), ROW_SIZE_PX) * width;
			overlayWidth = pageWidth;
		}
	}
	
	@Override
	protected int getAdSlotCount () {
		// The ad request asks for as many ads as there are icons; unlike initialize, this assumes
		// options is non-null.
		return options.getIconCount();
	}
	
	@Override
	protected String buildHtml (String html, List<AdItem> items) {
		// The token gets the item count times 57 as plain px with no dp conversion, so 3 items
		// becomes "171px".
		return super.buildHtml(html, items).replace(TABLE_SIZE_TOKEN, String.valueOf(items.size() * ROW_SIZE_PX) + "px");
	}
	
}
