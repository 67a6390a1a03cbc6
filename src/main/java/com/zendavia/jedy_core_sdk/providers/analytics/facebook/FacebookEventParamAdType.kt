/*
 * Lists three ad types, each paired with a lowercase parameter string.
 */
package com.zendavia.jedy_core_sdk.providers.analytics.facebook

enum class FacebookEventParamAdType(val param: String) {
    BANNER("banner"),
    INTER("interstitial"),
    NATIVE("native")
}
