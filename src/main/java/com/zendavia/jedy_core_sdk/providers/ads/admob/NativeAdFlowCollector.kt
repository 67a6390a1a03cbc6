/*
 * Wraps untyped values as success results of a possibly null native ad and forwards them to the
 * wrapped collector.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

internal class NativeAdFlowCollector(private val collector: FlowCollector<Result<NativeAd?>>): FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null value is forwarded as a success holding null, and any other non-native-ad value
        // makes the cast throw.
        collector.emit(Result.Success(value as NativeAd?))
    }

}
