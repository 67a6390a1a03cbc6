/*
 * Reads and writes single typed entries of a Preferences DataStore. Readers map the store's data
 * flow to one key's value, substituting the given default when the key is absent. Writers suspend
 * in edit, which applies the change as one atomic transaction.
 */
package com.zendavia.sdk.features.shared.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun DataStore<Preferences>.booleanValueFor(
    key: Preferences.Key<Boolean>,
    defaultValue: Boolean = false
): Flow<Boolean> {
    // Emits once for every new snapshot of the whole store, so a change to any other key re-emits
    // the same value here, because no distinctUntilChanged is applied; with the key absent and the
    // default false, it emits false.
    return data.map { pref ->
        val boolValue = pref[key]
        if(boolValue == null) defaultValue else boolValue
    }
}

/**
 * run hands back edit's result, the Preferences snapshot after the write; callers may ignore it.
 */
suspend fun DataStore<Preferences>.updateBooleanValueFor(key: Preferences.Key<Boolean>, value: Boolean) = run {
    edit { pref ->
        pref[key] = value
    }
}

/**
 * The default is null, so an absent key with no default given emits null.
 */
fun DataStore<Preferences>.stringValueFor(
    key: Preferences.Key<String>,
    defaultValue: String? = null
): Flow<String?> {
    return data.map { pref ->
        val strValue = pref[key]
        if(strValue == null) defaultValue else strValue
    }
}

suspend fun DataStore<Preferences>.updateStringValueFor(key: Preferences.Key<String>, value: String) = run {
    edit { pref ->
        pref[key] = value
    }
}

fun DataStore<Preferences>.intValueFor(
    key: Preferences.Key<Int>,
    defaultValue: Int? = null
): Flow<Int?> {
    return data.map { pref ->
        val intValue = pref[key]
        if(intValue == null) defaultValue else intValue
    }
}

fun DataStore<Preferences>.longValueFor(
    key: Preferences.Key<Long>,
    defaultValue: Long? = null
): Flow<Long?> {
    return data.map { pref ->
        val longValue = pref[key]
        if(longValue == null) defaultValue else longValue
    }
}

/**
 * These variants require a default, so collectors never see null; an absent key with default 0
 * emits 0.
 */
fun DataStore<Preferences>.intValueNonNullFor(
    key: Preferences.Key<Int>,
    defaultValue: Int
): Flow<Int> {
    return data.map { pref ->
        val intValue = pref[key]
        if(intValue == null) defaultValue else intValue
    }
}

fun DataStore<Preferences>.longValueNonNullFor(
    key: Preferences.Key<Long>,
    defaultValue: Long
): Flow<Long> {
    return data.map { pref ->
        val longValue = pref[key]
        if(longValue == null) defaultValue else longValue
    }
}

suspend fun DataStore<Preferences>.updateIntValueFor(key: Preferences.Key<Int>, value: Int) = run {
    edit { pref ->
        pref[key] = value
    }
}
suspend fun DataStore<Preferences>.updateLongValueFor(key: Preferences.Key<Long>, value: Long) = run {
    edit { pref ->
        pref[key] = value
    }
}

/**
 * Removing an absent key still runs an edit transaction; afterwards the readers above return their
 * defaults for that key.
 */
suspend fun <T> DataStore<Preferences>.removeValueFor(key: Preferences.Key<T>) = run {
    edit { pref ->
        pref.remove(key)
    }
}
