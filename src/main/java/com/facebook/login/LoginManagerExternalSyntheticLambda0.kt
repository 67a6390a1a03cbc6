package com.facebook.login

import android.content.Intent
import com.facebook.FacebookCallback
import com.facebook.internal.CallbackManagerImpl

/** Hands an activity result on to LoginManager together with the captured callback. */
class `LoginManager$$ExternalSyntheticLambda0`(
    @JvmField val `f$0`: LoginManager?,
    @JvmField val `f$1`: FacebookCallback<LoginResult>?
) : CallbackManagerImpl.Callback {

    /**
     * Returns whatever LoginManager reports, so whether the result counts as handled is decided
     * there.
     */
    override fun onActivityResult(i: Int, intent: Intent?): Boolean { // com.facebook.internal.CallbackManagerImpl.Callback
        return LoginManager.`$r8$lambda$pJs0X7lr0NZVFDkZnLW7STXSTPA`(`f$0`, `f$1`, i, intent)
    }
}
