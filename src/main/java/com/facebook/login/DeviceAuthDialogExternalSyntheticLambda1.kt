package com.facebook.login

import android.content.DialogInterface
import java.util.Date

/** Hands a dialog button click on to DeviceAuthDialog together with the captured values. */
class `DeviceAuthDialog$$ExternalSyntheticLambda1`(
    @JvmField val `f$0`: DeviceAuthDialog?,
    @JvmField val `f$1`: String?,
    @JvmField val `f$2`: DeviceAuthDialog.PermissionsLists?,
    @JvmField val `f$3`: String?,
    @JvmField val `f$4`: Date?,
    @JvmField val `f$5`: Date?
) : DialogInterface.OnClickListener {

    /**
     * The clicked dialog and button index are forwarded as given, after the five captured values
     * in the order they were stored.
     */
    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        DeviceAuthDialog.`$r8$lambda$Z7S_REJ4wifobA65d8Fs8Mb6BNE`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, dialogInterface, i)
    }
}
