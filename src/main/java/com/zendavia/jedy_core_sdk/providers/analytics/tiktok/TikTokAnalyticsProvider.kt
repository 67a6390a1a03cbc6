/*
 * Sends analytics calls to the TikTok Business SDK, which the constructor configures from two
 * manifest meta-data IDs and then starts. If either ID is missing or blank, it logs an error and
 * skips initialization. The event methods still call trackTTEvent in that case. Bundle parameters
 * are flattened with toMap, and each entry becomes one event property. Screen views reuse
 * Firebase's screen_view event name and parameter keys, so their names match the Google provider.
 */
package com.zendavia.jedy_core_sdk.providers.analytics.tiktok

import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.providers.analytics.BaseAnalyticsProvider
import com.zendavia.jedy_core_sdk.utils.toMap
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.TTBaseEvent

/**
 * Log tag for both the initialization failure and the success messages.
 */
private const val TAG = "TikTokAnalyticsProvider"

class TikTokAnalyticsProvider(application: Application) : BaseAnalyticsProvider {

    init {
        initialize(application)
    }

    /**
     * Runs from init, so a provider whose IDs are missing is still constructed, just without
     * TikTok initialization.
     */
    private fun initialize(application: Application) {
        // metaData is null when the application declares no meta-data, and the safe calls below
        // then yield null.
        val ai = application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
        val appID = ai.metaData?.getString("com.jedysdk.analytics.tiktok.AppId")
        val ttAppID = ai.metaData?.getString("com.jedysdk.analytics.tiktok.TTAppId")
        // isNullOrBlank treats absent, empty and whitespace-only IDs alike, for example " ".
        if (appID.isNullOrBlank() || ttAppID.isNullOrBlank()) {
            Log.e(TAG, "TikTok events SDK is not initialized")
            return
        }

        val ttConfig = TikTokBusinessSdk.TTConfig(application)
        ttConfig.setAppId(appID)
        ttConfig.setTTAppId(ttAppID)
        if (ZendaViaSDK.isDebugMode) {
            ttConfig.openDebugMode()
            ttConfig.setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG)
        }

        // Logged before initializeSdk runs, so it appears even if that call later fails.
        Log.v(TAG, "TikTok events SDK successfully initialized")

        TikTokBusinessSdk.initializeSdk(ttConfig)
        // Tracking starts right after initialization, with no separate opt-in step.
        TikTokBusinessSdk.startTrack()
    }

    override fun event(eventName: String, params: Bundle) {
        val event = TTBaseEvent.newBuilder(eventName)
        // Each key/value pair from toMap is added as one property, in the map's iteration order.
        params.toMap().forEach {
            event.addProperty(it.key, it.value)
        }
        TikTokBusinessSdk.trackTTEvent(event.build())
    }

    override fun event(eventName: String, paramName: String, paramValue: String) {
        val event = TTBaseEvent.newBuilder(eventName)
        // Adds the single pair as the only property, without building a Bundle.
        event.addProperty(paramName, paramValue)
        TikTokBusinessSdk.trackTTEvent(event.build())
    }

    override fun screenName(name: String, className: String) {
        // The Bundle exists only to reuse the same toMap-to-property path as the Bundle overload.
        val params = bundleOf(
            FirebaseAnalytics.Param.SCREEN_NAME to name,
            FirebaseAnalytics.Param.SCREEN_CLASS to className
        )

        val event = TTBaseEvent.newBuilder(FirebaseAnalytics.Event.SCREEN_VIEW)
        params.toMap().forEach {
            event.addProperty(it.key, it.value)
        }
        TikTokBusinessSdk.trackTTEvent(event.build())
    }

}
