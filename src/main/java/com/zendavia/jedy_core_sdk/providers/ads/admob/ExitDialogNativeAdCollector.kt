/*
 * Shows a loaded native ad in the exit dialog's TemplateView, using only Success values.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

internal class ExitDialogNativeAdCollector(
    private val templateView: TemplateView
) : FlowCollector<Result<NativeAd>> {
    override suspend fun emit(value: Result<NativeAd>) {
        // Initial, Loading and Error leave the view untouched, so a failed load keeps whatever ad
        // it showed before, or none.
        when (value) {
            Result.Initial,
            Result.Loading,
            is Result.Error -> Unit
            is Result.Success -> {
                templateView.setNativeAd(value.data)
            }
        }
    }
}
