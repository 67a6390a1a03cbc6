package com.facebook.login

/** Runs the captured DeviceAuthDialog task. */
class `DeviceAuthDialog$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: DeviceAuthDialog?
) : Runnable {

    /**
     * Does nothing of its own; all work happens in DeviceAuthDialog.
     */
    override fun run() { // java.lang.Runnable
        DeviceAuthDialog.`$r8$lambda$sI7nZHiMbYJMHT2TJMs5Yt4wKVc`(`f$0`)
    }
}
