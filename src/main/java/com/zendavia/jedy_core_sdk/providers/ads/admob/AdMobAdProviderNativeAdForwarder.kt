/*
 * Collector that forwards every native ad result, whether loading, success or error, into the
 * provider's _nativeAd, so upstream loads feed that shared stream.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

private class AdMobAdProviderNativeAdForwarder<T>(
    private val provider: AdMobAdProvider
) : FlowCollector<Result<NativeAd>> {
    override suspend fun emit(value: Result<NativeAd>) {
        // The value is forwarded as it is, with no filtering or change.
        provider._nativeAd.emit(value)
    }
}
