/*
 * Runs the load once and, only if it returns false, once more, returning that second result.
 */
package com.zendavia.sdk.features.ads.admob

class LoadWithRetryImpl : LoadWithRetry {
    override suspend fun loadWithRetry(load: suspend () -> Boolean): Boolean {
        return if (load()) {
            true // Success on the first attempt
        } else {
            load() // Retry once and return its result
        }
    }
}
