package com.facebook.login

import android.content.DialogInterface

/** Hands a dialog button click on to DeviceAuthDialog. */
class `DeviceAuthDialog$$ExternalSyntheticLambda2`(
    @JvmField val `f$0`: DeviceAuthDialog?
) : DialogInterface.OnClickListener {

    /**
     * Forwards the dialog and button index unchanged, without checking which button was clicked.
     */
    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        DeviceAuthDialog.`$r8$lambda$nuygIkfUF4v1yuc7JWMxMxsvgIs`(`f$0`, dialogInterface, i)
    }
}
