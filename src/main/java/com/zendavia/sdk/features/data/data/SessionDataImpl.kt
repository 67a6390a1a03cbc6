/*
 * Keeps values in a plain in-memory map inside one lazily built singleton, so every caller shares
 * the same values for the process lifetime.
 */
package com.zendavia.sdk.features.data.data

class SessionDataImpl : SessionData {
    companion object {

        @Volatile
        private var instance: SessionData? = null

        fun getInstance(): SessionData =
            instance ?: synchronized(this) {
                instance ?: SessionDataImpl().also { instance = it }
            }
    }

    private val sessionData: MutableMap<String, Any> = mutableMapOf()

    override fun saveLong(key: String, value: Long) {
        sessionData[key] = value
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        // A key stored by saveBoolean makes this cast throw ClassCastException, and getBoolean
        // likewise rejects Long values.
        return sessionData.getOrDefault(key, defaultValue) as Long
    }

    override fun saveBoolean(key: String, value: Boolean) {
        sessionData[key] = value
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sessionData.getOrDefault(key, defaultValue) as Boolean
    }
}
