/*
 * A FrameLayout that, when inflated from XML, reads its ZendaViaAdView attributes to choose a
 * banner or native format and which ad unit to use. Once its lifecycle owner is started, it
 * fetches the unit id from DataSourceManager. It then builds a BannerRequest that targets this
 * view and hands it to AdManager to load and show. Attribute values are copied into locals before
 * the coroutine starts, because the typed array is recycled straight after launch returns.
 */
package com.zendavia.jedy_core_sdk.providers.ads.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.providers.ads.AdManager
import com.zendavia.jedy_core_sdk.providers.ads.requests.AdConfig
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyAdSize
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyBanner
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyNative
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest
import com.zendavia.jedy_core_sdk.utils.getLifecycleOwner

class AdView : FrameLayout {

    /**
     * Code-only construction skips init, so no attributes are read and no ad request is made.
     */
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
        MAIN_AD_UNIT,
        EXIT_DIALOG_AD_UNIT
    }

    /**
     * Return a concrete request constructed according to the given banner size.
     * width and height are ignored (the request model has no custom size).
     */
    internal fun getBannerRequest(
        adViewBannerSize: AdViewBannerSize,
        customBannerWidth: Int,
        customBannerHeight: Int,
        adUnit: String,
        isExitDialogAd: Boolean
    ): BannerRequest {
        // Every size maps to a SMALL or BIG JedyBanner, or to a JedyNative layout. For example,
        // ADMOB_MEDIUM_RECTANGLE is the only size that yields BIG.
        return when (adViewBannerSize) {
            AdViewBannerSize.ADMOB_BANNER -> BannerRequest(this, AdConfig(JedyBanner(JedyAdSize.SMALL), adUnit))
            AdViewBannerSize.ADMOB_ADAPTIVE -> BannerRequest(
                this,
                AdConfig(JedyBanner(JedyAdSize.SMALL), adUnit)
            )
            AdViewBannerSize.ADMOB_LARGE_BANNER -> BannerRequest(
                this,
                AdConfig(JedyBanner(JedyAdSize.SMALL), adUnit)
            )
            AdViewBannerSize.ADMOB_MEDIUM_RECTANGLE -> BannerRequest(
                this,
                AdConfig(JedyBanner(JedyAdSize.BIG), adUnit)
            )
            AdViewBannerSize.ADMOB_FULL_BANNER -> BannerRequest(
                this,
                AdConfig(JedyBanner(JedyAdSize.SMALL), adUnit)
            )
            AdViewBannerSize.ADMOB_LEADERBOARD -> BannerRequest(
                this,
                AdConfig(JedyBanner(JedyAdSize.SMALL), adUnit)
            )
            // The request model has no custom size, so a custom banner is requested as the SMALL
            // (adaptive) banner and the width and height go unused.
            AdViewBannerSize.ADMOB_CUSTOM_BANNER -> BannerRequest(
                this,
                AdConfig(JedyBanner(JedyAdSize.SMALL), adUnit)
            )
            // Native formats are the only ones that receive isExitDialogAd; banner configs ignore
            // it.
            AdViewBannerSize.ADMOB_NATIVE_MEDIUM -> BannerRequest(
                this,
                AdConfig(JedyNative(R.layout.zendavia_native_medium_view, isExitDialogAd), adUnit)
            )
            AdViewBannerSize.ADMOB_NATIVE_SMALL -> BannerRequest(
                this,
                AdConfig(JedyNative(R.layout.zendavia_native_small_view, isExitDialogAd), adUnit)
            )
        }
    }

    /**
     * Called only from the constructors that take attributes. It must finish reading before the
     * finally block recycles the array.
     */
    private fun init(context: Context, attrs: AttributeSet) {
        // Load the attributes listed in the XML tag
        val attributesArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.ZendaViaAdView, 0, 0)

        try {
            val bannerSizeIndex = attributesArray.getInteger(
                R.styleable.ZendaViaAdView_banner_size, 0
            )
            // The attribute integer is used as an enum ordinal, so the XML values must follow this
            // enum's order. The default 0 gives ADMOB_BANNER, and 3 gives ADMOB_MEDIUM_RECTANGLE.
            // A value outside 0..8 throws ArrayIndexOutOfBoundsException.
            val size = AdViewBannerSize.values()[bannerSizeIndex]

            // getDimension returns pixels as a float, and toInt truncates it, so 50.7 becomes 50.
            val customBannerWidth = attributesArray.getDimension(
                R.styleable.ZendaViaAdView_custom_banner_width, 0f
            ).toInt()

            val customBannerHeight = attributesArray.getDimension(
                R.styleable.ZendaViaAdView_custom_banner_height, 0f
            ).toInt()

            // The default 0 selects MAIN_AD_UNIT and 1 selects EXIT_DIALOG_AD_UNIT; any other
            // value throws when the coroutine indexes values().
            val adUnitOrdinal = attributesArray.getInteger(
                R.styleable.ZendaViaAdView_banner_ad_unit, 0
            )

            // The block runs only once the owner reaches STARTED and is paused while below it. It
            // captures only plain locals, not the recycled array.
            context.getLifecycleOwner().lifecycleScope.launchWhenStarted {
                // The ad unit id is read at start time from DataSourceManager rather than from
                // XML.
                val adUnit = when(AdUnit.values()[adUnitOrdinal]) {
                    AdUnit.MAIN_AD_UNIT -> DataSourceManager.INSTANCE.getAdUnitBanner()
                    AdUnit.EXIT_DIALOG_AD_UNIT -> DataSourceManager.INSTANCE.getExitDialogAdUnit()
                }

                // The exit dialog flag is true only for ordinal 1.
                val request = getBannerRequest(size, customBannerWidth, customBannerHeight, adUnit,
                    AdUnit.values()[adUnitOrdinal] == AdUnit.EXIT_DIALOG_AD_UNIT)

                AdManager.createAndShowBanner(
                    lifecycleOwner = context.getLifecycleOwner(),
                    bannerRequest = request
                )
            }
        } finally {
            // Runs as soon as launch returns, even if reading an attribute threw, so the
            // TypedArray is always released.
            attributesArray.recycle()
        }
    }
}
