/*
 * Holds layout settings for icon and banner spots. The defaults are one horizontal icon at the top
 * right and a bottom banner not fitted to screen width. The position and orientation setters
 * reject values outside their allowed sets with a warning and keep the previous value, while the
 * icon count and the fit flag are stored as given. The string constants name these options and the
 * two orientation values.
 */
package com.cyvenor.ads;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.cyvenor.common.DebugLog;

final class SpotLayoutOptions {

    protected static final String KEY_ICON_ORIENTATION = "iconOrientation";
    protected static final String KEY_ICON_POSITION = "iconPosition";
    protected static final String KEY_ICON_COUNT = "iconCount";

    protected static final String KEY_BANNER_POSITION = "bannerPosition";
    protected static final String KEY_BANNER_FIT_SCREEN_WIDTH = "bannerFitScreenWidth";

    protected static final String VALUE_HORIZONTAL = "horizontal";
    protected static final String VALUE_VERTICAL = "vertical";

    // ICON
    private int iconPosition = Gravity.TOP | Gravity.RIGHT;
    private int iconCount = 1;
    private int iconOrientation = LinearLayout.HORIZONTAL;

    // BANNER
    private int bannerPosition = Gravity.BOTTOM;
    private boolean bannerFitScreenWidth = false;

    protected int getIconCount() {
        return iconCount;
    }

    /**
     * No range check: zero or negative counts are stored as given.
     */
    protected void setIconCount(int iconCount) {
        this.iconCount = iconCount;
    }

    protected int getIconPosition() {
        return iconPosition;
    }

    protected void setIconPosition(int iconPosition) {
        // Accepts a single edge or one of the four corner pairs; e.g. Gravity.CENTER or TOP|BOTTOM
        // is rejected and the old value kept.
        if (iconPosition != Gravity.TOP
                && iconPosition != Gravity.BOTTOM
                && iconPosition != Gravity.LEFT
                && iconPosition != Gravity.RIGHT
                && iconPosition != (Gravity.TOP | Gravity.LEFT)
                && iconPosition != (Gravity.TOP | Gravity.RIGHT)
                && iconPosition != (Gravity.BOTTOM | Gravity.LEFT)
                && iconPosition != (Gravity.BOTTOM | Gravity.RIGHT)
                ) {
            DebugLog.warn("You should set a position value as a combination of Gravity.TOP, Gravity.BOTTOM, Gravity.LEFT or Gravity.RIGHT constants");
            return;
        }
        this.iconPosition = iconPosition;
    }

    protected int getIconOrientation() {
        return iconOrientation;
    }

    protected void setIconOrientation(int iconOrientation) {
        // Any value other than the two LinearLayout orientations is rejected, leaving the current
        // orientation, initially HORIZONTAL.
        if (iconOrientation != LinearLayout.HORIZONTAL
                && iconOrientation != LinearLayout.VERTICAL) {
            DebugLog.warn("This orientation is not available for Icon. Please use one of LinearLayout.HORIZONTAL and LinearLayout.VERTICAL. Will use default value.");
            return;
        }
        this.iconOrientation = iconOrientation;
    }

    protected void setBannerPosition(int bannerPosition) {
        // Only TOP or BOTTOM is accepted; a corner such as BOTTOM|LEFT is rejected and the
        // previous position kept.
        if (bannerPosition != Gravity.TOP && bannerPosition != Gravity.BOTTOM) {
            DebugLog.warn("You should set Gravity.TOP or Gravity.BOTTOM");
            return;
        }
        this.bannerPosition = bannerPosition;
    }

    protected int getBannerPosition() {
        return bannerPosition;
    }

    protected void setBannerFitScreenWidth(boolean bannerFitScreenWidth) {
        this.bannerFitScreenWidth = bannerFitScreenWidth;
    }

    protected boolean isBannerFitScreenWidth() {
        return bannerFitScreenWidth;
    }
}
