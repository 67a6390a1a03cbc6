/*
 * Posts simple title and body notifications through one channel id and one fixed notification id,
 * so each new post replaces the previous one on screen. The public constructor uses the
 * application context's NotificationManagerCompat and the default channel values. On API 26+ the
 * channel must be registered through registerDefaultChannel before posting. Posting builds the
 * notification and takes icon and color from the app's Firebase Messaging manifest meta-data when
 * it can read them. It sends the notification only if the user has notifications enabled.
 */
package com.zendavia.sdk.features.shared.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zendavia.sdk.features.resources.R
import com.zendavia.sdk.features.shared.context.getApplicationContext
import timber.log.Timber

/**
 * A class for managing notifications display.
 */
class NotificationsManager private constructor(
    private val notificationManagerCompat: NotificationManagerCompat,
    private val channelName: String,
    private val channelId: String,
    private val importance: Int,
    private val notificationId: Int,
) {
    constructor() : this(
        NotificationManagerCompat.from(getApplicationContext()),
        DEFAULT_CHANNEL_NAME,
        DEFAULT_CHANNEL_ID,
        NotificationManager.IMPORTANCE_DEFAULT,
        DEFAULT_NOTIFICATION_ID,
    )

    /**
     * A getter, so each post starts from a fresh builder bound to channelId instead of carrying
     * over settings from the previous one.
     */
    private val notificationCompatBuilder get() = NotificationCompat.Builder(getApplicationContext(), channelId)

    private fun createDefaultNotificationChannel() {
        // Channels exist only from API 26 (O). On older versions nothing is created, and the
        // channel id on the builder is ignored.
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(channelId, channelName, importance)
        } else {
            null
        }
        channel?.let { notificationManagerCompat.createNotificationChannel(channel) }
    }

    fun postNotification(
        title: String,
        body: String,
    ) {
        buildAndNotify(title, body)
    }

    /**
     * Registers an additional channel. Posts still go to channelId, so this channel is used only
     * when its id matches that value.
     */
    fun registerChannel(
        name: String,
        id: String,
        importance: Int,
    ) {
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(id, name, importance)
        } else {
            null
        }
        channel?.let { notificationManagerCompat.createNotificationChannel(channel) }
    }

    fun registerDefaultChannel() {
        createDefaultNotificationChannel()
    }

    @Suppress("SameParameterValue")
    private fun buildAndNotify(
        title: String,
        body: String,
        builder: ((notificationCompatBuilder: NotificationCompat.Builder) -> Unit)? = null,
    ) {
        val iconAndColorMetaData = iconAndColorMetaData()
        val notification = notificationCompatBuilder.apply {
            setContentTitle(title)
            setContentText(body)
            priority = NotificationCompat.PRIORITY_DEFAULT
            // Falls back to the SDK's bundled icon when the meta-data could not be read or declares
            // no icon, which getInt reports as 0.
            setSmallIcon(iconAndColorMetaData?.icon?.takeIf { it != 0 } ?: R.drawable.ic_jedy_apps_notification_icon)
            // Color is applied only when the meta-data was read; otherwise the system default tint
            // stays.
            iconAndColorMetaData?.color?.let(::setColor)
            setShowWhen(true)
            builder?.invoke(this)
        }.build()
        // The notification is always built. This check only decides whether it is sent; when
        // notifications are disabled, the only result is a debug log.
        val isNotificationEnabledByUser = getApplicationContext().areNotificationsEnabledByUser
        if (isNotificationEnabledByUser) {
            Timber.d("Sending notification $notification")
            notificationManagerCompat.notify(
                notificationId,
                notification,
            )
        } else {
            Timber.d("Unable to send notification disabled by user")
        }
    }

    data class NotificationIconAndColorMetadata(
        @DrawableRes val icon: Int,
        @ColorInt val color: Int,
    )

    // Reads the Firebase Messaging default icon and color from the application manifest meta-data
    private fun iconAndColorMetaData() = try {
        val applicationInfo = getApplicationContext().packageManager
            .getApplicationInfo(
                getApplicationContext().packageName,
                PackageManager.GET_META_DATA,
            )
        val applicationMetaData: Bundle? = applicationInfo.metaData
        val smallIcon = applicationMetaData?.getInt(
            "com.google.firebase.messaging.default_notification_icon",
            0,
        )
        val color = applicationMetaData?.getInt(
            "com.google.firebase.messaging.default_notification_color",
            0,
        )
        /**
         * getInt on a non-null Bundle never returns null, so this branch is skipped only when the
         * app has no meta-data at all. A missing key yields 0 instead.
         */
        if (smallIcon != null && color != null) {
            // The meta-data value is a color resource id, resolved here to an ARGB int; an id of 0
            // makes getColor throw, which the catch turns into null.
            val colorInt = ContextCompat.getColor(getApplicationContext(), color)
            NotificationIconAndColorMetadata(smallIcon, colorInt)
        } else {
            null
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * cancelAll removes every notification this app has posted, which is how the badge count is
     * cleared here.
     */
    fun resetNotificationBadgeCount() {
        notificationManagerCompat.cancelAll()
    }

    companion object {
        const val DEFAULT_CHANNEL_NAME = "Default"
        const val DEFAULT_CHANNEL_ID = "1"
        const val DEFAULT_NOTIFICATION_ID = 101
    }
}
