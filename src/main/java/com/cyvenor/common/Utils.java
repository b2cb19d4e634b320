/*
 * Converts dp to pixels at the display density, rounded (57 dp at density 2.0 gives 114 px), and
 * returns Const.SDK_VERSION.
 */
package com.cyvenor.common;

import android.content.Context;

import com.cyvenor.ads.offerwall.Const;

public final class Utils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getSdkVersion() {
        return Const.SDK_VERSION;
    }
}
