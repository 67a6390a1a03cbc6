/*
 * Names the ad sizes a request can ask for as a closed set; seven are bare markers, while Adaptive
 * derives an anchored adaptive banner size from the display and container width, and CustomBanner
 * wraps its own width and height in an AdSize.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.ViewGroup
import android.view.WindowManager
import com.google.android.gms.ads.AdSize

sealed class AdMobSize {
    object Banner : AdMobSize()
    object Adaptive : AdMobSize() {
        fun getAdSize(context: Context, viewContainer: ViewGroup): AdSize {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and up the display comes from the context itself, so a context not
                // tied to a display makes this throw.
                context.display ?: throw IllegalArgumentException("Required value was null.")
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay
            }
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // Falls back to the screen width while the container is not laid out yet
            val viewWidthPixels = viewContainer.width.toFloat().takeIf { it != 0f } ?: outMetrics.widthPixels.toFloat()
            // Converts pixels to density-independent units, e.g. a 1080-pixel container at density
            // 2.625 gives 411, with the fraction dropped.
            val adWidth = (viewWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        }
    }

    object FullBanner : AdMobSize()
    object LargeBanner : AdMobSize()
    object Leaderboard : AdMobSize()
    object MediumRectangle : AdMobSize()
    data class CustomBanner(val width: Int, val height: Int) : AdMobSize() {
        fun getAdSize(): AdSize {
            return AdSize(width, height)
        }
    }

    object NativeMedium : AdMobSize()
    object NativeSmall : AdMobSize()
}
