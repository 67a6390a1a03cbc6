/*
 * Function value that, when invoked, registers the callback with the router as the interstitial
 * observer for the given activity.
 */
package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity

class HappyMomentShowAction(
    private val router: Router,
    private val activity: AppCompatActivity,
    private val callback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The second parameter keeps its default value
        router.setInterstitialObserver(activity) {
            callback.invoke()
        }
    }
}
