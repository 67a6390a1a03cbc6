/*
 * Forwards every lifecycle event to the router, together with the context given at construction,
 * so the router holds all lifecycle handling.
 */
package com.zendavia.jedy_core_sdk

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RouterLifecycleObserver(
    private val router: Router,
    private val context: Context
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        router.handleLifecycleEvent(context, source, event)
    }
}
