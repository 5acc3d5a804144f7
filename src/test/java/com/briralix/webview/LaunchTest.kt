/*
 * Checks start-up: which URL the WebView loads first, how long the splash stays up, and how config
 * switches change the window and the WebView. Each launch takes setting pairs that override the
 * config, and the assertions read the activity's views, window flags and shadowed WebView.
 */
package com.briralix.webview

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: launch. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsTheSplashThenTheStartUrlOfConfigJson() {
        val activity = launch()
        assertEquals("https://example.com", shadowOf(activity.webView).lastLoadedUrl)
        val splash = activity.field<View>("splashView")
        assertEquals(View.VISIBLE, splash.visibility)
        // With the default settings, the splash is gone within 2000 ms.
        idle(2000)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun startUrlWinsAndTheSplashTimeIsClamped() {
        // A requested 100 ms is raised. Trace: the splash is still visible at 400 ms and gone by
        // 900 ms, so the shortest time lies between these.
        val activity = launch("start_url" to "https://example.com/app", "splash_duration_ms" to 100)
        assertEquals("https://example.com/app", shadowOf(activity.webView).lastLoadedUrl)
        idle(400)
        assertEquals(View.VISIBLE, activity.field<View>("splashView").visibility)
        idle(500)
        assertEquals(View.GONE, activity.field<View>("splashView").visibility)
        assertEquals(View.GONE, launch("splash_enabled" to false).field<View>("splashView").visibility)
    }

    @Test
    fun windowSettingsAreApplied() {
        val plain = launch()
        // The plain launch is the baseline: no FLAG_SECURE, no zoom, and the default cache mode.
        assertEquals(0, plain.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertFalse(plain.webView.settings.supportZoom())
        assertEquals(WebSettings.LOAD_DEFAULT, plain.webView.settings.cacheMode)

        val activity = launch(
            "disable_screenshots" to true, "orientation" to "portrait", "pinch_zoom" to true,
            "user_agent" to "ShellTest/1", "disable_cache" to true, "clipboard_control" to true,
        )
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val settings = activity.webView.settings
        assertTrue(settings.supportZoom() && settings.builtInZoomControls)
        assertEquals("ShellTest/1", settings.userAgentString)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        // disable_cache both switches the cache mode and clears what is already cached.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        // With clipboard_control on, long clicks are consumed and a script adding user-select:none
        // is injected. The plain launch gets neither.
        assertTrue(shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView))
        assertTrue(activity.scripts.any { "user-select:none" in it })
        assertFalse(plain.scripts.any { "user-select:none" in it })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch("orientation" to "landscape").requestedOrientation)
    }
}
