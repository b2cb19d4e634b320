package com.cyvenor.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * モバイルアプリにバナーを掲載するための広告枠です。
 */
public final class AdBanner extends AdSpotContainer {

    /**
     * LayoutInflaterからのxml読み込み用です。
     * @hide
     */
    public AdBanner(Context context, AttributeSet attrs) {
        // The XML constructor starts from the type AdSpot.Banner uses; the "type" attribute can
        // make it big or rectangle.
        super(context, attrs, AdSpotFactory.TYPE_NORMAL);
    }

    /**
     * AdSpot.BannerBase#build()からインスタンス化されます。
     * @hide
     */
    protected AdBanner(Context context, SpotLayoutOptions options, String spotCode, int adType) {
        super(context, options, spotCode, adType);
    }
}
