/*
 * Adapts a callback into a function value that forwards each call to it.
 */
package com.zendavia.jedy_core_sdk

class HappyMomentCallbackAction(
    private val callback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        callback.invoke()
    }
}
