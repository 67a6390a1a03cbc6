/*
 * Wraps the Firebase Remote Config client in a singleton that fetches and activates values with
 * bounded retries, and makes every reader suspend until that first attempt settles. initialize()
 * creates a deferred, applies the client settings and starts fetchAndActivate. A success, or
 * running out of retries, completes the deferred, so waitForInitialization returns for every
 * waiting getter. The typed getters return the caller's default in debug mode, when a value's
 * source is not the server, or when the client throws. initialize should run before any getter,
 * because while the deferred is null the getters do not wait at all.
 */
package com.zendavia.sdk.features.firebase.remote.config

import android.os.Handler
import android.os.Looper
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.zendavia.sdk.features.shared.DebugMode
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import timber.log.Timber
import com.google.firebase.remoteconfig.FirebaseRemoteConfig as FirebaseRemoteConfigClient

object FirebaseRemoteConfig {
    private const val MAX_RETRIES = 3
    private val isRemoteConfigInitialized = AtomicBoolean(false)
    /**
     * Null until initialize runs, and replaced on each initialize call made before the flag is
     * set; while it is null, waitForInitialization returns at once.
     */
    private var initializationDeferred: CompletableDeferred<Unit>? = null
    private val isDebug: Boolean
        get() = DebugMode.isDebugEnabled()

    internal val remoteConfig: FirebaseRemoteConfigClient by lazy {
        Firebase.remoteConfig
    }

    fun initialize() {
        // The flag becomes true only after a successful fetch, so a call made after retries ran
        // out starts a fresh fetch cycle.
        if (!isRemoteConfigInitialized.get()) {
            initializationDeferred = CompletableDeferred()
            setDefaults()
            activateWithRetry(0)
        } else {
            Timber.d("Remote config already initialized")
        }
    }

    suspend fun getString(key: String, defaultValue: String): String {
        if (shouldUseDefaultValue(key)) return defaultValue
        return runCatching {
            remoteConfig.getString(key)
        }.onFailure {
            Timber.e(it, "getString fetch failed for key=$key")
        }.map { value ->
            if (value.isEmpty() || value.isBlank()) defaultValue else value
        }.getOrDefault(defaultValue)
    }

    suspend fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        if (shouldUseDefaultValue(key)) return defaultValue
        return runCatching {
            remoteConfig.getBoolean(key)
        }.onFailure {
            Timber.e(it, "getBoolean fetch failed for key=$key")
        }.getOrDefault(defaultValue)
    }

    suspend fun getLong(key: String, defaultValue: Long): Long {
        if (shouldUseDefaultValue(key)) return defaultValue
        return runCatching {
            remoteConfig.getLong(key)
        }.onFailure {
            Timber.e(it, "getLong fetch failed for key=$key")
        }.getOrDefault(defaultValue)
    }

    suspend fun getDouble(key: String, defaultValue: Double): Double {
        if (shouldUseDefaultValue(key)) return defaultValue
        return runCatching {
            remoteConfig.getDouble(key)
        }.onFailure {
            Timber.e(it, "getDouble fetch failed for key=$key")
        }.getOrDefault(defaultValue)
    }

    /**
     * Unlike the typed getters, this returns values from any source, including debug mode and
     * defaults; it returns null only when the client throws.
     */
    suspend fun getValue(key: String): FirebaseRemoteConfigValue? {
        waitForInitialization()
        return runCatching {
            remoteConfig.getValue(key)
        }.onFailure {
            Timber.e(it, "getValue fetch failed for key=$key")
        }.getOrNull()
    }

    suspend fun getKeysByPrefix(prefix: String): Set<String>? {
        waitForInitialization()
        return runCatching {
            remoteConfig.getKeysByPrefix(prefix)
        }.onFailure {
            Timber.e(it, "getKeysByPrefix fetch failed for prefix=$prefix")
        }.getOrNull()
    }

    /**
     * The producer suspends until initialization settles before it registers, so no updates are
     * emitted before then.
     */
    fun onConfigUpdateListener(): Flow<Set<String>> = callbackFlow {
        waitForInitialization()
        val registration = remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                // Each update emits the set of changed keys; trySend drops the value rather than
                // suspending if the channel cannot take it.
                trySend(configUpdate.updatedKeys)
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                // A listener error ends the flow with that exception, and awaitClose then removes
                // the registration.
                close(error)
            }
        })
        awaitClose { registration.remove() }
    }

    private fun onInitializationComplete(isUpdated: Boolean) {
        Timber.d("Remote config params updated: $isUpdated")
        isRemoteConfigInitialized.set(true)
        initializationDeferred?.complete(Unit)
        // The key/value list built here is used only for the debug log.
        remoteConfig.all
            .toList()
            .map { (key, value) -> key to value.asString() }
            .also { data -> Timber.d("Remote config data $data") }
    }

    private fun setDefaults() {
        val configSettings = remoteConfigSettings {
            if (isDebug) {
                // In debug mode every fetch goes to the server; otherwise the client's default
                // minimum interval applies.
                minimumFetchIntervalInSeconds = 0
            }
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
            .addOnFailureListener { Timber.e(it, "Remote config failed to setConfigSettingsAsync ${it.message}") }
            .addOnSuccessListener { Timber.d("Remote config setConfigSettingsAsync success") }
    }

    private fun activateWithRetry(retryAttempt: Int) {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                    // task.result is true when fetched values were newly activated, and false when
                    // the activated config was already current.
                    onInitializationComplete(updated)
                    Timber.d("Remote config params updated: $updated")
                } else {
                    handleRetry(retryAttempt)
                }
            }
            .addOnFailureListener {
                // The complete listener above already schedules the retry for this failure.
                Timber.d(it, "Remote config fetch failed")
            }
    }

    private fun handleRetry(retryAttempt: Int) {
        if (retryAttempt < MAX_RETRIES) {
            // The base delay doubles per attempt, plus up to 999 ms of jitter: attempt 0 waits
            // 1000–1999 ms, 1 waits 2000–2999 ms, and 2 waits 4000–4999 ms. With MAX_RETRIES at 3,
            // the 8000 ms cap is never reached.
            val delayMillis = min(1000L * (1L shl retryAttempt), 8000L) + Random.nextLong(0, 1000)
            Timber.d("Retry attempt ${retryAttempt + 1}/$MAX_RETRIES with delay ${delayMillis}ms")
            // The retry is posted to the main looper, so the next fetch starts from the main
            // thread after the delay.
            Handler(Looper.getMainLooper()).postDelayed({ activateWithRetry(retryAttempt + 1) }, delayMillis)
        } else {
            Timber.d("Remote config fetch failed after $MAX_RETRIES attempts")
            // Completing the deferred releases waiters, but the flag stays false, so getters read
            // whatever values the client holds at that point.
            initializationDeferred?.complete(Unit)
        }
    }

    // Remote values are used only outside debug mode and only when they came from the server.
    private suspend fun shouldUseDefaultValue(key: String): Boolean {
        waitForInitialization()
        // remoteConfig[key] uses the get extension, and only values whose source is
        // VALUE_SOURCE_REMOTE are passed through to callers.
        return isDebug || remoteConfig[key].source != FirebaseRemoteConfigClient.VALUE_SOURCE_REMOTE
    }

    private suspend fun waitForInitialization() {
        if (!isRemoteConfigInitialized.get()) {
            // Once a fetch has succeeded, the flag short-circuits this check and no await happens.
            initializationDeferred?.await()
        }
    }
}
