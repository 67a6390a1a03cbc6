/*
 * Exposes a plain callback through a suspend run method that calls it directly.
 */
package com.zendavia.jedy_core_sdk

class HappyMomentRunner(
    private val callback: () -> Unit
) {
    suspend fun run() {
        callback.invoke()
    }
}
