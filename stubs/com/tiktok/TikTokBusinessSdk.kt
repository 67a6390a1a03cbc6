// Stand-in for the TikTok Business SDK's TikTokBusinessSdk (com.tiktok, not served on Maven
// Central): only the members the SDK calls; it keeps the config it is started with and writes each
// tracked event to the log.
package com.tiktok

import android.app.Application
import android.util.Log
import com.tiktok.appevents.base.TTBaseEvent

object TikTokBusinessSdk {

    private const val TAG = "TikTokBusinessSdk"

    enum class LogLevel {
        DEBUG
    }

    class TTConfig(val application: Application) {
        internal var configAppId: String? = null
        internal var configTTAppId: String? = null
        internal var debug = false
        internal var level: LogLevel? = null

        fun setAppId(appId: String) {
            configAppId = appId
        }

        fun setTTAppId(ttAppId: String) {
            configTTAppId = ttAppId
        }

        fun openDebugMode() {
            debug = true
        }

        fun setLogLevel(logLevel: LogLevel) {
            level = logLevel
        }
    }

    private var config: TTConfig? = null
    private var tracking = false

    fun initializeSdk(ttConfig: TTConfig) {
        config = ttConfig
        Log.i(TAG, "Initialized: appId=${ttConfig.configAppId}, ttAppId=${ttConfig.configTTAppId}")
        if (ttConfig.level == LogLevel.DEBUG) {
            Log.d(TAG, "Debug mode: ${ttConfig.debug}, log level: ${ttConfig.level}")
        }
    }

    fun startTrack() {
        tracking = true
    }

    fun trackTTEvent(event: TTBaseEvent) {
        if (config == null || !tracking) {
            Log.w(TAG, "Not initialized, event dropped: $event")
            return
        }
        Log.i(TAG, "Track event: $event")
    }
}
