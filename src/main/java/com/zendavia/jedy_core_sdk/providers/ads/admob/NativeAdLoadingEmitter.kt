/*
 * Emits a loading state into a native-ad result flow, usable as an onStart action.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

internal class NativeAdLoadingEmitter {
    /**
     * This is declared as an extension on the collector, so callers invoke it with the collector
     * as receiver.
     */
    suspend operator fun FlowCollector<Result<NativeAd?>>.invoke() {
        emit(Result.Loading)
    }

}
