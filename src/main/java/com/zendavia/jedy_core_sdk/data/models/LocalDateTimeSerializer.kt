/*
 * Converts threetenbp LocalDateTime to and from a string for kotlinx.serialization, using toString
 * and parse.
 */
package com.zendavia.jedy_core_sdk.data.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.threeten.bp.LocalDateTime

/**
 * Stores a LocalDateTime as its ISO-8601 text (e.g. 2024-05-01T10:15:30).
 */
object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("org.threeten.bp.LocalDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        encoder.encodeString(value.toString())
    }

    /**
     * parse throws DateTimeParseException on text that is not ISO-8601, so a corrupt stored value
     * makes decoding fail.
     */
    override fun deserialize(decoder: Decoder): LocalDateTime = LocalDateTime.parse(decoder.decodeString())
}
