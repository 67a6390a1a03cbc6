/*
 * Retry predicate that waits one second and always allows another attempt.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import kotlinx.coroutines.delay

internal class LoadInterstitialDelay {
    suspend operator fun invoke(e: Throwable): Boolean{
        delay(1000)
        return true
    }
}
