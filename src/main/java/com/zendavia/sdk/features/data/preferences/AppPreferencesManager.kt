/*
 * Reads and writes AppPreferences in a Preferences DataStore, which is the shared settings store
 * unless another is passed in. Every stored snapshot is mapped to an AppPreferences. An update
 * reads the current value, applies the caller's function and writes the result in one edit.
 */
package com.zendavia.sdk.features.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.zendavia.sdk.features.shared.JedyShared
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppPreferencesManager(
    private val dataStore: DataStore<Preferences> = JedyShared.settingsDataStore,
) : JedyPreference<AppPreferences> {

    /**
     * A new mapped flow is built on each access, and it emits a fresh AppPreferences each time the
     * store's data changes.
     */
    override val preferenceFlow: Flow<AppPreferences>
        get() = dataStore.data.map { preferences -> preferences.mapToAppPreferences() }

    override suspend fun updatePreferences(update: (AppPreferences) -> AppPreferences) {
        // The new value is computed from the current snapshot inside the edit transaction.
        dataStore.edit { preferences ->
            val updatedPreferences = update(preferences.mapToAppPreferences())
            preferences.appPreferencesEdit(updatedPreferences)
        }
    }

    companion object {
        fun create(): JedyPreference<AppPreferences> = AppPreferencesManager()
    }
}
