/*
 * Decides whether the user currently lets the app show notifications. From API 33 the answer is
 * only whether POST_NOTIFICATIONS is granted. Below that, notifications must be enabled app-wide
 * and every existing channel must pass the per-channel check, so one silenced channel makes the
 * whole answer false.
 */
package com.zendavia.sdk.features.shared.notifications

import android.Manifest
import android.app.NotificationChannel
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

val Context.areNotificationsEnabledByUser: Boolean get() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return hasPermission(Manifest.permission.POST_NOTIFICATIONS)
    }
    val notificationManagerCompat = NotificationManagerCompat.from(this)
    return notificationManagerCompat.areNotificationsFullyEnabled()
}

private fun NotificationManagerCompat.areNotificationsFullyEnabled(): Boolean {
    if (!areNotificationsEnabled()) {
        return false
    }
    notificationChannels.forEach { notificationChannel ->
        if (!isNotificationFullyEnabled(notificationChannel, this)) {
            return false
        }
    }
    return true
}

private fun isNotificationFullyEnabled(notificationChannel: NotificationChannel, notificationManagerCompat: NotificationManagerCompat): Boolean {
    // IMPORTANCE_NONE means the user turned this channel off; channels exist only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel.importance == NotificationManagerCompat.IMPORTANCE_NONE) {
        return false
    }
    // A channel in a blocked group counts as off even when its own importance is not; when the
    // group lookup returns null, the channel passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val notificationChannelGroup = notificationManagerCompat.getNotificationChannelGroup(notificationChannel.group)
        if ((notificationChannelGroup != null && notificationChannelGroup.isBlocked)) {
            return false
        }
    }
    return true
}

fun Context.hasPermission(permissionName: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED
}
