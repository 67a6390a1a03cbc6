/*
 * Wraps each value from an untyped flow as a success result and forwards it to a typed collector,
 * so untyped emissions reach a consumer of interstitial-ad results.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

internal class InterstitialAdFlowCollector(private val collector: FlowCollector<Result<InterstitialAd?>>): FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null value passes through as a success holding null, while a non-null value of another
        // type makes the cast throw.
        collector.emit(Result.Success(value as InterstitialAd?))
    }

}
