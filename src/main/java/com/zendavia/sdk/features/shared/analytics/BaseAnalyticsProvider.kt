/*
 * Gives analytics providers a shared check of an event name against their own ignore list.
 */
package com.zendavia.sdk.features.shared.analytics

abstract class BaseAnalyticsProvider : AnalyticsProvider {

    abstract val eventsToIgnore: MutableList<String>

    protected fun checkIgnoreEvent(analyticsEvent: String): Boolean =
        eventsToIgnore.contains(analyticsEvent)
}
