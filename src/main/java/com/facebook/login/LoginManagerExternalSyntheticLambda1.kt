package com.facebook.login

import android.os.Bundle
import com.facebook.LoginStatusCallback
import com.facebook.internal.PlatformServiceClient

/** Hands a platform service result on to LoginManager together with the captured values. */
class `LoginManager$$ExternalSyntheticLambda1`(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: LoginLogger?,
    @JvmField val `f$2`: LoginStatusCallback?,
    @JvmField val `f$3`: String?
) : PlatformServiceClient.CompletedListener {

    /**
     * The bundle may be null; it follows the four captured values, which keep their constructor
     * order.
     */
    override fun completed(bundle: Bundle?) { // com.facebook.internal.PlatformServiceClient.CompletedListener
        LoginManager.`$r8$lambda$Bh_fpp7cii__3XqPu58I1QSXQmg`(`f$0`, `f$1`, `f$2`, `f$3`, bundle)
    }
}
