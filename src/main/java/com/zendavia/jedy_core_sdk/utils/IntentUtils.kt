/*
 * Opens other apps through implicit intents: a compose screen for an email, and the store's
 * details page for a package. Both catch ActivityNotFoundException, so a device with no app for
 * the intent does not crash.
 */
package com.zendavia.jedy_core_sdk.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object IntentUtils {
    /**
     * Opens a mail app with the message filled in. Returns false when no mail app takes the
     * intent.
     */
    fun sendEmail(email: String, subject: String, body: String, context: Context): Boolean {
        // ACTION_SENDTO with bare mailto: data lets only mail apps take the intent. The recipient
        // goes into EXTRA_EMAIL as an array, the form that extra takes.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (anfe: ActivityNotFoundException) {
            false
        }
    }

    fun openAppInGooglePlay(context: Context, packageName: String) {
        try {
            // Returns nothing either way, so the caller cannot tell whether a page opened.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
        }
    }
}
