// Stand-in for Vungle's VunglePrivacySettings (com.vungle.ads), not served: records the GDPR and
// CCPA status the app passes to it.
package com.vungle.ads

object VunglePrivacySettings {
    var gdprStatus: Boolean? = null
    var gdprMessageVersion: String? = null
    var ccpaStatus: Boolean? = null

    @JvmStatic
    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String) {
        gdprStatus = optIn
        gdprMessageVersion = consentMessageVersion
    }

    @JvmStatic
    fun setCCPAStatus(optIn: Boolean) {
        ccpaStatus = optIn
    }
}
