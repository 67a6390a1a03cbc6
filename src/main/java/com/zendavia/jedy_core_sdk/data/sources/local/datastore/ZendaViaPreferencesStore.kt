package com.zendavia.jedy_core_sdk.data.sources.local.datastore

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import com.zendavia.jedy_core_sdk.data.models.Preferences

private const val PREFERENCES_FILE_NAME = "zendavia_preferences.pb"

private var preferencesStore: Pair<Application, DataStore<Preferences>>? = null

/**
 * The app's stored state: one DataStore for the running Application (so one per process), kept in
 * files/datastore/zendavia_preferences.pb.
 */
@Synchronized
internal fun Application.getZendaViaPreferences(): DataStore<Preferences> {
    preferencesStore?.let { (application, store) -> if (application === this) return store }
    return DataStoreFactory.create(PreferencesSerializer) { dataStoreFile(PREFERENCES_FILE_NAME) }
        .also { preferencesStore = this to it }
}
