/*
 * Builds Preferences DataStores at a path chosen by a lambda and runs their work in the shared
 * application scope by default. jedySettingsDataStore points one at a settings file under the
 * app's files directory, uses no migrations and is created once per process.
 */
package com.zendavia.sdk.features.shared.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines
import java.io.File
import kotlinx.coroutines.CoroutineScope
import okio.Path.Companion.toPath

const val SETTINGS_PREFERENCES = "settings_preferences.preferences_pb"
private const val DATA_STORE_NAME = "datastore/"

/**
 * Only one DataStore may be active per file in a process, so the settings store is created once
 * and reused by every read of jedySettingsDataStore.
 */
@Volatile
private var settingsDataStoreInstance: DataStore<Preferences>? = null
private val settingsDataStoreLock = Any()

val Context.jedySettingsDataStore: DataStore<Preferences>
    get() = settingsDataStoreInstance ?: synchronized(settingsDataStoreLock) {
        settingsDataStoreInstance ?: createDataStoreWithDefaults(migrations = emptyList()) {
            // Resolves to filesDir/datastore/settings_preferences.preferences_pb, built from the
            // application context so the location does not depend on which Context calls it.
            File(applicationContext.filesDir, "$DATA_STORE_NAME$SETTINGS_PREFERENCES").path
        }.also { settingsDataStoreInstance = it }
    }

fun createDataStoreWithDefaults(
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
    coroutineScope: CoroutineScope = ZendaViaCoroutines.applicationScope,
    migrations: List<DataMigration<Preferences>> = listOf(),
    path: () -> String,
): DataStore<Preferences> = PreferenceDataStoreFactory.createWithPath(
    corruptionHandler = corruptionHandler,
    migrations = migrations,
    scope = coroutineScope,
) {
    // The string is turned into an okio Path. The factory expects a file name ending in
    // .preferences_pb, which the settings name meets.
    path().toPath()
}
