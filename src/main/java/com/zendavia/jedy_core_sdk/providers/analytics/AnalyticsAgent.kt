/*
 * Analytics backends that getAnalyticsAgents can select.
 */
package com.zendavia.jedy_core_sdk.providers.analytics

enum class AnalyticsAgent {
    GOOGLE,
    FACEBOOK,
    TIKTOK
}
