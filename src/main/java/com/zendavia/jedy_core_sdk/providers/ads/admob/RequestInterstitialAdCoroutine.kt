/*
 * Bridges the callback-based interstitial load into a suspending call that returns the loaded ad.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlin.coroutines.suspendCoroutine

internal class RequestInterstitialAdCoroutine(private val context: Context,
                                     private val adUnit: String) {
    /**
     * The coroutine stays suspended until the callback built from this continuation resumes it.
     * Each run sends a newly built, empty ad request.
     */
    suspend fun run(): InterstitialAd = suspendCoroutine { continuation ->
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            context,
            adUnit,
            adRequest,
            interstitialLoadCallback(continuation)
        )
    }
}
