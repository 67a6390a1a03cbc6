/*
 * Lets a static DeviceAuthDialog method serve as a GraphRequest.Callback by storing the one dialog
 * reference it needs.
 */
package com.facebook.login

import com.facebook.GraphRequest
import com.facebook.GraphResponse

/** Hands a graph response on to DeviceAuthDialog. */
class `DeviceAuthDialog$$ExternalSyntheticLambda4`(
    @JvmField val `f$0`: DeviceAuthDialog?
) : GraphRequest.Callback {

    override fun onCompleted(graphResponse: GraphResponse) { // com.facebook.GraphRequest.Callback
        // The stored dialog, which may be null, goes first, then the response.
        DeviceAuthDialog.`$r8$lambda$LHbvc3QzuUGFsBz2PT1te_zyTl4`(`f$0`, graphResponse)
    }
}
