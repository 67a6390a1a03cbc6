/*
 * Wraps Firebase Remote Config in one shared instance that reports whether the config is ready and
 * reads typed values from it. Construction launches a background coroutine that fetches or
 * activates the config once and emits the outcome into a replayed flow. Before reading, fetch
 * suspends on that flow and returns null in debug mode, when readiness failed, or when a value did
 * not come from the server.
 */
package com.zendavia.jedy_core_sdk.data.sources.remote

import android.annotation.SuppressLint
import android.app.Application
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.models.PropertyKey
import com.zendavia.jedy_core_sdk.utils.NetworkUtility
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

/**
 * Casts in fetch go through "as? T", so a type mismatch yields null rather than a thrown
 * cast exception.
 */
@Suppress("UNCHECKED_CAST")
class RemoteConfig private constructor(application: Application) {
    companion object {
        private const val TAG = "RemoteConfig"
        @SuppressLint("StaticFieldLeak")
        private var cachedInstance: RemoteConfig? = null

        /**
         * Lazily creates the instance on first call; later calls return that first instance
         * whatever application they pass.
         */
        fun getInstance(application: Application): RemoteConfig {
            var cachedInstance = cachedInstance
            if (cachedInstance == null) {
                cachedInstance = RemoteConfig(application)
                this.cachedInstance = cachedInstance
            }

            return cachedInstance
        }
    }

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Replay of one lets callers who subscribe after the emission still receive the readiness
     * result.
     */
    private val initializedStateFlow = MutableSharedFlow<Boolean>(replay = 1)
    private val executor: Executor = ContextCompat.getMainExecutor(application)
    private val application: Application

    val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig.apply {
        setConfigSettingsAsync(
            remoteConfigSettings {
                minimumFetchIntervalInSeconds = 3600
                fetchTimeoutInSeconds = 5
            },
        )
    }

    init {
        this.application = application

        scope.launch { initializedStateFlow.emit(initRemoteConfig()) }
    }

    private suspend fun initRemoteConfig(): Boolean {
        return suspendCoroutine { continuation ->
            if (ZendaViaSDK.isDebugMode) {
                continuation.resume(true)
            } else {
                val task: Task<Boolean> =
                    if (NetworkUtility.isInternetAvailable(application)) {
                        remoteConfig.fetchAndActivate()
                    } else {
                        remoteConfig.activate()
                    }

                // The completion listener runs on the main thread and resumes the continuation
                // exactly once, with the task's success.
                task.addOnCompleteListener(executor) {
                    if (it.isSuccessful) {
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                }
            }
        }
    }

    suspend fun isRemoteConfigInitialized(): Boolean {
        // Suspends until the first emission, then returns it; after that the replayed value
        // returns immediately.
        return initializedStateFlow.take(1).single()
    }

    internal suspend inline fun <reified T> fetch(propertyKey: PropertyKey): T? {
        if (ZendaViaSDK.isDebugMode) return null
        if (!isRemoteConfigInitialized()) return null
        // Values from in-app defaults or the static fallback count as absent, so callers apply
        // their own defaults.
        if (remoteConfig.get(propertyKey.key).source != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
            return null
        }

        return try {
            when (T::class) {
                Boolean::class ->
                    remoteConfig.getBoolean(propertyKey.key)
                Int::class ->
                    remoteConfig.getLong(propertyKey.key).toInt()
                else ->
                    remoteConfig.getString(propertyKey.key).ifEmpty { null }
            } as? T
        } catch (e: Exception) {
            null
        }
    }
}
