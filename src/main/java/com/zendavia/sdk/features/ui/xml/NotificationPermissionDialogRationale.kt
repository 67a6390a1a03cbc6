/*
 * Drives the notification-permission flow: it requests POST_NOTIFICATIONS when notifications are
 * off, routes the result by request code, and offers a rationale dialog after a denial when the
 * system says one should be shown.
 */
package com.zendavia.sdk.features.ui.xml

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale
import com.zendavia.sdk.features.resources.R
import com.zendavia.sdk.features.shared.notifications.areNotificationsEnabledByUser

/**
 * Request code passed to requestPermissions; handlePermissionResult ignores results that carry any
 * other code.
 */
const val REQUEST_CODE_NOTIFICATIONS = 9900

fun showNotificationPermissionDialogRationale(activity: Activity, onPositiveClick: () -> Unit, onNegativeClick: () -> Unit) {
    AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.jedy_apps_sdk_notification_permission_required))
        .setMessage(activity.getString(R.string.jedy_apps_sdk_notification_permission_subtext))
        .setPositiveButton(R.string.jedy_apps_sdk_ok) {_, _ -> onPositiveClick.invoke()}
        .setNegativeButton(R.string.jedy_apps_sdk_cancel) {_, _ -> onNegativeClick.invoke()}
        .setCancelable(false)
        .show()
}

fun requestNotificationPermissionIfNotPresent(activity: Activity) {
    if (activity.areNotificationsEnabledByUser.not()) {
        requestNotificationPermission(activity)
    }
}

fun handlePermissionResult(activity: Activity, requestCode: Int, grantResults: IntArray, onRationaleNegativeClick: () -> Unit, onRationalePositiveClick: () -> Unit, onDenied: () -> Unit, onGranted: () -> Unit) {
    if (requestCode != REQUEST_CODE_NOTIFICATIONS) return
    // An empty result array, as when the request is interrupted, counts as a denial.
    val isGranted = grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED
    if (isGranted) {
        onGranted()
        return
    }

    // onDenied runs before the rationale check, so it fires on every denial whether or not the
    // dialog follows.
    onDenied()
    val shouldShow = shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)

    if (shouldShow) {
        showNotificationPermissionDialogRationale(activity, onRationalePositiveClick, onRationaleNegativeClick)
    }
}

private fun requestNotificationPermission(activity: Activity) {
    // Runtime notification permission exists only from Android 13 (TIRAMISU) on; on older versions
    // nothing is requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !activity.areNotificationsEnabledByUser) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE_NOTIFICATIONS
        )
    }
}
