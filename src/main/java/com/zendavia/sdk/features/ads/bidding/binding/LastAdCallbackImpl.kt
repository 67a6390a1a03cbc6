/*
 * Holds the latest ad callback and bind callback for each placement, and returns no-op or default
 * callbacks when none is stored. setCallback wraps the callback through ModifyAdCallback before
 * storing it, so the getters return the wrapper, not the object passed in. The typed getters cast
 * the stored callback to the requested subtype, and a missing placement yields a fresh instance of
 * that subtype. getInstance lazily creates one process-wide instance.
 */
package com.zendavia.sdk.features.ads.bidding.binding

import com.zendavia.sdk.features.ads.bidding.AdCallback

internal class LastAdCallbackImpl(
    private val modifyAdCallback: ModifyAdCallback = ModifyAdCallback.create(),
) : LastAdCallback.Mutable {

    private val pendingCallbacks: MutableMap<String, AdCallback> = mutableMapOf()
    private val pendingBindAdCallbacks: MutableMap<String, BindAdCallback> = mutableMapOf()

    override fun setCallback(placement: String, callback: AdCallback) {
        val modifiedCallback = modifyAdCallback.modifyAdCallback(callback)
        // A later call for the same placement replaces the earlier callback.
        pendingCallbacks[placement] = modifiedCallback
    }

    override fun removeCallback(placement: String) {
        pendingCallbacks.remove(placement)
    }

    override fun setBindAdCallback(placement: String, bindAdCallback: BindAdCallback) {
        pendingBindAdCallbacks[placement] = bindAdCallback
    }

    override fun getCallback(placement: String): AdCallback {
        return pendingCallbacks.getOrDefault(placement, AdCallback.Empty)
    }

    override fun getBindAdCallback(placement: String): BindAdCallback {
        return pendingBindAdCallbacks.getOrDefault(placement, BindAdCallback { })
    }

    override fun getDisplayCallback(placement: String): AdCallback.Display {
        // The default is created on every call, even when the placement has a stored callback.
        return pendingCallbacks.getOrDefault(placement, AdCallback.Display()) as AdCallback.Display
    }

    override fun getStandardFullscreenCallback(placement: String): AdCallback.StandardFullscreen {
        return pendingCallbacks.getOrDefault(placement, AdCallback.StandardFullscreen()) as AdCallback.StandardFullscreen
    }

    override fun getRewardedCallback(placement: String): AdCallback.Rewarded {
        return pendingCallbacks.getOrDefault(placement, AdCallback.Rewarded()) as AdCallback.Rewarded
    }

    companion object {
        @Volatile
        private var instance: LastAdCallback.Mutable? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each creating one.
         */
        fun getInstance(): LastAdCallback.Mutable =
            instance ?: synchronized(this) {
                instance ?: LastAdCallbackImpl().also {
                    instance = it
                }
            }
    }
}
