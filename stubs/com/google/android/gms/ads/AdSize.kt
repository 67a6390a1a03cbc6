// Stand-in for Google Mobile Ads' AdSize: a banner size in dp.
package com.google.android.gms.ads

import android.content.Context

data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        // The stand-in's anchored adaptive banner: the given width, a standard 50 dp height.
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, 50)
    }
}
