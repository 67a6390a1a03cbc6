// Stand-in for the TikTok Business SDK's TTBaseEvent (com.tiktok, not served on Maven Central): an
// event name with the properties added through its builder.
package com.tiktok.appevents.base

class TTBaseEvent private constructor(
    val eventName: String,
    val properties: Map<String, String>
) {

    class Builder(private val eventName: String) {
        private val properties = linkedMapOf<String, String>()

        fun addProperty(key: String, value: String): Builder {
            properties[key] = value
            return this
        }

        fun build(): TTBaseEvent = TTBaseEvent(eventName, properties.toSortedMap())
    }

    override fun toString(): String = "$eventName $properties"

    companion object {
        fun newBuilder(eventName: String): Builder = Builder(eventName)
    }
}
