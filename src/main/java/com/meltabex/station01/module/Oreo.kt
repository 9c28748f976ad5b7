/*
 * Builds a notification for a given channel, first registering that channel on Android 8.0 (API
 * 26) and later, where channels exist. The caller's lambda configures a NotificationCompat.Builder
 * before build. Small helpers gate code on the running SDK level.
 */
package com.meltabex.station01.module

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

fun Context.createNotificationForChannel(
    channelId: String,
    importance: NotificationImportance,
    notificationBuilder: (NotificationCompat.Builder.() -> Unit)
): Notification {
    runOnOreoOrLater {
        // Maps the module's three importance levels to platform constants; NORMAL becomes
        // IMPORTANCE_DEFAULT.
        val nmImportance = when (importance) {
            NotificationImportance.HIGH -> NotificationManager.IMPORTANCE_HIGH
            NotificationImportance.NORMAL -> NotificationManager.IMPORTANCE_DEFAULT
            NotificationImportance.LOW -> NotificationManager.IMPORTANCE_LOW
        }
        val channel = NotificationChannel(channelId, "01直播", nmImportance)
        // A null sound makes notifications on this channel silent.
        channel.setSound(null, null)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationCompat.Builder(this, channelId)
    } else {
        NotificationCompat.Builder(this, channelId)
    }
    builder.run(notificationBuilder)
    return builder.build()
}

/**
 * Runs action only when SDK_INT is 26 or higher; on older devices it is skipped silently.
 */
fun runOnOreoOrLater(action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        action()
    }
}

fun isAndroidNougatOrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
