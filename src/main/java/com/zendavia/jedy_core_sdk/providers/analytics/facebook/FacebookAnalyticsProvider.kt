/*
 * Forwards analytics calls to Facebook app events through one AppEventsLogger that is created from
 * the given context when the provider is constructed. Both event overloads and screenName pass a
 * Bundle to that same logger. A single name/value pair becomes a one-entry Bundle first. When the
 * SDK-wide debug flag is on, construction also turns on Facebook SDK debug output and the
 * app-events logging behavior.
 */
package com.zendavia.jedy_core_sdk.providers.analytics.facebook

import android.content.Context
import android.os.Bundle

import androidx.core.os.bundleOf

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.providers.analytics.BaseAnalyticsProvider

class FacebookAnalyticsProvider(
    context: Context
) : BaseAnalyticsProvider {

    /**
     * Property initializers and init blocks run in declaration order, so this logger exists before
     * the debug setup runs.
     */
    private val instance: AppEventsLogger = AppEventsLogger.newLogger(context)

    companion object {
        // Bundle keys that screenName uses.
        object Param {
            const val SCREEN_NAME = "screen_name"
            const val SCREEN_CLASS = "screen_class"
        }
    }

    /**
     * These settings go to the global FacebookSdk object, not to this logger.
     */
    init {
        if (ZendaViaSDK.isDebugMode) {
            FacebookSdk.setIsDebugEnabled(true)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        }
    }

    override fun event(eventName: String, params: Bundle) {
        instance.logEvent(eventName, params)
    }

    override fun event(eventName: String, paramName: String, paramValue: String) {
        // For example, ("level", "3") is sent as a Bundle holding level=3.
        instance.logEvent(eventName, bundleOf(paramName to paramValue))
    }

    override fun screenName(name: String, className: String) {
        val params = bundleOf(
            Param.SCREEN_NAME to name,
            Param.SCREEN_CLASS to className
        )
        // Uses the literal "screen_view" as the event name.
        instance.logEvent("screen_view", params)
    }

}
