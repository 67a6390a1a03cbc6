/*
 * Resolves a bidding configuration for a placement by checking an in-memory cache first, then a
 * Remote Config string keyed by the placement, then a bundled asset named after it. The JSON found
 * is decoded into BiddingConfig and cached only when decoding succeeds. A missing or malformed
 * config is therefore looked up again on every later call.
 */
package com.zendavia.sdk.features.ads.bidding.config

import android.content.Context

import com.zendavia.sdk.features.firebase.remote.config.FirebaseRemoteConfig
import com.zendavia.sdk.features.shared.JedyShared
import com.zendavia.sdk.features.shared.context.getApplicationContext
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import timber.log.Timber

internal object BiddingConfigProvider {

    /**
     * Keyed by placement name and concurrent so several coroutines can call getConfig at once; two
     * callers that both miss will each decode, and the later put wins.
     */
    private val configCache = ConcurrentHashMap<String, BiddingConfig>()

    suspend fun getConfig(placement: String): BiddingConfig? {
        configCache[placement]?.let { return it }

        var jsonConfig = FirebaseRemoteConfig.getString(placement, "")

        if (jsonConfig.isBlank()) {
            Timber.d("No bidding config found in Remote Config for $placement, trying assets")
            jsonConfig = loadConfigFromAssets(placement)
        }

        if (jsonConfig.isBlank()) {
            Timber.e("Bidding configuration not found in Remote Config or assets: $placement")
            return null
        }

        // Decoding errors are logged and turned into null rather than thrown, so callers see a bad
        // config the same way as a missing one.
        return JedyShared.json.runCatching {
            decodeFromString<BiddingConfig>(jsonConfig)
        }.onFailure {
            Timber.e(it, "Bidding config failed for $placement")
        }.getOrNull()?.also {
            configCache[placement] = it
        }
    }


    @Suppress("SameParameterValue")
    private suspend fun loadConfigFromAssets(
        placement: String,
        context: Context = getApplicationContext(),
        dispatcher: CoroutineDispatcher = ZendaViaCoroutines.ioDispatcher,
    ): String {
        // For placement "banner_main" this reads the asset "banner_main.json" from the assets
        // root.
        val assetPath = "$placement.json"

        try {
            return withContext(dispatcher) {
                context.assets.open(assetPath).bufferedReader().use { it.readText() }
            }
        } catch (e: IOException) {
            // File not found is expected fallback case so log as debug
            Timber.d("No asset file found for $placement at path $assetPath")
            // Returning an empty string makes getConfig's second blank check log an error and
            // return null.
            return ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Error reading asset file for $placement")
            return ""
        }
    }
}
