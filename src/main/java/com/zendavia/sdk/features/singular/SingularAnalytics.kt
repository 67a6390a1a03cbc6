/*
 * Forwards analytics events to the Singular SDK and starts the SDK each time an instance is built
 * through create(). Every logEvent overload first returns early if checkIgnoreEvent reports the
 * event as ignored. It then wraps the SDK call in runCatching, so failures are only logged with
 * Timber and never reach the caller. The map overload sends ad impressions as ad revenue and
 * purchases as custom revenue. Any other event goes out as a flat key/value event, and empty
 * params or a failure fall back to a bare event.
 */
package com.zendavia.sdk.features.singular

import android.content.Context
import android.util.Log
import com.zendavia.sdk.features.shared.DebugMode
import com.zendavia.sdk.features.shared.analytics.AnalyticsProvider
import com.zendavia.sdk.features.shared.analytics.BaseAnalyticsProvider
import com.zendavia.sdk.features.shared.context.getApplicationContext
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData
import com.singular.sdk.SingularConfig
import timber.log.Timber

class SingularAnalytics private constructor(
    private val isDebug: Boolean = DebugMode.isDebugEnabled(),
    context: Context = getApplicationContext(),
): BaseAnalyticsProvider() {
    private val singularApiKey = "YOUR_SINGULAR_API_KEY"
    private val singularSecret = "YOUR_SINGULAR_SECRET"
    private val eventsToIgnore = listOf("ad_impression_zendavia")

    init {
        // Initialization errors are caught and logged, so building the provider never throws even
        // if the SDK rejects the config.
        runCatching {
            val config = SingularConfig(singularApiKey, singularSecret)
            config.enableLogging = isDebug
            config.withLogLevel(if (isDebug) Log.DEBUG else 0)
            Singular.init(context, config)
        }.onFailure {
            Timber.e(it, "Singular SDK failed to initialize")
        }.onSuccess {
            Timber.d("Singular SDK initialized=$it")
        }
    }

    override fun getEventsToIgnore(): List<String> {
        return eventsToIgnore
    }

    override fun logEvent(analyticsEvent: String) {
        if (checkIgnoreEvent(analyticsEvent)) return
        runCatching {
            Singular.event(analyticsEvent)
        }.onFailure {
            Timber.e(it, "Singular SDK failed to log event: '$analyticsEvent'")
        }
    }

    override fun logEvent(
        analyticsEvent: String,
        key: String,
        value: Any
    ) {
        if (checkIgnoreEvent(analyticsEvent)) return
        runCatching {
            // Values of any type are sent as their toString form, so a Double 3.0 arrives as
            // "3.0".
            Singular.event(analyticsEvent, key,  value.toString())
        }.onFailure {
            Timber.e(it, "Singular SDK failed to log event: '$analyticsEvent' with key: '$key', value: '$value'")
        }
    }

    override fun logEvent(
        analyticsEvent: String,
        params: Map<String, Any>
    ) {
        if (checkIgnoreEvent(analyticsEvent)) return
        // An empty map goes through the one-argument overload, so the SDK gets a plain event with
        // no attributes.
        if (params.isEmpty()) {
            logEvent(analyticsEvent)
            return
        }
        runCatching {
            when {
                analyticsEvent == "ad_impression" -> {
                    val platform = params["ad_platform"]?.toString()
                    val currency = params["currency"]?.toString()
                    // A missing or non-numeric value counts as 0.0: an Int 2 gives 2.0, but the
                    // String "1.5" is not a Number and gives 0.0.
                    val value = (params["value"] as? Number)?.toDouble() ?: 0.0
                    val adRevenue = SingularAdData(platform, currency, value)
                    Singular.adRevenue(adRevenue)
                }
                analyticsEvent == "in_app_purchase" -> {
                    val currency = params["currency"]?.toString()
                    val revenue = (params["revenue"] as? Number)?.toDouble() ?: 0.0
                    val sku = params["sku"]
                    // The event name doubles as the revenue name, and a missing sku is sent as a
                    // null map entry.
                    Singular.customRevenue(analyticsEvent, currency, revenue, mapOf("sku" to sku?.toString()))
                }
                else -> {
                    // Each entry expands to its key followed by its value, so a to 1, b to true
                    // becomes ["a", "1", "b", "true"] for the vararg call.
                    val args = params.flatMap { listOf(it.key, it.value.toString()) }
                    if (args.size % 2 == 0) {
                        Singular.event(analyticsEvent, *args.toTypedArray())
                    } else {
                        Timber.w("Singular SDK event skipped due to odd number of parameters. Event: '$analyticsEvent', Params: $params")
                        logEvent(analyticsEvent)
                    }
                }
            }
        }.onFailure {
            Timber.e(it, "Singular SDK failed to log event: '$analyticsEvent' with params: $params")
            // On any failure the event is still recorded, only without its parameters.
            logEvent(analyticsEvent) // fallback logging basic event
        }
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to get an instance, and each call
         * runs the SDK initialization again.
         */
        fun create(): AnalyticsProvider {
            return SingularAnalytics()
        }
    }
}
