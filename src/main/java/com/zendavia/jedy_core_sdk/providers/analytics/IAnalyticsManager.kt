/*
 * Declares the same three analytics operations as BaseAnalyticsProvider, so each call can be
 * forwarded unchanged.
 */
package com.zendavia.jedy_core_sdk.providers.analytics

import android.os.Bundle

interface IAnalyticsManager {
    fun screenName(name: String, className: String)
    fun event(eventName: String, params: Bundle)
    fun event(eventName: String, paramName: String, paramValue: String)
}
