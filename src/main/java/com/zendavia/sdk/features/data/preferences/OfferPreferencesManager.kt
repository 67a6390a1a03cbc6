/*
 * Exposes offer settings from the shared settings DataStore and writes changes back to it. Reads
 * turn each stored snapshot into an OfferPreferences with toOfferPreferences. Updates run the
 * caller's function on the current value and write the result within a single edit call.
 */
package com.zendavia.sdk.features.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.zendavia.sdk.features.shared.JedyShared
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class OfferPreferencesManager(
    private val dataStore: DataStore<Preferences> = JedyShared.settingsDataStore
): JedyPreference<OfferPreferences> {

    companion object {
        fun create(): JedyPreference<OfferPreferences> {
            return OfferPreferencesManager()
        }
    }

    override val preferenceFlow: Flow<OfferPreferences>
        get() = dataStore.data.map { it.toOfferPreferences() }

    override suspend fun updatePreferences(update: (OfferPreferences) -> OfferPreferences) {
        // The function gets the whole current snapshot and must return the whole new value, not
        // only the fields that changed. It runs inside the edit, so concurrent updates do not
        // overwrite each other.
        dataStore.edit {
            val updatedPreferences = update(it.toOfferPreferences())
            it.apply(updatedPreferences.asMutablePreferences())
        }
    }

}
