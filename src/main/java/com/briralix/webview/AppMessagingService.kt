/*
 * Turns each incoming FCM message into a system notification that opens MainActivity when tapped.
 * onMessageReceived takes the title and body from the notification payload first, then from the
 * data map, and passes them with an optional url to show. show checks the permission, makes sure
 * the channel exists, builds the tap intent and posts the notification.
 */
package com.briralix.webview

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Gelen FCM bildirimlerini gösterir.
 * Bildirim içinde "url" alanı varsa dokununca o sayfaya açar.
 */
class AppMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"]
            ?: applicationInfo.loadLabel(packageManager).toString()
        // A message with no body in either place is dropped without any notification.
        val body = message.notification?.body ?: message.data["body"] ?: return
        show(title, body, message.data["url"])
    }

    private fun show(title: String, body: String, url: String?) {
        // From Android 13 on, posting needs the runtime POST_NOTIFICATIONS grant; without it
        // nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Channels exist only from API 26, and creating an existing id again does nothing, so this
        // runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "default_channel", "Notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        // Bildirim dokununca MainActivity açılsın; yalnızca https URL'leri iletilir.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!url.isNullOrBlank() && url.startsWith("https://")) {
                putExtra("url", url)
            }
        }

        // The request code comes from the current time, so separate notifications get distinct
        // PendingIntents instead of overwriting each other's extras through FLAG_UPDATE_CURRENT.
        val pending = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "default_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        try {
            // The time is also used as the notification id, so each message posts a new entry
            // rather than replacing the previous one.
            NotificationManagerCompat.from(this)
                .notify(System.currentTimeMillis().toInt(), notification)
        } catch (_: SecurityException) { /* izin yoksa sessizce geç */ }
    }
}
