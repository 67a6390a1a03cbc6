/*
 * Attaches a paid-event listener to a native ad so that its revenue events reach the provider's
 * analytics.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.nativead.NativeAd

internal class NativeAdPaidEventSetter(
    private val nativeAd: NativeAd,
    private val provider: AdMobAdProvider,
    private val adUnit: String
) {
    fun run() {
        // Assigning the property replaces any listener set earlier on this ad.
        nativeAd.onPaidEventListener =
            NativeAdPaidEventListener(provider, adUnit)
    }

}
