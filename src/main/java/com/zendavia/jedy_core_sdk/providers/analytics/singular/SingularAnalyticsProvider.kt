/*
 * Sends the app's analytics calls to Singular. The constructor initialises Singular, with logging
 * following the SDK's debug mode. Each event is then sent as ad revenue, custom revenue or a plain
 * event, depending on its name. Bundle parameters are flattened into alternating key/value strings
 * for Singular's varargs event call, and screen views are logged as events too.
 */
package com.zendavia.jedy_core_sdk.providers.analytics.singular

import android.app.Application
import android.os.Bundle
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.providers.analytics.BaseAnalyticsProvider
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData
import com.singular.sdk.SingularConfig

class SingularAnalyticsProvider(application: Application): BaseAnalyticsProvider {

    init {
        val config = SingularConfig("YOUR_SINGULAR_API_KEY", "YOUR_SINGULAR_API_SECRET")
        config.enableLogging = ZendaViaSDK.isDebugMode()

        Singular.init(application, config)
    }

    override fun event(eventName: String, paramName: String, paramValue: String) {
        Singular.event(eventName, paramName, paramValue)
    }

    override fun event(eventName: String, params: Bundle) {
        // Flattened key/value pairs for Singular's varargs event API
        val arr = params.toMap(
        ).flatMap {
            // A null value becomes an empty string so each key still has a partner, e.g. {a=1,
            // b=null} gives [a, 1, b, ""].
            listOf<String>(it.key, it.value?.toString() ?: "")
        }.toTypedArray()

        when (eventName) {
            "ad_impression" -> {
                // Bundle.getDouble returns 0.0 when the key is missing.
                val adData = SingularAdData(
                    params.getString("ad_provider"),
                    params.getString("currency") ,
                    params.getDouble("value")
                )
                Singular.adRevenue(adData)
            }

            "in_app_purchase" -> {
                Singular.customRevenue(
                    eventName,
                    params.getString("currency"),
                    params.getDouble(
                        "revenue"),
                    mapOf("sku" to params.getString("sku"))
                )
            }
            else -> {
                // Arguments must form complete key/value pairs
                if (arr.isEmpty() || arr.size%2 != 0) {
                    // An empty bundle sends only the event name.
                    Singular.event(eventName)
                } else {
                    Singular.event(eventName, *arr )
                }
            }
        }
    }

    override fun screenName(name: String, className: String) {
        // The screen name is used as the event name, with className sent under the "screen_view"
        // parameter.
        Singular.event(name, "screen_view", className)
    }

    private fun Bundle.toMap(): Map<String, Any?> {
        val map: MutableMap<String, Any?> = mutableMapOf()
        for (key in this.keySet()) {
            map[key] = get(key)
        }
        return map
    }

}
