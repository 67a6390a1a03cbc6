package com.facebook.login

import android.view.View

/** Hands a view click on to DeviceAuthDialog. */
class `DeviceAuthDialog$$ExternalSyntheticLambda6`(
    @JvmField val `f$0`: DeviceAuthDialog?
) : View.OnClickListener {

    /**
     * The clicked view may be null and is forwarded without a check.
     */
    override fun onClick(view: View?) { // android.view.View.OnClickListener
        DeviceAuthDialog.`$r8$lambda$_5wyVLN6ornrjrjkttBacfTougU`(`f$0`, view)
    }
}
