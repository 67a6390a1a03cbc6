/*
 * Ties an AdMob AdView to its owner's lifecycle: pause and resume follow the owner, and destroy
 * releases the view; other events keep the default no-op.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdView

internal class AdViewLifecycleObserver(private val adView: AdView) : DefaultLifecycleObserver {
    override fun onPause(owner: LifecycleOwner) {
        adView.pause()
    }

    override fun onResume(owner: LifecycleOwner) {
        adView.resume()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        adView.destroy()
    }
}
