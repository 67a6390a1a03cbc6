/*
 * Rating prompt styles, keyed from 1, so no style has key 0.
 */
package com.zendavia.jedy_core_sdk.data.models

enum class DisplayRateUsMode(val key: Int) {
    IN_APP_REVIEW(1),
    RATE_US_FILTER(2),
    CUSTOM_RATING_DIALOG(3)
}
