/*
 * Keeps one process-wide Context. Only the first set call stores it, and reading before any set
 * throws IllegalStateException.
 */
package com.zendavia.sdk.features.shared.context

import android.content.Context

private var appContext: Context? = null

@Synchronized
fun getApplicationContext(): Context {
    return checkNotNull(appContext) { "Application context not initialized" }
}

@Synchronized
fun setApplicationContext(context: Context) {
    if (appContext == null) {
        appContext = context
    }
}
