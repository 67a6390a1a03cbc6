/*
 * Adapts a static LoginManager method to CallbackManagerImpl.Callback, storing only the manager
 * instance.
 */
package com.facebook.login

import android.content.Intent
import com.facebook.internal.CallbackManagerImpl

/** Hands an activity result on to LoginManager. */
class `LoginManager$$ExternalSyntheticLambda2`(
    @JvmField val `f$0`: LoginManager?
) : CallbackManagerImpl.Callback {

    override fun onActivityResult(i: Int, intent: Intent?): Boolean { // com.facebook.internal.CallbackManagerImpl.Callback
        // Passes the manager, the Int code and the possibly null intent, and returns the static
        // method's Boolean as is.
        return LoginManager.`$r8$lambda$V5jxavxlb_Xu73vHuD63VBsX4m4`(`f$0`, i, intent)
    }
}
