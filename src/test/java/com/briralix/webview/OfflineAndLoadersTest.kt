/*
 * Checks the offline card, the loaders and the reload triggers. Connectivity is set before launch
 * or changed through setOnline and the ConnectivityManager shadow's callbacks. Errors, progress
 * and page events are fed to the WebView's shadowed clients, and the card, bar, spinner and reload
 * counts are read afterwards.
 */
package com.briralix.webview

import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 4 (offline screen) and 5 (loaders and refresh). */
@RunWith(RobolectricTestRunner::class)
class OfflineAndLoadersTest {
    /**
     * The card's children at index 1, 2 and 3 are the title, the message and the retry button.
     */
    private fun MainActivity.offline() = field<LinearLayout>("offlineView")
    private fun MainActivity.retry() = (offline().getChildAt(3) as Button).performClick()

    /**
     * A WebResourceError with only a code, enough for the app to tell connection errors from
     * others.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    @Test
    fun offlineAtLaunchShowsTheCardAndRetryLoadsOnceOnline() {
        // Offline at launch, the card shows the configured texts and nothing is loaded into the
        // WebView.
        val activity = launch("offline_title" to "Offline", "offline_message" to "Try later", online = false)
        assertEquals(View.VISIBLE, activity.offline().visibility)
        assertEquals("Offline", (activity.offline().getChildAt(1) as TextView).text)
        assertEquals("Try later", (activity.offline().getChildAt(2) as TextView).text)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        // Retrying while still offline only shows a toast, and the card stays up.
        activity.retry()
        assertEquals("Still offline", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.offline().visibility)

        setOnline(true)
        activity.retry()
        assertEquals("https://example.com", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.offline().visibility)
    }

    @Test
    fun aMainFrameConnectionErrorShowsTheCardAndTheNetworkComingBackReloadsThatPage() {
        val activity = launch()
        val client: WebViewClient = shadowOf(activity.webView).webViewClient
        // An error on a subresource and a bad-URL error on the main frame do not count as being
        // offline, so the card stays hidden.
        client.onReceivedError(activity.webView, request("https://example.com/img.png", mainFrame = false), error(WebViewClient.ERROR_HOST_LOOKUP))
        client.onReceivedError(activity.webView, request("https://example.com/x"), error(WebViewClient.ERROR_BAD_URL))
        assertEquals(View.GONE, activity.offline().visibility)

        client.onReceivedError(activity.webView, request("https://example.com/news"), error(WebViewClient.ERROR_CONNECT))
        assertEquals(View.VISIBLE, activity.offline().visibility)
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // Calling onAvailable on every registered callback mimics the network returning. The app
        // reloads the page that failed, "/news", not the start URL.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idle()
        assertEquals("https://example.com/news", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.offline().visibility)
    }

    @Test
    fun backFromTheOfflineCardClosesTheApp() {
        val activity = launch(online = false)
        // History exists behind the card, yet back finishes the activity rather than going back.
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/a")
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/b")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theBarShowsWhileLoadingAndTheSpinnerWhenChosen() {
        val activity = launch()
        val bar = activity.field<ProgressBar>("progressBar")
        shadowOf(activity.webView).webChromeClient.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        // Finishing a load hides the bar again.
        activity.webView.loadUrl("https://example.com/next")
        idle()
        assertEquals(View.GONE, bar.visibility)

        val spinnerApp = launch("loader_style" to "spinner")
        val spinner = spinnerApp.field<ProgressBar>("spinner")
        // With the spinner style, progress shows the spinner while the top bar stays gone.
        shadowOf(spinnerApp.webView).webViewClient.onPageStarted(spinnerApp.webView, "https://example.com/next", null)
        shadowOf(spinnerApp.webView).webChromeClient.onProgressChanged(spinnerApp.webView, 40)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(View.GONE, spinnerApp.field<ProgressBar>("progressBar").visibility)
        spinnerApp.webView.loadUrl("https://example.com/next")
        idle()
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun pullToRefreshReloadsAndCanBeSwitchedOff() {
        val activity = launch()
        val swipe = activity.field<SwipeRefreshLayout>("swipe")
        swipe.isRefreshing = true
        // Pulls out the listener the app registered on the layout and fires it as a pull would:
        // one reload, with refreshing cleared once that page finishes.
        swipe.field<SwipeRefreshLayout.OnRefreshListener>("mListener").onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://example.com")
        assertFalse(swipe.isRefreshing)
        assertFalse(launch("pull_to_refresh" to false).field<SwipeRefreshLayout>("swipe").isEnabled)
    }

    @Test
    fun realtimeSyncReloadsAfterMoreThanAMinuteAway() {
        // Trace: 59 s away causes no reload and 61 s away causes exactly one. Each round uses a
        // fresh controller, so its count starts at zero.
        for ((away, reloads) in listOf(59_000L to 0, 61_000L to 1)) {
            val controller = launchController()
            controller.pause()
            idle(away)
            controller.resume()
            assertEquals(reloads, shadowOf(controller.get().webView).reloadInvocations)
        }
        val off = launchController("realtime_sync" to false)
        off.pause(); idle(61_000); off.resume()
        assertEquals(0, shadowOf(off.get().webView).reloadInvocations)
    }
}
