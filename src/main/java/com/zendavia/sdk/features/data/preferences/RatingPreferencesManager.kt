/*
 * Maps the shared settings DataStore to RatingPreferences. Every emitted snapshot is converted
 * with toRatingPreferences. Updates transform the current value and write the result back in one
 * edit call.
 */
package com.zendavia.sdk.features.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.zendavia.sdk.features.shared.JedyShared
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class RatingPreferencesManager(
   private val dataStore: DataStore<Preferences> = JedyShared.settingsDataStore
   ): JedyPreference<RatingPreferences> {

    override val preferenceFlow: Flow<RatingPreferences>
        get() = dataStore.data.map { it.toRatingPreferences() }

    override suspend fun updatePreferences(update: (RatingPreferences) -> RatingPreferences) {
        // The edit transaction supplies the current value, so a caller usually copies it, for
        // example it.copy(sessionCounter = it.sessionCounter + 1), to turn 3 into 4.
        dataStore.edit {
            val updatedPreferences = update(it.toRatingPreferences())
            it.apply(updatedPreferences.asMutablePreferences())
        }
    }
}
