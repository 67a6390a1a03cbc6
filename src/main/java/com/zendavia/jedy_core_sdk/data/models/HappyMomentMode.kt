/*
 * Happy moment choices, each paired with a fixed integer key.
 */
package com.zendavia.jedy_core_sdk.data.models

enum class HappyMomentMode(val key: Int) {
    RATE_US_INTERSTITIAL(0),
    INTERSTITIAL(1),
    RATE_US(2)
}
