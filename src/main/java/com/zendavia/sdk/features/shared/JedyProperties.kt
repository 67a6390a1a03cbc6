/*
 * Loads key/value settings from a bundled asset properties file into one process-wide instance and
 * serves them as typed values. create() builds that instance with double-checked locking. The init
 * block forces the lazy default load. In debug it then copies every key from a second test asset
 * over the defaults, so test values win. The application context must be set before create() is
 * called, because both loads read assets through it. Every getter throws IllegalArgumentException
 * when a key is absent.
 */
package com.zendavia.sdk.features.shared

import android.content.Context
import com.zendavia.sdk.features.shared.context.getApplicationContext
import java.io.IOException
import java.util.Properties
import timber.log.Timber

class JedyProperties private constructor(
    isDebug: Boolean = DebugMode.isDebugEnabled(),
) {

    private val context: Context
        get() = getApplicationContext()

    /**
     * Loaded once, on first access. A missing or unreadable file is only logged, which leaves an
     * empty set, so every later getter throws.
     */
    private val properties: Properties by lazy {
        val properties = Properties()
        try {
            context.assets.open(PROPERTIES_FILE_NAME).use { properties.load(it) }
        } catch (exception: IOException) {
            Timber.e("Missing properties file. SDK won't work without the default properties file")
        }
        properties
    }

    init {
        Timber.d("Created JedyProperties")
        if (isDebug) {
            // Test properties override the default ones
            val testProperties = Properties()
            try {
                context.assets.open(PROPERTIES_TEST_FILE_NAME).use { testProperties.load(it) }
            } catch (exception: IOException) {
                Timber.e("Missing test properties file.")
            }
            // Only entries with string values are copied. Each one replaces the default of the
            // same key, and keys found only in the test file are added.
            val propertyKeys = testProperties.stringPropertyNames()
            propertyKeys.forEach {
                properties.setProperty(it, testProperties.getProperty(it))
            }
            testProperties.entries.forEach {
                Timber.d("Property ${it.key} to ${it.value}")
            }
        }
    }

    fun getString(
        propertyKey: String,
    ): String {
        return properties.getProperty(propertyKey)
            ?: throw IllegalArgumentException("No such property for key=$propertyKey")
    }

    fun getBoolean(
        propertyKey: String,
    ): Boolean {
        val property = properties.getProperty(propertyKey)
            ?: throw IllegalArgumentException("No such property for key=$propertyKey")
        // toBoolean gives true only for "true" in any letter case; "yes", "1" or any other text
        // gives false rather than throwing.
        return property.toBoolean()
    }

    fun getInt(
        propertyKey: String,
    ): Int {
        val property = properties.getProperty(propertyKey)
        // A missing key and a non-numeric value such as "12a" both end in the same exception.
        return property?.toIntOrNull()
            ?: throw IllegalArgumentException("No such property for key=$propertyKey")
    }

    fun getLong(
        propertyKey: String,
    ): Long {
        val property = properties.getProperty(propertyKey)
        return property?.toLongOrNull()
            ?: throw IllegalArgumentException("No such property for key=$propertyKey")
    }

    companion object {
        private const val PROPERTIES_FILE_NAME = "zendavia.properties"
        private const val PROPERTIES_TEST_FILE_NAME = "zendavia.test.properties"

        /**
         * Volatile, so a thread that skips the lock in create() still sees a fully built instance.
         */
        @Volatile
        private var instance: JedyProperties? = null

        fun create(): JedyProperties =
            instance ?: synchronized(this) {
                instance ?: JedyProperties().also {
                    instance = it
                }
            }
    }
}
