/*
 * Implements ActivityResultCallback for results shaped as a pair of an Int and an Intent. It
 * stores a delegate and a launcher holder and passes both, together with each result, to a static
 * method on the delegate class.
 */
package com.facebook.login

import android.content.Intent
import android.util.Pair
import androidx.activity.result.ActivityResultCallback

/** Hands an activity result on to the delegate together with the captured launcher holder. */
class `LoginManager$AndroidxActivityResultRegistryOwnerStartActivityDelegate$$ExternalSyntheticLambda0`(
    @JvmField val `f$0`: LoginManager.AndroidxActivityResultRegistryOwnerStartActivityDelegate?,
    @JvmField val `f$1`: `LoginManager$AndroidxActivityResultRegistryOwnerStartActivityDelegate$startActivityForResult$LauncherHolder`?
) : ActivityResultCallback<Pair<Int, Intent>> {

    override fun onActivityResult(obj: Pair<Int, Intent>?) { // androidx.activity.result.ActivityResultCallback
        // Arguments keep this order: delegate, holder, then the result pair, which may be null.
        LoginManager.AndroidxActivityResultRegistryOwnerStartActivityDelegate.`$r8$lambda$0XMY6Qv_YIwoZNCz6d2CwoJ43Nw`(
            `f$0`, `f$1`, obj
        )
    }
}
