/*
 * Converts the Preferences model to and from bytes for DataStore, using kotlinx.serialization's
 * ProtoBuf format in both directions.
 */
package com.zendavia.jedy_core_sdk.data.sources.local.datastore

import androidx.datastore.core.Serializer
import com.zendavia.jedy_core_sdk.data.models.Preferences
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.protobuf.ProtoBuf

@OptIn(ExperimentalSerializationApi::class)
internal object PreferencesSerializer : Serializer<Preferences> {

    /**
     * DataStore uses this empty Preferences when no stored data exists yet.
     */
    override val defaultValue: Preferences = Preferences()

    /**
     * Reads the whole stream into memory, then decodes it in one step. A decode error is passed up
     * to the caller unchanged.
     */
    override suspend fun readFrom(input: InputStream): Preferences =
        ProtoBuf.decodeFromByteArray(
            Preferences.serializer(),
            input.readBytes()
        )

    override suspend fun writeTo(
        t: Preferences,
        output: OutputStream
    ) = output.write(
        ProtoBuf.encodeToByteArray(
            Preferences.serializer(),
            t
        )
    )
}
