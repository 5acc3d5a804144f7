/*
 * Tests the update prompt: each test gets a fresh temp folder and a local server on a free port,
 * writes fake APKs there, launches MainActivity with server_url set to it and waits for the
 * dialog.
 */
package com.briralix.webview

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import updateserver.startUpdateServer

/** Job 12: the update prompt, against the update server of stubs/. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val folder = Files.createTempDirectory("apks").toFile()
    /**
     * Port 0 asks for any free port; the URL below reads it back.
     */
    private val server = startUpdateServer(0, folder)
    private val serverUrl = "http://localhost:${server.address.port}"

    @After
    fun stop() {
        // Runs after each test, freeing the port and deleting the APKs.
        server.stop(0)
        folder.deleteRecursively()
    }

    /**
     * Matches the server's FOLDER/package/name layout.
     */
    private fun apk(name: String) = File(folder, "com.briralix.webview/$name").apply {
        parentFile.mkdirs()
        writeText("APK $name")
    }

    /** Launches, lets the 4 s delay pass and the check's request finish, and gives back the dialog. */
    private fun dialogAfterLaunch(vararg settings: Pair<String, Any>): AlertDialog? {
        launch("server_url" to serverUrl, *settings)
        // Passes the 4 s delay; the request runs in real time, so each round sleeps 50 ms, then
        // runs what it posted, for up to 1.5 s.
        idle(4000)
        repeat(30) {
            (ShadowDialog.getLatestDialog() as AlertDialog?)?.let { return it }
            Thread.sleep(50)
            idle()
        }
        return null
    }

    @Test
    fun aNewerApkOnTheServerShowsTheDialogAndUpdateOpensIt() {
        apk("webview-1.apk")
        apk("webview-3.apk")
        val dialog = dialogAfterLaunch()!!
        assertEquals("Update available", dialog.title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("$serverUrl/apks/com.briralix.webview/webview-3.apk", opened.dataString)
        assertEquals("APK webview-3.apk", URL(opened.dataString).readText())
    }

    @Test
    fun noDialogWhenNotNewerTheServerFailsItIsOffOrPlayInstalledTheApp() {
        apk("webview-1.apk")
        assertNull(dialogAfterLaunch())
        apk("webview-2.apk") // newer from here on
        // The check's request then falls under /missing/, which no server context handles, so it
        // gets 404.
        assertNull(dialogAfterLaunch("server_url" to "$serverUrl/missing"))
        assertNull(dialogAfterLaunch("update_popup" to false))
        // Marks the app as installed by the Play Store.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertNull(dialogAfterLaunch())
    }
}
