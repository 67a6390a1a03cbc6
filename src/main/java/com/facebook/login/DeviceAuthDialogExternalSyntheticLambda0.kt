package com.facebook.login

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import java.util.Date

/** Hands a graph response on to DeviceAuthDialog together with the captured values. */
class `DeviceAuthDialog$$ExternalSyntheticLambda0`(
    @JvmField val `f$0`: DeviceAuthDialog?,
    @JvmField val `f$1`: String?,
    @JvmField val `f$2`: Date?,
    @JvmField val `f$3`: Date?
) : GraphRequest.Callback {

    /**
     * Every captured value is passed through unchanged and unchecked, so any of them may be null
     * when it reaches DeviceAuthDialog.
     */
    override fun onCompleted(graphResponse: GraphResponse) { // com.facebook.GraphRequest.Callback
        DeviceAuthDialog.`$r8$lambda$3UxaWbXzHK0DR1YNXaR6gg0tkDs`(`f$0`, `f$1`, `f$2`, `f$3`, graphResponse)
    }
}
