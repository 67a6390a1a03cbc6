/*
 * Reacts to each banner load result emitted by a flow. Every result first updates the placeholder
 * through the provider. Only a success then attaches the banner view to the container and hands it
 * to the provider along with the lifecycle owner.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdView
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.ui.custom_view.AdPlaceholder
import kotlinx.coroutines.flow.FlowCollector

private class BannerLoadResultCollector(
    private val adMobAdProvider: AdMobAdProvider,
    private val adViewContainer: ViewGroup,
    private val placeholder: AdPlaceholder,
    private val bannerView: AdView,
    private val lifecycleOwner: LifecycleOwner
) : FlowCollector<Result<Unit>> {
    override suspend fun emit(value: Result<Unit>) {
        // The placeholder is updated before branching, so error and non-success results still
        // change its state even though nothing else happens for them.
        adMobAdProvider.manageAdPlaceholderState(
            adViewContainer = adViewContainer,
            adPlaceholder = placeholder,
            result = value
        )
        when (value) {
            is Result.Success -> {
                // The banner joins the container only after a Success, so a failed load never
                // leaves an empty AdView in the layout.
                adViewContainer.addView(bannerView)
                adMobAdProvider.setLifecycleForAdview(bannerView, lifecycleOwner)
            }

            else -> {
                //Nothing to do
            }
        }
    }
}
