// Stand-in for Google UMP's ConsentRequestParameters: the parameters of a consent info update.
package com.google.android.ump

class ConsentRequestParameters private constructor(val consentDebugSettings: ConsentDebugSettings?) {
    class Builder {
        private var consentDebugSettings: ConsentDebugSettings? = null

        fun setConsentDebugSettings(settings: ConsentDebugSettings): Builder = apply { consentDebugSettings = settings }

        fun build(): ConsentRequestParameters = ConsentRequestParameters(consentDebugSettings)
    }
}
