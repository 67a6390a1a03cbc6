/*
 * Handles native ad load failures and clicks: a failed load resumes the waiting coroutine with an
 * exception that carries the AdMob error message, and a click is recorded as an analytics event
 * for the ad unit.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class NativeAdLoadListener(
    private val continuation: Continuation<NativeAd>,
    private val provider: AdMobAdProvider,
    private val adUnit: String,
) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        // A continuation may be resumed only once, and this listener resumes it only on failure.
        continuation.resumeWithException(Exception(adError.message))
    }

    override fun onAdClicked() {
        super.onAdClicked()
        provider.trackAdClickedAnalyticsEvent(adUnit)
    }
}
