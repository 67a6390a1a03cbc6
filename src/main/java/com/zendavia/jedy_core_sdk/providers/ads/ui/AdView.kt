package com.zendavia.jedy_core_sdk.providers.ads.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.providers.ads.AdManager
import com.zendavia.jedy_core_sdk.providers.ads.admob.AdMobSize
import com.zendavia.jedy_core_sdk.providers.ads.requests.AdMobBannerRequest
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest
import com.zendavia.jedy_core_sdk.utils.getLifecycleOwner

/**
 * The one-argument constructor skips init, so a view built in code without attributes never
 * requests a banner.
 */
class AdView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    /**
     * Determines the type of ad banner that should be shown.
     */
    internal enum class AdViewBannerSize {
        ADMOB_BANNER,
        ADMOB_ADAPTIVE,
        ADMOB_LARGE_BANNER,
        ADMOB_MEDIUM_RECTANGLE,
        ADMOB_FULL_BANNER,
        ADMOB_LEADERBOARD,
        ADMOB_CUSTOM_BANNER,
        ADMOB_NATIVE_SMALL,
        ADMOB_NATIVE_MEDIUM
    }

    /**
     * Determines what ad unit should be used for display request
     */
    internal enum class AdUnit {
        /**
         * AdUnit ordinals line up with the banner_ad_unit attribute value, so reordering these
         * entries changes which unit an XML value selects.
         */
        MAIN_AD_UNIT,
        EXIT_DIALOG_AD_UNIT
    }

    /**
     * Return a concrete request constructed according to the given banner size.
     * width and height are only used for ADMOB_CUSTOM_BANNER.
     * Other than that, these parameters are ignored.
     */
    internal fun getBannerRequest(
        adViewBannerSize: AdViewBannerSize,
        customBannerWidth: Int,
        customBannerHeight: Int,
        adUnit: String
    ): BannerRequest {
        return when (adViewBannerSize) {
            AdViewBannerSize.ADMOB_BANNER -> AdMobBannerRequest(this, AdMobSize.Banner, adUnit)
            AdViewBannerSize.ADMOB_ADAPTIVE -> AdMobBannerRequest(
                this,
                AdMobSize.Adaptive,
                adUnit
            )
            AdViewBannerSize.ADMOB_LARGE_BANNER -> AdMobBannerRequest(
                this,
                AdMobSize.LargeBanner,
                adUnit
            )
            AdViewBannerSize.ADMOB_MEDIUM_RECTANGLE -> AdMobBannerRequest(
                this,
                AdMobSize.MediumRectangle,
                adUnit
            )
            AdViewBannerSize.ADMOB_FULL_BANNER -> AdMobBannerRequest(
                this,
                AdMobSize.FullBanner,
                adUnit
            )
            AdViewBannerSize.ADMOB_LEADERBOARD -> AdMobBannerRequest(
                this,
                AdMobSize.Leaderboard,
                adUnit
            )
            // Only the custom size uses the width and height, which come from dimension attributes
            // as whole pixels, for example 320.7 becomes 320.
            AdViewBannerSize.ADMOB_CUSTOM_BANNER -> AdMobBannerRequest(
                this,
                AdMobSize.CustomBanner(customBannerWidth, customBannerHeight),
                adUnit
            )
            AdViewBannerSize.ADMOB_NATIVE_MEDIUM -> AdMobBannerRequest(
                this,
                AdMobSize.NativeMedium,
                adUnit
            )
            AdViewBannerSize.ADMOB_NATIVE_SMALL -> AdMobBannerRequest(
                this,
                AdMobSize.NativeSmall,
                adUnit
            )
        }
    }

    /**
     * Reads the XML attributes and starts the banner load, which is deferred until the host
     * lifecycle reaches STARTED.
     */
    private fun init(context: Context, attrs: AttributeSet) {
        // Load the attributes listed in the XML tag
        val attributesArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.ZendaViaAdView, 0, 0)

        try {
            val bannerSizeIndex = attributesArray.getInteger(
                R.styleable.ZendaViaAdView_banner_size, 0
            )
            // The banner_size integer is taken as an ordinal of AdViewBannerSize, so the attribute
            // values must follow this enum's order. Omitting it gives 0, which is ADMOB_BANNER.
            val size = AdViewBannerSize.values()[bannerSizeIndex]

            val customBannerWidth = attributesArray.getDimension(
                R.styleable.ZendaViaAdView_custom_banner_width, 0f
            ).toInt()

            val customBannerHeight = attributesArray.getDimension(
                R.styleable.ZendaViaAdView_custom_banner_height, 0f
            ).toInt()

            // Only the ordinal is read now. It is resolved inside the coroutine, after the
            // attributes have been recycled.
            val adUnitOrdinal = attributesArray.getInteger(
                R.styleable.ZendaViaAdView_banner_ad_unit, 0
            )

            // The ad unit lookup and the banner request run only once the lifecycle is STARTED,
            // and launchWhenStarted pauses them while it is below that state.
            getLifecycleOwner(context).lifecycleScope.launchWhenStarted {
                val adUnit = when(AdUnit.values()[adUnitOrdinal]) {
                    // The unit string comes from DataSourceManager when the coroutine runs, not
                    // when the view is inflated.
                    AdUnit.MAIN_AD_UNIT -> DataSourceManager.INSTANCE.getAdUnitBanner()
                    AdUnit.EXIT_DIALOG_AD_UNIT -> DataSourceManager.INSTANCE.getExitDialogAdUnit()
                }

                val request = getBannerRequest(size, customBannerWidth, customBannerHeight, adUnit)

                AdManager.createAndShowBanner(
                    lifecycleOwner = getLifecycleOwner(context),
                    request = request
                )
            }
        } finally {
            // recycle runs in finally, so it happens even if an index is out of range. No
            // primitive values read before it are affected.
            attributesArray.recycle()
        }
    }
}
