// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (Firebase Remote
// Config, not served on Maven Central): the fetch settings, built with Builder (chained setters
// from Java, properties from the KTX remoteConfigSettings { } block).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(builder: Builder) {
    val minimumFetchIntervalInSeconds: Long = builder.minimumFetchIntervalInSeconds
    val fetchTimeoutInSeconds: Long = builder.fetchTimeoutInSeconds

    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60L
            @JvmSynthetic @JvmName("assignMinimumFetchIntervalInSeconds") set
        var fetchTimeoutInSeconds: Long = 60L
            @JvmSynthetic @JvmName("assignFetchTimeoutInSeconds") set

        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = apply { minimumFetchIntervalInSeconds = seconds }

        fun setFetchTimeoutInSeconds(seconds: Long): Builder = apply { fetchTimeoutInSeconds = seconds }

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings(this)
    }
}
