/*
 * Releases the native ad held by a TemplateView when its lifecycle owner is destroyed; pause and
 * resume keep the default no-op.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.ads.nativetemplates.TemplateView

internal class TemplateViewLifecycleObserver(private val templateView: TemplateView) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        templateView.destroyNativeAd()
    }
}
