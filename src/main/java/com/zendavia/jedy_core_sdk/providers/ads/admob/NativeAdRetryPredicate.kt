/*
 * Retry predicate for native-ad flows that always allows another attempt.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import kotlinx.coroutines.delay

internal class NativeAdRetryPredicate {
    suspend operator fun invoke(throwable: Throwable): Boolean {
        // Waits one second before every retry.
        delay(1000)
        return true
    }
}
