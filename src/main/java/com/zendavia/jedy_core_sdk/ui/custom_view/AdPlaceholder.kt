/*
 * Draws a shimmering placeholder box while an ad loads. Every constructor inflates the binding
 * into this frame and then sets colours for the current day or night mode. Callers can size the
 * box with getAdPlaceholderHeight and setCustomHeight, and control the animation with startShimmer
 * and stopShimmer.
 */
package com.zendavia.jedy_core_sdk.ui.custom_view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.facebook.shimmer.Shimmer
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.databinding.AdPlaceholderBinding
import com.zendavia.jedy_core_sdk.providers.ads.AdProviderType
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyAdSize
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyAdType
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyBanner
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyNative
import com.zendavia.jedy_core_sdk.utils.dpToPx
import com.zendavia.jedy_core_sdk.utils.getUIMode

internal class AdPlaceholder  : FrameLayout{
    /**
     * Assigned in each constructor before setupDefaultColors, which reads it.
     */
    val binding: AdPlaceholderBinding
    constructor(context: Context) : super(context) {
        binding = AdPlaceholderBinding.inflate(LayoutInflater.from(context), this, true)
        setupDefaultColors()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        binding = AdPlaceholderBinding.inflate(LayoutInflater.from(context), this, true)
        setupDefaultColors()
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ){
        binding = AdPlaceholderBinding.inflate(LayoutInflater.from(context), this, true)
        setupDefaultColors()
    }

    private fun setupDefaultColors() {
        // Night mode picks the dark colours; any other mode gives the light ones.
        val backgroundColorRes = if(context.getUIMode() == Configuration.UI_MODE_NIGHT_YES){
            R.color.ad_placeholder_background_dark
        } else {
            R.color.ad_placeholder_background_light
        }
        val shimmerColorRes = if(context.getUIMode() == Configuration.UI_MODE_NIGHT_YES){
            R.color.ad_placeholder_shimmer_dark
        } else {
            R.color.ad_placeholder_shimmer_light
        }

        // The same base colour fills the layout background and the shimmer base, so the box looks
        // solid between highlight sweeps.
        val baseColor = ContextCompat.getColor(context, backgroundColorRes)
        val highlightColor = ContextCompat.getColor(context, shimmerColorRes)
        binding.shimmerLayout.apply {
            setBackgroundColor(baseColor)
            // Both alphas at 1 make the colours fully opaque, and each sweep lasts 1000 ms.
            setShimmer(
                Shimmer.ColorHighlightBuilder()
                    .setBaseColor(baseColor)
                    .setHighlightColor(highlightColor)
                    .setBaseAlpha(1f)
                    .setHighlightAlpha(1f)
                    .setDuration(1000)
                    .build()
            )
        }

    }

    /**
     * Maps the ad type to a height in dp and converts it with dpToPx. A small native layout gives
     * 120, a medium one 350 and any other native layout 120. Banners give 50 for SMALL and 250 for
     * BIG.
     */
    internal fun getAdPlaceholderHeight(context: Context, adProviderType: AdProviderType, adType: JedyAdType): Int {
        return when (adProviderType) {
            AdProviderType.ADMOB -> when (adType) {
                is JedyNative -> {
                    when (adType.nativeLayoutResId) {
                        R.layout.zendavia_native_small_view -> context.dpToPx(120)
                        R.layout.zendavia_native_medium_view -> context.dpToPx(350)
                        else -> context.dpToPx(120)
                    }
                }
                is JedyBanner -> {
                    when (adType.jedyBannerAdSize){
                        JedyAdSize.SMALL -> context.dpToPx(50)
                        JedyAdSize.BIG -> context.dpToPx(250)
                    }
                }
            }
        }
    }

    /**
     * The height argument is applied to the shimmer layout without conversion, so it should be in
     * the same units as the value from getAdPlaceholderHeight. The shimmer layout must already
     * have FrameLayout params, or the cast throws.
     */
    fun setCustomHeight(height: Int) {
        binding.shimmerLayout.apply {
            val layoutParams = (layoutParams as LayoutParams).apply {
                this.height = height
            }
            // Reassigning the params makes the view request a new layout so the new height takes
            // effect.
            this.layoutParams = layoutParams
        }

    }
    fun startShimmer() {
        binding.shimmerLayout.startShimmer()
    }
    fun stopShimmer() {
        binding.shimmerLayout.stopShimmer()
    }
}
