/*
 * Checks push messages end to end: a data message reaches AppMessagingService and becomes a
 * notification, and the notification's tap intent opens the given page in MainActivity.
 * Notifications are read from the NotificationManager shadow. Messages arrive either as a raw
 * RECEIVE intent through handleIntent, or as RemoteMessage objects passed straight to
 * onMessageReceived.
 */
package com.briralix.webview

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: push. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Read from the application's NotificationManager, so every notification posted during the
     * test is included.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Hands a message to the service that the manifest registers for MESSAGING_EVENT, as the FCM SDK does. */
    private fun receive(vararg data: Pair<String, String>) {
        // single() fails unless exactly one service in the app's package answers MESSAGING_EVENT,
        // and it must be AppMessagingService.
        val service = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo
        assertEquals(AppMessagingService::class.java.name, service.name)
        val message = Intent("com.google.android.c2dm.intent.RECEIVE")
        data.forEach { (key, value) -> message.putExtra(key, value) }
        // Each pair becomes a string extra on a RECEIVE intent, and handleIntent parses it as a
        // message would arrive.
        Robolectric.buildService(AppMessagingService::class.java).create().get().handleIntent(message)
    }

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun aMessageShowsANotificationWhoseTapOpensItsPage() {
        // Without this grant nothing is posted, as the third test shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive("title" to "Sale", "body" to "50% off", "url" to "https://example.com/sale")
        val notification = notifications.single()
        assertEquals("Sale", notification.title())
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // SINGLE_TOP lets a tap reach an already open MainActivity instead of stacking a new one.
        assertTrue(tap.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        // Launching with the tap intent loads the message's URL.
        assertEquals("https://example.com/sale", shadowOf(launch(intent = tap).webView).lastLoadedUrl)
    }

    @Test
    fun titleComesFromTheNotificationThenDataThenTheAppLabel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(AppMessagingService::class.java).create().get()
        fun message(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })
        // Each notification's id is the time it is posted, so the clock moves on between messages.
        for (data in listOf(
            arrayOf("gcm.n.e" to "1", "gcm.n.title" to "Payload", "gcm.n.body" to "b", "title" to "Data"),
            arrayOf("title" to "Data", "body" to "b"),
            arrayOf("body" to "b", "url" to "http://example.com/plain"),
            arrayOf("title" to "No body"),
        )) { service.onMessageReceived(message(*data)); idle(1) }
        // Trace: the message with gcm.n keys takes "Payload" over its data title, and the next
        // takes its data "title". The third has no title and gets the app label "Example". The
        // fourth has a title but no body and posts nothing, so only three notifications exist.
        assertEquals(listOf("Payload", "Data", "Example"), notifications.map { it.title() })
        // The third message's plain-http URL is not copied onto the tap intent.
        assertFalse(shadowOf(notifications.last().contentIntent).savedIntent.hasExtra("url"))
    }

    @Test
    fun withoutThePermissionNothingIsPosted() {
        receive("title" to "Sale", "body" to "50% off")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun pushAsksForThePermissionAndTheAppGoesOnWithoutFirebase() {
        // push_notifications on asks for POST_NOTIFICATIONS at launch, and the start page still
        // loads. A plain launch asks for nothing.
        val activity = launch("push_notifications" to true)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals("https://example.com", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(null, shadowOf(launch()).lastRequestedPermission)
    }
}
