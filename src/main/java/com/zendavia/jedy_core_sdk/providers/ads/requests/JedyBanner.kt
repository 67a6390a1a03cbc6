/*
 * Banner ad type carrying a size, SMALL unless another is given.
 */
package com.zendavia.jedy_core_sdk.providers.ads.requests

data class JedyBanner(val jedyBannerAdSize: JedyAdSize = JedyAdSize.SMALL): JedyAdType()
