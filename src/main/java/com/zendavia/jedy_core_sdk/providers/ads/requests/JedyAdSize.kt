package com.zendavia.jedy_core_sdk.providers.ads.requests

/**
 * Banner sizes: SMALL is the adaptive banner, BIG the medium rectangle.
 */
enum class JedyAdSize {
    SMALL,
    BIG
}
