/*
 * Pairs an ad type with an optional ad unit, null by default.
 */
package com.zendavia.jedy_core_sdk.providers.ads.requests

data class AdConfig(
    val jedyAdType: JedyAdType,
    val adUnit: String? = null
)
