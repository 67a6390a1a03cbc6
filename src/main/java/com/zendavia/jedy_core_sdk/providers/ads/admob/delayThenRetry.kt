/*
 * The throwable is ignored, so every kind of failure is retried after the same fixed pause, with
 * no limit.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import kotlinx.coroutines.delay

// Retry predicate: waits a second, then always retries
private suspend fun delayThenRetry(e: Throwable): Boolean {
    delay(1000)
    return true
}
