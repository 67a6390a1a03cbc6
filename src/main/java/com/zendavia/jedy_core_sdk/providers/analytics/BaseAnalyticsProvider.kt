/*
 * Analytics contract for each backend: Bundle events, events with one string parameter, and screen
 * names.
 */
package com.zendavia.jedy_core_sdk.providers.analytics

import android.os.Bundle

interface BaseAnalyticsProvider {
    fun event(eventName: String, params: Bundle)
    fun event(eventName: String, paramName: String, paramValue: String)
    fun screenName(name: String, className: String)
}
