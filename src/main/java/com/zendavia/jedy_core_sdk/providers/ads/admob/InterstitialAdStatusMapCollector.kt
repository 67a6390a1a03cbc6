/*
 * Turns an ad load status of any payload type into Result<Unit>, so callers see the load state
 * without getting the ad object.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

// Forwards every state unchanged, but replaces a success payload with Unit.
internal class InterstitialAdStatusMapCollector(
    private val downstream: FlowCollector<Result<Unit>>
): FlowCollector<Result<*>> {
    override suspend fun emit(value: Result<*>) {
        val data = when (value) {
            Result.Initial -> Result.Initial
            is Result.Error -> Result.Error(value.error)
            Result.Loading -> Result.Loading
            is Result.Success -> Result.Success(Unit)
        }
        // One value goes downstream for each incoming status, in the order received.
        downstream.emit(data)
    }
}
