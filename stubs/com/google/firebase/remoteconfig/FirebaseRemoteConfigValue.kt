// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (Firebase Remote Config,
// not served on Maven Central): one value and where it came from (FirebaseRemoteConfig.VALUE_SOURCE_*).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(
    private val value: String,
    val source: Int,
) {
    fun asString(): String = value

    /** "" (no value) reads as 0; text that is not a whole number throws NumberFormatException. */
    fun asLong(): Long = if (value.isEmpty()) 0L else value.trim().toLong()

    /** "true"/"1" and "false"/"0"/"" (any case); other text throws IllegalArgumentException. */
    fun asBoolean(): Boolean = when (value.trim().lowercase()) {
        "true", "1" -> true
        "false", "0", "" -> false
        else -> throw IllegalArgumentException("\"$value\" is not a boolean")
    }
}
