/*
 * Declares a key-value store for session Long and Boolean values; create() returns one shared
 * instance.
 */
package com.zendavia.sdk.features.data.data

interface SessionData {
    fun saveLong (key: String, value: Long)

    fun getLong (key: String, defaultValue: Long = 0L): Long

    fun saveBoolean (key: String, value: Boolean)

    fun getBoolean (key: String, defaultValue: Boolean = false): Boolean

    companion object {
        fun create(): SessionData {
            return SessionDataImpl.getInstance()
        }
    }
}
