/*
 * Wraps each native ad from an upstream flow in Result.Success and passes it to the downstream
 * result collector, the success step for exit dialog ads.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

private class AdMobAdProviderExitDialogNativeAdMapCollector<T>(
    private val downstream: FlowCollector<Result<NativeAd>>
) : FlowCollector<NativeAd> {
    override suspend fun emit(value: NativeAd) {
        downstream.emit(Result.Success(value))
    }
}
