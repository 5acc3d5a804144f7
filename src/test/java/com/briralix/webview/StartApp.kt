/*
 * The app's start: MainActivity launched under Robolectric, the app's host here, the way Android
 * launches it (see README.md). Prints what the app shows and what it logs.
 *   -Dlink=URI   the launch intent's data (a deep link)
 *   -Durl=URL    the launch intent's "url" extra, as a notification tap gives it
 *   -Doffline    start without a network
 *   -Dseconds=N  how long the app runs before the last look (default 6)
 */
package com.briralix.webview

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("url")?.let { intent.putExtra("url", it) }
        val activity = launch(intent = intent, online = System.getProperty("offline") == null)
        report(activity, "at launch")
        idle(1000L * (System.getProperty("seconds") ?: "6").toLong())
        report(activity, "after ${System.getProperty("seconds") ?: "6"} s")
    }

    private fun report(activity: MainActivity, moment: String) {
        fun shown(name: String) = if (activity.field<View>(name).visibility == View.VISIBLE) "shown" else "hidden"
        println("── $moment")
        println("WebView loads: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("splash: ${shown("splashView")}, offline card: ${shown("offlineView")}")
        val banner = activity.field<FrameLayout?>("bannerHolder")
        println("banner: ${banner?.let { if (activity.field<Boolean>("bannerTop")) "top" else "bottom" } ?: "none"}")
        (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }?.let {
            println("dialog: ${shadowOf(it).title}")
        }
    }
}
