/*
 * Invokes the callback at once; nothing inside it suspends.
 */
package com.zendavia.jedy_core_sdk

internal suspend fun showHappyMomentCallback(callback: () -> Unit) {
        callback()
    }
