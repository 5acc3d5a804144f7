/*
 * The app's start: MainActivity launched under Robolectric, the app's host here, the way Android
 * launches it (see README.md). Prints what the app shows and what it logs.
 *   -Dlink=URI          the launch intent's data (a deep link)
 *   -Durl=URL           the launch intent's "url" extra, as a notification tap gives it
 *   -Doffline           start without a network
 *   -Dconfig.KEY=VALUE  a setting laid over assets/config.json, such as -Dconfig.server_url=...
 *   -Dseconds=N         how long the app runs before the last look (default 6)
 *   -Dpress             press the positive button of the dialog shown then
 */
package com.briralix.webview

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("url")?.let { intent.putExtra("url", it) }
        val settings = System.getProperties().stringPropertyNames().filter { it.startsWith("config.") }
            .map { it.removePrefix("config.") to System.getProperty(it) as Any }
        val activity = launch(*settings.toTypedArray(), intent = intent, online = System.getProperty("offline") == null)
        report(activity, "at launch")
        val seconds = (System.getProperty("seconds") ?: "6").toLong()
        idle(1000 * seconds)
        repeat(20) { Thread.sleep(100); idle() } // lets the app's background work post its results
        report(activity, "after $seconds s")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        if (System.getProperty("press") != null && dialog?.isShowing == true) {
            println("── pressed \"${dialog.getButton(AlertDialog.BUTTON_POSITIVE).text}\"")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            println("started: ${started.action} ${started.dataString.orEmpty()}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    private fun report(activity: MainActivity, moment: String) {
        fun shown(name: String) = if (activity.field<View>(name).visibility == View.VISIBLE) "shown" else "hidden"
        println("── $moment")
        println("WebView loads: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("splash: ${shown("splashView")}, offline card: ${shown("offlineView")}")
        val banner = activity.field<FrameLayout?>("bannerHolder")
        println("banner: ${banner?.let { if (activity.field<Boolean>("bannerTop")) "top" else "bottom" } ?: "none"}")
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let {
            println("dialog: ${it.title}")
        }
    }
}
