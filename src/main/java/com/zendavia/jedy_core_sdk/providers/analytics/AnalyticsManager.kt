/*
 * Sends analytics calls to every configured provider (Google, Facebook, TikTok) concurrently on a
 * background coroutine scope. The companion object is a process-wide facade: init builds one
 * shared instance from the agents that DataSourceManager returns, and its event and screenName
 * calls forward to that instance, or log an error when none exists. Each instance call launches
 * one coroutine that runs the provider calls in parallel and waits for all of them, so callers
 * return without blocking.
 */
package com.zendavia.jedy_core_sdk.providers.analytics

import android.app.Application
import android.os.Bundle
import android.util.Log
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.providers.analytics.facebook.FacebookAnalyticsProvider
import com.zendavia.jedy_core_sdk.providers.analytics.google.GoogleAnalyticsProvider
import com.zendavia.jedy_core_sdk.providers.analytics.tiktok.TikTokAnalyticsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class AnalyticsManager(application: Application, agents: List<AnalyticsAgent>) : IAnalyticsManager {

    companion object : IAnalyticsManager {
        private const val TAG = "AnalyticsManager"

        @Volatile
        private var instance: AnalyticsManager? = null

        /**
         * Synchronized so concurrent callers create at most one instance. Once an instance exists,
         * later calls do nothing. With an empty agent list, no instance is stored, so a later call
         * can try again.
         */
        internal fun init(application: Application) {
            synchronized(this) {
                if (instance == null) {
                    val agents = DataSourceManager.INSTANCE.getAnalyticsAgents()
                    if (agents.isEmpty()) {
                        Log.e(TAG, "Manager was not initialized - agents were not specified")
                        return@synchronized
                    }

                    instance = AnalyticsManager(
                        application,
                        agents
                    )
                }
            }
        }

        override fun event(eventName: String, params: Bundle) {
            // Calls made before a successful init are dropped after the error is logged, not
            // queued.
            instance?.event(eventName, params) ?: managerWasNotInitialized()
        }

        override fun event(eventName: String, paramName: String, paramValue: String) {
            instance?.event(eventName, paramName, paramValue) ?: managerWasNotInitialized()
        }

        override fun screenName(name: String, className: String) {
            instance?.screenName(name, className) ?: managerWasNotInitialized()
        }

        private fun managerWasNotInitialized() {
            Log.e(
                TAG, "Manager was not initialized. " +
                        "Please call AnalyticsManager.init()" +
                        " method in your Application class"
            )
        }
    }

    private val analyticsProviders: List<BaseAnalyticsProvider>

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later events are still
     * sent.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    init {
        // toSet removes duplicate agents, so [GOOGLE, GOOGLE, TIKTOK] yields two providers and
        // each provider receives every call once.
        analyticsProviders = agents.toSet().map {
            when (it) {
                AnalyticsAgent.GOOGLE -> GoogleAnalyticsProvider()
                AnalyticsAgent.FACEBOOK -> FacebookAnalyticsProvider(application)
                AnalyticsAgent.TIKTOK -> TikTokAnalyticsProvider(application)
            }
        }
    }

    override fun event(eventName: String, params: Bundle) {
        // The async blocks are children of this launch, so if one provider throws, the other
        // provider calls for this same event are cancelled.
        scope.launch {
            analyticsProviders
                .map { provider -> async { provider.event(eventName, params) } }
                .awaitAll()
        }
    }

    override fun event(eventName: String, paramName: String, paramValue: String) {
        scope.launch {
            analyticsProviders
                .map { provider -> async { provider.event(eventName, paramName, paramValue) } }
                .awaitAll()
        }
    }

    override fun screenName(name: String, className: String) {
        scope.launch {
            analyticsProviders
                .map { provider -> async { provider.screenName(name, className) } }
                .awaitAll()
        }
    }
}
