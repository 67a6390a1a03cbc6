package com.zendavia.jedy_core_sdk.providers.analytics

/**
 * Ad type reported with the ad_impression event.
 */
enum class JedyAnalyticsAdType {
    INTERSTITIAL,
    NATIVE,
    BANNER,
    MREC
}
