/*
 * Launch routing choices, each paired with a fixed integer key.
 */
package com.zendavia.jedy_core_sdk.data.models

enum class AppLaunchRoutMode(val key: Int) {
    NONE(0),
    INTERSTITIAL_ONLY(1),
    OFFER_INTERSTITIAL(2),
    OFFER_ONLY(3)
}
