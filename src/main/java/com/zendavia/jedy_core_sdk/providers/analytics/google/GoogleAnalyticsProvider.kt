/*
 * Forwards analytics calls to Firebase Analytics through the default instance that
 * Firebase.analytics returns. Both event overloads first check the name against an ignore list and
 * drop ad-impression and in-app-purchase events without logging anything. screenName sends a
 * screen_view event with Firebase's own screen name and class keys. It never checks the ignore
 * list.
 */
package com.zendavia.jedy_core_sdk.providers.analytics.google

import android.os.Bundle

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zendavia.jedy_core_sdk.providers.analytics.BaseAnalyticsProvider

class GoogleAnalyticsProvider : BaseAnalyticsProvider {

    private val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    /**
     * Names are matched by exact string equality in both event overloads.
     */
    private val eventsToIgnore = listOf<String>(
        FirebaseAnalytics.Event.AD_IMPRESSION,
        FirebaseAnalytics.Event.IN_APP_PURCHASE
    )

    override fun event(eventName: String, params: Bundle) {
        // Returns silently and leaves no trace that the event was dropped.
        if (eventsToIgnore.contains(eventName)) return
        firebaseAnalytics.logEvent(eventName, params)
    }

    override fun event(eventName: String, paramName: String, paramValue: String) {
        if (eventsToIgnore.contains(eventName)) return
        firebaseAnalytics.logEvent(eventName, bundleOf(paramName to paramValue))
    }

    override fun screenName(name: String, className: String) {
        val bundle = bundleOf(
            FirebaseAnalytics.Param.SCREEN_NAME to name,
            FirebaseAnalytics.Param.SCREEN_CLASS to className
        )
        // Not checked against eventsToIgnore, so screen views always reach Firebase.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

}
