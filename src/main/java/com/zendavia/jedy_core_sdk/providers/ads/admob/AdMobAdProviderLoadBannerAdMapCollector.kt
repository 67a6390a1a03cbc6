/*
 * Wraps each Unit value from an upstream flow in Result.Success and passes it on to the downstream
 * collector of banner load results.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

private class AdMobAdProviderLoadBannerAdMapCollector<T>(
    private val downstream: FlowCollector<Result<Unit>>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        downstream.emit(Result.Success(value))
    }
}
