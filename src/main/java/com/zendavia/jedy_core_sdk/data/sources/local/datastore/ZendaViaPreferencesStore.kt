package com.zendavia.jedy_core_sdk.data.sources.local.datastore

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import com.zendavia.jedy_core_sdk.data.models.Preferences
import java.util.WeakHashMap

private const val PREFERENCES_FILE_NAME = "zendavia_preferences.pb"

private val preferencesStores = WeakHashMap<Application, DataStore<Preferences>>()

/**
 * The app's stored state: one DataStore for each Application (a process has one), kept in
 * files/datastore/zendavia_preferences.pb.
 */
@Synchronized
internal fun Application.getZendaViaPreferences(): DataStore<Preferences> =
    preferencesStores.getOrPut(this) {
        DataStoreFactory.create(PreferencesSerializer) { dataStoreFile(PREFERENCES_FILE_NAME) }
    }
