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
        // Type 1 is the icon type, also passed by AdSpot.Icon.show().
        super(context, attrs, 1);
    }

    /**
     * AdSpot.Icon#build()からインスタンス化されます。
     * @hide
     */
    protected AdIcon(Context context, SpotLayoutOptions options, String spotCode) {
        super(context, options, spotCode, 1);
    }
}
