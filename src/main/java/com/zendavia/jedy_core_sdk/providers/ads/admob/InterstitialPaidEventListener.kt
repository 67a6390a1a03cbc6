/*
 * Turns each paid-event report from an interstitial ad into an impression analytics event on the
 * provider, tagged with this listener's ad unit and the interstitial ad type.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.zendavia.jedy_core_sdk.providers.analytics.JedyAnalyticsAdType
import com.zendavia.jedy_core_sdk.utils.GeneralUtil

internal class InterstitialPaidEventListener(
    private val provider: AdMobAdProvider,
    private val adUnit: String
) : OnPaidEventListener {
    override fun onPaidEvent(adValue: AdValue) {

        val currencyCode: String = adValue.currencyCode
        // The micros amount is converted to currency units by the GeneralUtil extension, brought
        // into scope with with.
        val valueInCurrency = with(GeneralUtil) { adValue.valueMicros.convertMicrosToCurrency() }

        provider.trackAdImpressionAnalyticsEvent(
            adUnit,
            currencyCode,
            valueInCurrency,
            JedyAnalyticsAdType.INTERSTITIAL
        )
    }
}
