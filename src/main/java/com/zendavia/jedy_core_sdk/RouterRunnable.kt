/*
 * Wraps the router's scheduled task so it can run as a Runnable.
 */
package com.zendavia.jedy_core_sdk

class RouterRunnable(private val router: Router) : Runnable {
    override fun run() {
        router.runScheduledTask()
    }
}
