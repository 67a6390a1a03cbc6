/*
 * Defines a stored-settings type as a flow of values, with a one-shot read and a function-based
 * update.
 */
package com.zendavia.sdk.features.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

interface JedyPreference<T> {
    val preferenceFlow: Flow<T>

    suspend fun getPreferences(): T = preferenceFlow.first()

    suspend fun updatePreferences(update: (T) -> T)
}
