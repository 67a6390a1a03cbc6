package com.zendavia.jedy_core_sdk.providers.ads

/**
 * The ad networks the SDK can drive; chosen by the ad_provider property (matched by name).
 */
enum class AdProviderType {
    ADMOB
}
