package com.cyvenor.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * モバイルアプリにアイコンを掲載するための広告枠です。
 */
public final class AdIcon extends AdSpotContainer {

    /**
     * LayoutInflaterからのxml読み込み用です。
     * @hide
     */
    public AdIcon(Context context, AttributeSet attrs) {
        // The icon type, also passed by AdSpot.Icon.show().
        super(context, attrs, AdSpotFactory.TYPE_TABLE);
    }

    /**
     * AdSpot.Icon#build()からインスタンス化されます。
     * @hide
     */
    protected AdIcon(Context context, SpotLayoutOptions options, String spotCode) {
        super(context, options, spotCode, AdSpotFactory.TYPE_TABLE);
    }
}
