/*
 * Keeps a banner container in step with the user's status. It collects the SDK status flow,
 * empties and hides the container for any non-FREE status, and starts a banner load for a FREE
 * user whose container is still empty, after AdMob has finished initializing.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest

private class BannerUserStatusCollector(
    private val bannerRequest: BannerRequest,
    private val adMobAdProvider: AdMobAdProvider,
    private val lifecycleOwner: LifecycleOwner
) {
    suspend fun collectUserStatus() {
        // Statuses are handled one at a time, and this call suspends for as long as the flow keeps
        // emitting.
        ZendaViaSDK.getUserStatusFlow().collect { status ->
            when {
                // Any status other than FREE clears the banner. The visibility check means a
                // container that is already hidden is left untouched.
                status != UserStatus.FREE -> {
                    with(bannerRequest.container) {
                        if (this.visibility == View.VISIBLE) {
                            removeAllViews()
                            visibility = View.GONE
                        }
                    }
                }

                status == UserStatus.FREE -> {
                    with(bannerRequest.container) {
                        // A container that already has a child skips loading, so repeated FREE
                        // emissions do not stack a second banner.
                        if (this.childCount == 0) {
                            adMobAdProvider.apply {
                                // Initialization is awaited first, which also delays handling of
                                // later statuses until it finishes.
                                waitForAdmobInitialization()
                                // Inside with, context is the container's own Context, and
                                // this@with is the container itself.
                                initBannerLoading(
                                    context = context,
                                    lifecycleOwner = lifecycleOwner,
                                    bannerRequest = bannerRequest,
                                    adViewContainer = this@with
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
