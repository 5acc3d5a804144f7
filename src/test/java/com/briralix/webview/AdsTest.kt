/*
 * Checks the app's ads by reading the messages logged under the MobileAds tag and counting the
 * "show" lines that end in each unit id. Each test launches MainActivity with ad settings, drives
 * page loads through the WebView, and lets time pass so the page-count, gap and timer rules can be
 * watched. visit idles the looper after loading, so the load's page events run. visitUnderAd calls
 * onPageFinished on the client directly without idling, so a full-screen ad opened by an earlier
 * call is still up when the next page arrives.
 */
package com.briralix.webview

import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/** Job 14: ads, as the Mobile Ads stand-in of stubs/ logs them. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Show lines are matched against these ids. The last test shows a configured interstitial id
     * being replaced by this one while test mode is on.
     */
    private val testInterstitial = "ca-app-pub-3940256099942544/1033173712"
    private val testVideo = "ca-app-pub-3940256099942544/8691691433"
    private val testAppOpen = "ca-app-pub-3940256099942544/9257395921"

    /**
     * ShadowLog keeps every message since the last clear. A test that launches several activities
     * therefore counts the ads of all of them.
     */
    private fun adLog() = ShadowLog.getLogsForTag("MobileAds").map { it.msg }
    /**
     * Only the prefix and suffix are matched, so any words between "show" and the unit id still
     * count toward that unit.
     */
    private fun shown(unit: String) = adLog().count { it.startsWith("show") && it.endsWith(unit) }

    /** The WebView opens a page of the site, with its page events. */
    private fun MainActivity.visit(path: String) {
        // Only the path varies, so every page stays on the app's own host. idle then runs what the
        // load queued.
        webView.loadUrl("https://example.com$path")
        idle()
    }

    /** The page events reach the app while a full-screen ad is still up. */
    private fun MainActivity.visitUnderAd(path: String) =
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com$path")

    @Test
    fun theAppShowsABannerTheLaunchAdAndInterstitials() {
        // With every set to 2, the start page loaded at launch and "/a" make two distinct pages,
        // so the first interstitial falls on "/a".
        val activity = launch("admob_enabled" to true, "admob_interstitial_every" to 2)
        val banner = activity.field<FrameLayout>("bannerHolder")
        assertEquals("Ad", (banner.getChildAt(0) as TextView).text)
        val column = banner.parent as LinearLayout
        // By default the banner holder is the last child of its column; "top" makes it the first
        // child.
        assertEquals(banner, column.getChildAt(column.childCount - 1))
        // The app-open ad is shown once at launch, before any page is visited.
        assertEquals(1, shown(testAppOpen))
        activity.visit("/a")
        assertEquals(1, shown(testInterstitial))

        val top = launch("admob_enabled" to true, "admob_banner_position" to "top").field<FrameLayout>("bannerHolder")
        assertEquals(top, (top.parent as ViewGroup).getChildAt(0))
    }

    @Test
    fun interstitialsFallOnEveryNthDistinctPageOutsideTheGapAndNeverOverAnother() {
        // Trace with every 3: the start page, "/a" and "/b" make three distinct pages. The
        // repeated "/a" adds nothing, so the interstitial falls on "/b".
        val activity = launch("admob_enabled" to true, "admob_interstitial_every" to 3, "admob_interstitial_gap_sec" to 30)
        activity.visit("/a")
        activity.visit("/a")
        assertEquals(0, shown(testInterstitial))
        activity.visit("/b")
        assertEquals(1, shown(testInterstitial))
        listOf("/c", "/d", "/e").forEach { activity.visit(it) }
        assertEquals(1, shown(testInterstitial)) // within the gap
        // Moving the clock 30 s clears the gap, so the next three distinct pages yield the second
        // interstitial.
        idle(30_000)
        listOf("/f", "/g", "/h").forEach { activity.visit(it) }
        assertEquals(2, shown(testInterstitial))

        idle(30_000)
        // These calls do not idle, so the interstitial opened here is still showing when "/l" to
        // "/n" arrive. advanceBy moves the clock past the gap without running the looper, yet no
        // second ad is laid over the first, and the total stays at 3.
        listOf("/i", "/j", "/k").forEach { activity.visitUnderAd(it) }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        listOf("/l", "/m", "/n").forEach { activity.visitUnderAd(it) }
        idle()
        assertEquals(3, shown(testInterstitial))
    }

    @Test
    fun theVideoComesAfterItsFirstMinutesThenEveryInterval() {
        // A page count of 20 keeps interstitials out of the way, so only the video timer decides.
        // Trace: the first video at 60 s, none at 120 s because only one minute has passed since
        // it, and the second at 180 s, two minutes after the first.
        val activity = launch("admob_enabled" to true, "admob_video_first_min" to 1, "admob_video_every_min" to 2,
            "admob_interstitial_every" to 20)
        activity.visit("/a")
        idle(60_000)
        activity.visit("/b")
        assertEquals(1, shown(testVideo))
        idle(60_000)
        activity.visit("/c")
        assertEquals(1, shown(testVideo))
        idle(60_000)
        activity.visit("/d")
        assertEquals(2, shown(testVideo))
    }

    @Test
    fun theAppOpenAdShowsOnReturnAfterHalfAMinuteButNotAfterATabThePickerOrAnAd() {
        // docs.test is listed as an in-app domain so that a link to it opens a tab rather than
        // staying in the WebView.
        val controller = launchController("admob_enabled" to true, "in_app_domains" to "docs.test", "admob_interstitial_every" to 2)
        val activity = controller.get()
        // Pauses, lets ms pass, and resumes, the way a user leaving and coming back would.
        fun away(ms: Long) { controller.pause(); idle(ms); controller.resume() }
        // The launch ad plus one on return after 31 s makes 2. The 20 s absence that follows is
        // too short to add another.
        away(31_000)
        assertEquals(2, shown(testAppOpen))
        away(20_000)
        assertEquals(2, shown(testAppOpen))

        // This opens a custom tab, and the file picker below opens another activity. A return from
        // either adds no app-open ad, even after 31 s away.
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request("https://docs.test/"))
        away(31_000)
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, ValueCallback { }, Picker())
        away(31_000)
        assertEquals(2, shown(testAppOpen))

        // With every 2, the start page and "/a" trigger an interstitial. The pause that follows
        // comes from that ad, so the return after 31 s shows no app-open ad.
        activity.visitUnderAd("/a") // an interstitial covers the app for 31 s, then closes
        controller.pause()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        idle()
        controller.resume()
        assertEquals(1, shown(testInterstitial))
        assertEquals(2, shown(testAppOpen))
    }

    @Test
    fun testModeSwapsInTestIdsForTheSlotsThatHaveOne() {
        launch("admob_enabled" to true, "admob_interstitial_id" to "ca-app-pub-1111/2222")
        // The log holds exactly these two lines: the interstitial loads under the test id instead
        // of the configured one, and no other slot is loaded.
        assertEquals(listOf("initialize", "load interstitial $testInterstitial"), adLog())

        // Cleared so that the next assertion sees only the second launch's lines.
        ShadowLog.clear()
        // With test mode off, the configured banner id is loaded as given.
        launch("admob_enabled" to true, "admob_test_mode" to false, "admob_banner_id" to "ca-app-pub-1111/3333")
        assertEquals(listOf("initialize", "load banner ca-app-pub-1111/3333"), adLog())
        // With test mode off and no banner id, the activity's bannerHolder field stays null.
        assertNull(launch("admob_enabled" to true, "admob_test_mode" to false).field<FrameLayout?>("bannerHolder"))
    }
}
