/*
 * Wraps an AdCallback so that clicks on fullscreen or rewarded ads, and opening a display ad, call
 * setIgnoreNextAppStart(true) before the caller's own handler runs. For standard fullscreen ads,
 * closing also starts closeStandardFullscreenAd in the given coroutine scope. Empty callbacks pass
 * through unchanged.
 */
package com.zendavia.sdk.features.ads.bidding.binding

import com.zendavia.sdk.features.ads.bidding.AdCallback
import com.zendavia.sdk.features.data.source.ads.AdvertisingDataSource
import com.zendavia.sdk.features.data.source.app.AppConfigurationDataSource
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ModifyAdCallbackImpl(
    private val appConfigurationDataSource: AppConfigurationDataSource = AppConfigurationDataSource.create(),
    private val advertisingDataSource: AdvertisingDataSource = AdvertisingDataSource.create(),
    private val coroutineScope: CoroutineScope = ZendaViaCoroutines.applicationScope
) : ModifyAdCallback {
    /**
     * Returns a copy rather than changing the callback passed in; the new lambdas call the
     * original instance's handlers, so a wrapped callback never invokes itself.
     */
    override fun modifyAdCallback(callback: AdCallback): AdCallback {
        return when (callback) {
            is AdCallback.StandardFullscreen -> callback.copy(
                onAdClick = {
                    appConfigurationDataSource.setIgnoreNextAppStart(true)
                    callback.onAdClick.invoke()
                }, onAdClosed = {
                    coroutineScope.launch {
                        // This is launched without waiting, so the caller's onAdClosed runs right
                        // away, usually before this call finishes.
                        advertisingDataSource.closeStandardFullscreenAd()
                    }
                    callback.onAdClosed.invoke()
                }
            )

            is AdCallback.Rewarded -> callback.copy(
                onAdClick = {
                    appConfigurationDataSource.setIgnoreNextAppStart(true)
                    callback.onAdClick.invoke()
                }
            )

            is AdCallback.Display -> callback.copy(
                onAdOpened = {
                    appConfigurationDataSource.setIgnoreNextAppStart(true)
                    callback.onAdOpened.invoke()
                }
            )

            is AdCallback.Empty -> callback
        }
    }
}
