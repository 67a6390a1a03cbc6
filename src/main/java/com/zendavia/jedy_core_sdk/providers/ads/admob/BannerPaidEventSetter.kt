/*
 * Reports banner revenue. attachPaidEventListener installs a callback on the AdView. Each paid
 * event then sends the ad unit, currency, converted value and an ad type derived from the view's
 * size to the provider's impression tracking.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import com.zendavia.jedy_core_sdk.providers.analytics.JedyAnalyticsAdType
import com.zendavia.jedy_core_sdk.utils.GeneralUtil

internal class BannerPaidEventSetter(
    private val adView: AdView,
    private val adMobAdProvider: AdMobAdProvider,
) {
    fun attachPaidEventListener() {
        // This assigns the listener rather than adding one, so it replaces any earlier listener on
        // the same AdView.
        adView.onPaidEventListener =
            OnPaidEventListener { adValue ->
                adMobAdProvider.apply {
                    trackAdImpressionAnalyticsEvent(
                        adUnit = adView.adUnitId,
                        currency = adValue.currencyCode,
                        value = with(GeneralUtil) { adValue.valueMicros.convertMicrosToCurrency() },
                        adType = if (adView.adSize == AdSize.MEDIUM_RECTANGLE)JedyAnalyticsAdType.MREC else JedyAnalyticsAdType.BANNER
                    )
                }
            }
    }
}
