/*
 * Emits Result.Loading to a native ad result collector, marking a load in progress before any
 * success or error.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Result<NativeAd>>.emitNativeLoading() {
    emit(Result.Loading)
}
