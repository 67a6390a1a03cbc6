/*
 * Handles each native ad load result from a flow. Every result updates the placeholder first. On
 * success, the ad is bound to the template view, the view is added to the container, and the view
 * and lifecycle owner are passed to the provider.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.ui.custom_view.AdPlaceholder
import kotlinx.coroutines.flow.FlowCollector

private class NativeAdLoadResultCollector(
    private val adMobAdProvider: AdMobAdProvider,
    private val adViewContainer: ViewGroup,
    private val placeholder: AdPlaceholder,
    private val nativeAdView: View,
    private val lifecycleOwner: LifecycleOwner
) : FlowCollector<Result<NativeAd>> {
    override suspend fun emit(value: Result<NativeAd>) {
        // The placeholder reflects every result, including failures, before the success branch
        // runs.
        adMobAdProvider.manageAdPlaceholderState(
            adViewContainer = adViewContainer,
            adPlaceholder = placeholder,
            result = value
        )
        when (value) {
            is Result.Success -> {
                // This cast requires nativeAdView to be a TemplateView; any other View throws
                // ClassCastException on a successful load.
                with(nativeAdView as TemplateView) {
                    setNativeAd(value.data)
                }
                // The view is added only after setNativeAd, so it enters the hierarchy already
                // bound to the ad.
                adViewContainer.addView(nativeAdView)
                // The same nativeAdView is handed over together with the owner, once the view is
                // attached.
                adMobAdProvider.setLifecycleForTemplateView(
                    nativeAdView,
                    lifecycleOwner
                )
            }

            else -> {
                //Nothing to do
            }
        }
    }
}
