/*
 * Receives Firebase push messages and turns them into notifications that reopen MainActivity when
 * tapped. New tokens go to AppTelemetry. Each message's title and body pass to showAnnouncement.
 * It returns silently when there is nothing to show or notifications are not allowed. Otherwise it
 * makes sure the brand_updates channel exists and then posts.
 */
package com.obreza.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AppMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = AppTelemetry.rememberToken(token)

    override fun onMessageReceived(message: RemoteMessage) {
        AppTelemetry.event("push_received", emptyMap())
        showAnnouncement(
            this,
            message.notification?.title ?: message.data["title"],
            message.notification?.body ?: message.data["body"],
            message.messageId
        )
    }
}

fun showAnnouncement(context: Context, title: String?, body: String?, messageId: String?) {
    if (title.isNullOrBlank() && body.isNullOrBlank()) return
    // From Android 13, posting needs the POST_NOTIFICATIONS runtime grant; without it the message
    // is dropped, not requested here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) return
    val notificationManager = NotificationManagerCompat.from(context)
    if (!notificationManager.areNotificationsEnabled()) return
    AppTelemetry.createChannel(context)
    // A message ID always hashes to the same number, so a redelivered message replaces its earlier
    // notification. With no ID, the millisecond clock truncated to Int is used instead. The same
    // number also serves as the PendingIntent request code.
    val notificationId = messageId?.hashCode() ?: System.currentTimeMillis().toInt()
    val launch = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    val content = PendingIntent.getActivity(
        context,
        notificationId,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // The body is capped at 1500 characters and the title at 120; a null title falls back to the
    // app's label.
    val safeBody = body.orEmpty().take(1500)
    val notification = NotificationCompat.Builder(context, AppTelemetry.CHANNEL)
        .setSmallIcon(R.drawable.ic_app_notification)
        .setContentTitle(title?.take(120) ?: context.applicationInfo.loadLabel(context.packageManager))
        .setContentText(safeBody)
        .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
        .setContentIntent(content)
        .setAutoCancel(true)
        .build()
    notificationManager.notify(notificationId, notification)
}
