/*
 * Declares sending a named event alone, with a parameter map, or with one pair.
 */
package com.zendavia.sdk.features.shared.analytics

interface AnalyticsProvider {
    fun logEvent(analyticsEvent: String)
    fun logEvent(analyticsEvent: String, params: Map<String, Any?>)
    fun logEvent(analyticsEvent: String, key: String, value: Any?)
}
