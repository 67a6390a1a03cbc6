/*
 * Reports revenue from native-ad paid events to the provider's analytics as an impression tagged
 * with the native ad type.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.zendavia.jedy_core_sdk.providers.analytics.JedyAnalyticsAdType
import com.zendavia.jedy_core_sdk.utils.GeneralUtil

internal class NativeAdPaidEventListener(
    private val provider: AdMobAdProvider,
    private val adUnit: String
) : OnPaidEventListener {
    override fun onPaidEvent(adValue: AdValue) {
        val currencyCode = adValue.currencyCode
        // AdMob reports this value in micros, that is, millionths of the currency unit, so it is
        // converted before reporting.
        val valueMicros = adValue.valueMicros

        val convertedToCurrency = with(GeneralUtil) { valueMicros.convertMicrosToCurrency() }

        // The same ad unit id is used for every event, the one this listener was built with.
        provider.trackAdImpressionAnalyticsEvent(adUnit, currencyCode, convertedToCurrency, JedyAnalyticsAdType.NATIVE)
    }
}
