/*
 * Connects UserPreferences to the shared settings DataStore. Reads map every stored snapshot
 * through toUserPreferences. Writes take the current value, let the caller transform it, and store
 * the result in one edit.
 */
package com.zendavia.sdk.features.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.zendavia.sdk.features.shared.JedyShared
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class UserPreferencesManager(
    private val dataStore: DataStore<Preferences> = JedyShared.settingsDataStore
): JedyPreference<UserPreferences> {

    override val preferenceFlow: Flow<UserPreferences>
        get() = dataStore.data.map { it.toUserPreferences() }

    /**
     * The lambda sees null for unset fields. For example, it.copy(isNewUser = it.isNewUser ?:
     * true) sets the flag only the first time.
     */
    override suspend fun updatePreferences(update: (UserPreferences) -> UserPreferences) {
        dataStore.edit {
            val updatedPreferences = update(it.toUserPreferences())
            it.apply(updatedPreferences.asMutablePreferences())
        }
    }

}
