// Stand-in for Mintegral/Mbridge's MBridgeSDKFactory (com.mbridge.msdk.out), not served: the SDK
// object only records the consent and do-not-track status the app passes to it.
package com.mbridge.msdk.out

import android.content.Context

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDK = sdk
}

class MBridgeSDK internal constructor() {
    var consent: Int? = null
    var doNotTrack: Boolean? = null

    fun setConsentStatus(context: Context, status: Int) {
        consent = status
    }

    fun setDoNotTrackStatus(doNotTrack: Boolean) {
        this.doNotTrack = doNotTrack
    }
}
