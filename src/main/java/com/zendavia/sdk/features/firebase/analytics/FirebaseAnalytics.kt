/*
 * Sends app events to Firebase Analytics behind the AnalyticsProvider interface. Each logEvent
 * overload first calls checkIgnoreEvent and returns early when it is true. The map overload also
 * drops some ad impressions and converts parameter values into Firebase parameter types.
 */
package com.zendavia.sdk.features.firebase.analytics

import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import com.zendavia.sdk.features.shared.analytics.AnalyticsProvider
import com.zendavia.sdk.features.shared.analytics.BaseAnalyticsProvider

internal class FirebaseAnalytics private constructor(
    private val firebaseAnalytics: com.google.firebase.analytics.FirebaseAnalytics = Firebase.analytics
) : BaseAnalyticsProvider() {
    override fun logEvent(analyticsEvent: String) {
        if (checkIgnoreEvent(analyticsEvent)) return
        firebaseAnalytics.logEvent(analyticsEvent) {}
    }

    override fun logEvent(analyticsEvent: String, key: String, value: Any) {
        if (checkIgnoreEvent(analyticsEvent)) return
        // The pair becomes a one-entry map, so the map overload repeats the ignore check and also
        // applies the ad-impression filter.
        logEvent(analyticsEvent, mapOf(key to value))
    }

    override fun logEvent(analyticsEvent: String, params: Map<String, Any>) {
        if (checkIgnoreEvent(analyticsEvent)) return
        // Ad impressions reported by these platforms are not forwarded
        val platformsToIgnore = listOf("adManager", "adMob")
        if (analyticsEvent == "ad_impression") {
            val callerPlatform = params["ad_platform"]
            // A missing ad_platform gives null, which is not in the list, so that impression is
            // still logged.
            if (callerPlatform in platformsToIgnore) return
        }
        firebaseAnalytics.logEvent(analyticsEvent) {
            mapParametersAndAdd(params)
        }
    }

    override val eventsToIgnore = listOf("in_app_purchase")

    private fun ParametersBuilder.mapParametersAndAdd(
        parameters: Map<String, Any>
    ) {
        // Only Double, String, Long and Bundle keep their type; anything else, such as an Int 5,
        // is sent as the string "5".
        parameters.forEach { (key, value) ->
            when (value) {
                is Double -> param(key, value)
                is String -> param(key, value)
                is Long -> param(key, value)
                is Bundle -> param(key, value)
                else -> param(key, value.toString())
            }
        }
    }

    companion object {
        /**
         * Because the constructor is private, callers get an instance only here, always backed by
         * Firebase.analytics.
         */
        fun create(): AnalyticsProvider {
            return FirebaseAnalytics()
        }
    }
}
