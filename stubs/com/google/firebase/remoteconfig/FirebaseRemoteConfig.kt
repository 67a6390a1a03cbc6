// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config, not
// served on Maven Central). It keeps what a real client keeps: in-app defaults (setDefaultsAsync,
// read from an XML resource of <entry><key/><value/></entry> items), fetched values waiting for
// activate(), and active values that the getters answer; fetched and active values are stored in
// the app's files dir (firebase_remote_config/), so they outlive a restart. Work runs on one
// background thread, in call order, and each call answers with a Task (play-services-tasks).
//
// Its "server" is a local Java properties file whose path the system property
// `firebase.remoteconfig.server` names (e.g. -Dfirebase.remoteconfig.server=/tmp/rc.properties, or
// System.setProperty in a test). With no such property or no such file a fetch fails, as it does
// offline. A fetch less than minimumFetchIntervalInSeconds after the last successful one does not
// reach the server (and leaves nothing new to activate).
// The context is the running Application (ActivityThread.currentApplication()).
package com.google.firebase.remoteconfig

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.IOException
import java.util.Properties
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context) {

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        /** System property naming the properties file that plays the server. */
        const val SERVER_FILE_PROPERTY = "firebase.remoteconfig.server"

        private const val LAST_FETCH_TIME = "last_fetch_time"
        private var instance: FirebaseRemoteConfig? = null

        /** One client for the running Application. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig {
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Application
            return instance?.takeIf { it.context === application }
                ?: FirebaseRemoteConfig(application).also { instance = it }
        }
    }

    private val executor: Executor = Executors.newSingleThreadExecutor()
    private val directory = File(context.filesDir, "firebase_remote_config")
    private val fetchedFile = File(directory, "fetched.properties")
    private val activeFile = File(directory, "active.properties")
    private val metadata = context.getSharedPreferences("firebase_remote_config", Context.MODE_PRIVATE)

    @Volatile
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    @Volatile
    private var defaults: Map<String, String> = emptyMap()
    @Volatile
    private var active: Map<String, String> = readValues(activeFile)

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> =
        onWorker {
            this.settings = settings
            null
        }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> = onWorker {
        val values = mutableMapOf<String, String>()
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") value = parser.text
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") {
                        key?.let { values[it] = value }
                        key = null
                        value = ""
                    }
                    tag = null
                }
            }
        }
        parser.close()
        defaults = values
        null
    }

    /** Fetches from the server, then activates; true when new fetched values became active. */
    fun fetchAndActivate(): Task<Boolean> = onWorker {
        fetchFromServer()
        activateFetched()
    }

    /** True when fetched values not yet active were activated. */
    fun activate(): Task<Boolean> = onWorker { activateFetched() }

    fun getValue(key: String): FirebaseRemoteConfigValue {
        active[key]?.let { return FirebaseRemoteConfigValue(it, VALUE_SOURCE_REMOTE) }
        defaults[key]?.let { return FirebaseRemoteConfigValue(it, VALUE_SOURCE_DEFAULT) }
        return FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
    }

    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()

    fun getLong(key: String): Long = getValue(key).asLong()

    fun getString(key: String): String = getValue(key).asString()

    private fun fetchFromServer() {
        val now = System.currentTimeMillis()
        val lastFetchTime = metadata.getLong(LAST_FETCH_TIME, 0L)
        if (lastFetchTime > 0L && now - lastFetchTime < settings.minimumFetchIntervalInSeconds * 1000L) {
            return
        }
        val server = System.getProperty(SERVER_FILE_PROPERTY)?.let { File(it) }
        if (server == null || !server.isFile) {
            throw IOException("Remote Config server unreachable")
        }
        val values = Properties().apply { server.inputStream().use { load(it) } }
        directory.mkdirs()
        fetchedFile.outputStream().use { values.store(it, null) }
        metadata.edit().putLong(LAST_FETCH_TIME, now).commit()
    }

    private fun activateFetched(): Boolean {
        if (!fetchedFile.isFile) return false
        active = readValues(fetchedFile)
        fetchedFile.renameTo(activeFile)
        return true
    }

    /** Runs [work] on the worker thread; the Task fails with what it throws. */
    private fun <T> onWorker(work: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        executor.execute {
            try {
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    private fun readValues(file: File): Map<String, String> {
        if (!file.isFile) return emptyMap()
        val values = Properties().apply { file.inputStream().use { load(it) } }
        return values.stringPropertyNames().associateWith { values.getProperty(it) }
    }
}
