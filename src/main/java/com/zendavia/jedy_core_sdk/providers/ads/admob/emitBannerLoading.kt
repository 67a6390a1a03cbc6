/*
 * Emits Result.Loading to a banner result collector, marking a load as in progress.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Result<Unit>>.emitBannerLoading() {
    emit(Result.Loading)
}
