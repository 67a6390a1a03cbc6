/*
 * Adapts a static DeviceAuthDialog method to the GraphRequest.Callback interface, keeping only the
 * dialog reference that method takes.
 */
package com.facebook.login

import com.facebook.GraphRequest
import com.facebook.GraphResponse

/** Hands a graph response on to DeviceAuthDialog. */
class `DeviceAuthDialog$$ExternalSyntheticLambda5`(
    @JvmField val `f$0`: DeviceAuthDialog?
) : GraphRequest.Callback {

    override fun onCompleted(graphResponse: GraphResponse) { // com.facebook.GraphRequest.Callback
        // Passes on the stored dialog, possibly null, and the response unchanged.
        DeviceAuthDialog.`$r8$lambda$5o_W8BO1ttVlM865LsnGzkFmG6s`(`f$0`, graphResponse)
    }
}
