package com.zendavia.jedy_core_sdk.providers.ads.requests

/**
 * The kind of ad a request asks for: a banner (JedyBanner) or a native ad (JedyNative).
 */
sealed class JedyAdType
