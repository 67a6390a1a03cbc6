/*
 * Records analytics events and forwards them to the configured analytics providers. In debug mode,
 * each logEvent call only stores a timestamped event in an in-memory trace and writes it to the
 * log. Otherwise, it launches a coroutine on the injected scope that loads the providers from the
 * data source and sends the event to each one. The provider set is built on the first send and
 * reused after that.
 */
package com.zendavia.sdk.features.analytics

import com.zendavia.sdk.features.data.source.analytics.AnalyticsDataSource
import com.zendavia.sdk.features.data.source.analytics.AnalyticsProviders
import com.zendavia.sdk.features.firebase.analytics.FirebaseAnalytics
import com.zendavia.sdk.features.shared.DebugMode
import com.zendavia.sdk.features.shared.analytics.AnalyticsProvider
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines
import com.zendavia.sdk.features.singular.SingularAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

internal class JedyAnalyticsImpl(
    private val analyticsDataSource: AnalyticsDataSource = AnalyticsDataSource.create(),
    private val coroutineScope: CoroutineScope = ZendaViaCoroutines.applicationScope,
    private val isDebug: Boolean = DebugMode.isDebugEnabled,
) : JedyAnalytics {

    private val analyticsProviders: MutableSet<AnalyticsProvider> = mutableSetOf()
    private val analyticsProvidersMutex = Mutex()

    private suspend fun getOrCreateAnalyticsProviders(): Set<AnalyticsProvider> {
        // The lock makes concurrent first events wait for one fill instead of each adding its own
        // providers.
        analyticsProvidersMutex.withLock {
            // Once filled, the cache is returned as is. If the data source yields no providers, the
            // set stays empty and the data source is asked again on the next event.
            if (analyticsProviders.isNotEmpty()) return analyticsProviders

            // Each provider kind creates its own implementation, so a list of GOOGLE and SINGULAR
            // gives two provider instances.
            val providers = analyticsDataSource.getAnalyticsProviders().map {
                when (it) {
                    AnalyticsProviders.GOOGLE -> FirebaseAnalytics.create()
                    AnalyticsProviders.SINGULAR -> SingularAnalytics.create()
                }
            }
            providers.forEach {
                Timber.d("Analytic implementation provider $it has been loaded")
            }

            val result = providers.toSet()
            analyticsProviders.addAll(result)
            return result
        }
    }

    companion object {

        @Volatile
        private var instance: JedyAnalytics? = null

        /**
         * The volatile read skips the lock once the instance is set. The second check inside
         * synchronized stops two threads from both creating one.
         */
        fun getInstance(): JedyAnalytics {
            return instance
                ?: synchronized(this) {
                instance ?: JedyAnalyticsImpl().also { instance = it }
            }
        }
    }

    private val _eventTrace: MutableList<AnalyticsEventModel> by lazy { mutableListOf() }
    override val eventTrace: List<AnalyticsEventModel>
        get() = _eventTrace

    /**
     * In debug mode the send block is dropped rather than queued, so no provider ever receives the
     * event.
     */
    private fun onCanSend(
        send: suspend () -> Unit,
    ) {
        if (!isDebug) {
            coroutineScope.launch {
                send()
            }
        }
    }

    override fun logEvent(analyticsEvent: String) {
        logEventHistory(analyticsEvent)
        onCanSend {
            getOrCreateAnalyticsProviders().forEach {
                it.logEvent(analyticsEvent)
            }
        }
    }

    override fun logEvent(analyticsEvent: String, key: String, value: Any) {
        // The single key and value are stored in the trace as a one-entry map.
        logEventHistory(analyticsEvent, mapOf(key to value))

        onCanSend {
            getOrCreateAnalyticsProviders().forEach {
                it.logEvent(analyticsEvent, key, value)
            }
        }
    }

    override fun logEvent(analyticsEvent: String, params: Map<String, Any>) {
        logEventHistory(analyticsEvent, params)

        onCanSend {
            getOrCreateAnalyticsProviders().forEach {
                it.logEvent(analyticsEvent, params)
            }
        }
    }

    private fun logEventHistory(
        eventName: String,
        parameters: Map<String, Any>? = null,
    ) {
        // Outside debug mode nothing is recorded, so eventTrace stays empty.
        if (isDebug) {
            val event = AnalyticsEventModel(eventName, parameters, System.currentTimeMillis())
            Timber.d("Analytics event $event")
            _eventTrace.add(event)
        }
    }
}
