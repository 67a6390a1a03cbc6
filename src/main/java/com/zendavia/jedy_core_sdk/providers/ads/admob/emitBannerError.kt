/*
 * Reports a failed banner load by emitting Result.Error with the throwable, then logging it under
 * the AdMobProvider tag.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.util.Log
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Result<Unit>>.emitBannerError(e: Throwable) {
    emit(Result.Error(e))
    Log.e("AdMobProvider", "Failed to load banner ad: $e")
}
