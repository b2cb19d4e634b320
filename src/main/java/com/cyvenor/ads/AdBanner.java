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
        // The XML constructor always uses type 3, the same type AdSpot.Banner uses. Big and
        // rectangle banners come only from build().
        super(context, attrs, 3);
    }

    /**
     * AdSpot.BannerBase#build()からインスタンス化されます。
     * @hide
     */
    protected AdBanner(Context context, SpotLayoutOptions options, String spotCode, int adType) {
        super(context, options, spotCode, adType);
    }
}
