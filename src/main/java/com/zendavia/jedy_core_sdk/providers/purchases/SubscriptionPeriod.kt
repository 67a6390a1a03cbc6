/*
 * Maps each subscription period to its ISO 8601 duration string in key.
 */
package com.zendavia.jedy_core_sdk.providers.purchases

enum class SubscriptionPeriod(val key: String) {
    PER_WEEK("P1W"),
    PER_FOUR_WEEKS("P4W"),
    PER_MONTH("P1M"),
    PER_THREE_MONTHS("P3M"),
    PER_SIX_MONTHS("P6M"),
    PER_YEAR("P1Y"),
}
