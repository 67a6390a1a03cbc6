/*
 * Loads key/value settings from a bundled properties asset and keeps them in one cached instance.
 * In debug mode, a second test asset is read after the default one, and its entries replace or add
 * to the loaded values. Callers then read single values by PropertyKey through getProperty.
 */
package com.zendavia.jedy_core_sdk.data.sources.local

import android.content.Context
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.models.PropertyKey
import java.io.IOException
import java.util.Properties

internal class JAProperties private constructor(context: Context) {

    companion object {
        private const val TAG = "JAProperties"
        private const val PROPERTIES_FILE_NAME = "zendavia.properties"
        private const val PROPERTIES_TEST_FILE_NAME = "zendavia.test.properties"

        /**
         * Set by the first getInstance call. Later calls reuse it and ignore their context, so the
         * debug-mode check runs only once.
         */
        private var cachedInstance: JAProperties? = null

        fun getInstance(context: Context): JAProperties {
            return cachedInstance ?: JAProperties(context).also {
                cachedInstance = it
            }
        }
    }

    // --------------------- PROPERTIES -----------------------------------------------------------
    private val properties: Properties

    init {
        val defaultProperties = Properties()

        try {
            // A missing default asset is rethrown as an IOException from the constructor, so
            // getInstance fails and nothing is cached.
            context.assets.open(PROPERTIES_FILE_NAME).use { defaultProperties.load(it) }
        } catch (e: IOException) {
            throw IOException("JAProperties. Missing properties file. SDK won't work without the default properties file")
        }

        // Both names point to one Properties object, so the debug overlay below changes the same
        // object.
        properties = defaultProperties

        // When debug mode is on, the test asset must exist, or construction fails the same way as
        // for the default asset.
        if (ZendaViaSDK.isDebugMode) {
            val devProperties: Properties = Properties()

            try {
                context.assets.open(PROPERTIES_TEST_FILE_NAME).use { devProperties.load(it) }
            } catch (e: IOException) {
                throw IOException("JAProperties. Missing test properties file")
            }

            // Test values win. If both files define a key, the test value replaces the default
            // one, and keys found only in the test file are added.
            devProperties.stringPropertyNames().forEach { propertyName ->
                properties.setProperty(
                    propertyName,
                    devProperties.getProperty(propertyName)
                )
            }
        }
    }

    // --------------------- PUBLIC API -----------------------------------------------------------
    /**
     * Retrieves property by its [propertyKey].
     * @throws [IllegalArgumentException] if no property with the given key found
     */
    fun getProperty(propertyKey: PropertyKey): String {
        // A key found in neither asset makes the lookup null, which is turned into an
        // IllegalArgumentException.
        return properties.getProperty(propertyKey.key)
            ?: throw IllegalArgumentException("JAProperties. No such property")
    }
}
