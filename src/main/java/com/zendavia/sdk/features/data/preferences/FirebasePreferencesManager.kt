/*
 * Reads and writes FirebasePreferences in a Preferences DataStore, which is the shared settings
 * store unless another is passed in. The flow maps every stored snapshot. An update reads the
 * current value inside one edit, applies the caller's function and writes the result there.
 */
package com.zendavia.sdk.features.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.zendavia.sdk.features.shared.JedyShared
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FirebasePreferencesManager(
    private val dataStore: DataStore<Preferences> = JedyShared.settingsDataStore,
) : JedyPreference<FirebasePreferences> {

    override val preferenceFlow: Flow<FirebasePreferences>
        get() = dataStore.data.map { preferences -> preferences.mapToFirebasePreferences() }

    override suspend fun updatePreferences(update: (FirebasePreferences) -> FirebasePreferences) {
        // The new value is computed from the current snapshot inside the edit transaction.
        dataStore.edit { preferences ->
            val updatedPreferences = update(preferences.mapToFirebasePreferences())
            preferences.firebasePreferencesEdit(updatedPreferences)
        }
    }
}
