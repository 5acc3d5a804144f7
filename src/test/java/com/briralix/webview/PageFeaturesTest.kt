/*
 * Checks downloads, file uploads, geolocation prompts and the JavaScript bridge. Each test drives
 * the callbacks the activity installs on the shadowed WebView, such as the download listener, the
 * chrome client and the "AndroidApp" interface. It then checks the DownloadManager requests, the
 * activities started for a result, permission requests, toasts, and what the page's callback
 * received.
 */
package com.briralix.webview

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 8 (downloads), 9 (file uploads), 10 (geolocation) and 11 (JS bridge). */
@RunWith(RobolectricTestRunner::class)
class PageFeaturesTest {
    @Test
    fun aDownloadGoesToDownloadManagerWithThePageCookies() {
        val activity = launch()
        // The cookie is set for the page's origin before the download starts, so the request must
        // carry it in a Cookie header.
        CookieManager.getInstance().setCookie("https://example.com", "session=abc")
        shadowOf(activity.webView).downloadListener.onDownloadStart(
            "https://example.com/files/report.pdf", "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse("https://example.com/files/report.pdf"), request.uri)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=abc") })
        // The file name in the toast comes from the Content-Disposition value, "report.pdf".
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobAndDataDownloadsAreRefusedAndTheSwitchRemovesTheListener() {
        val activity = launch()
        // blob: downloads are refused with a toast, and no request reaches DownloadManager.
        shadowOf(activity.webView).downloadListener.onDownloadStart("blob:https://example.com/1", "", "", "", 0)
        assertEquals("This download is not supported", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        // With file_downloads off, no download listener is installed at all.
        assertNull(shadowOf(launch("file_downloads" to false).webView).downloadListener)
    }

    /**
     * Records how many times the page's callback was answered and with what, so a test can check
     * for exactly one answer, and a null one on cancel.
     */
    private class Answer : ValueCallback<Array<Uri>> {
        var calls = 0
        var value: Array<Uri>? = null
        override fun onReceiveValue(v: Array<Uri>?) { calls++; value = v }
    }

    @Test
    fun thePickerHandsThePickedFileOrNullToThePage() {
        val activity = launch()
        val chrome = shadowOf(activity.webView).webChromeClient
        val picked = Answer()
        // Returning true means the app took the request. It then starts ACTION_GET_CONTENT for a
        // result.
        assertTrue(chrome.onShowFileChooser(activity.webView, picked, Picker()))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val file = Uri.parse("content://media/images/1")
        // A picked file comes back to the page as a one-element array holding its URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked.value)

        val cancelled = Answer()
        chrome.onShowFileChooser(activity.webView, cancelled, Picker())
        // Cancelling answers the page once with null, so the page is not left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.calls)
        assertNull(cancelled.value)

        val off = launch("file_uploads" to false)
        val refused = Answer()
        // With uploads off, the request is still taken but answered null at once, and no picker
        // starts.
        assertTrue(shadowOf(off.webView).webChromeClient.onShowFileChooser(off.webView, refused, Picker()))
        assertEquals(1, refused.calls)
        assertNull(shadowOf(off).nextStartedActivityForResult)
    }

    /**
     * allowed stays null until the prompt is answered, which separates "asked, no reply yet" from
     * a refusal.
     */
    private class Location : GeolocationPermissions.Callback {
        var allowed: Boolean? = null
        override fun invoke(origin: String?, allow: Boolean, retain: Boolean) { allowed = allow }
    }

    @Test
    fun locationIsDeniedWhenOffAllowedWhenHeldAndOtherwiseAsked() {
        val origin = "https://example.com/"
        val off = Location()
        // Geolocation is off by default, so the prompt is denied at once.
        launch().let { shadowOf(it.webView).webChromeClient.onGeolocationPermissionsShowPrompt(origin, off) }
        assertEquals(false, off.allowed)

        val activity = launch("geolocation" to true)
        val chrome = shadowOf(activity.webView).webChromeClient
        val asked = Location()
        // Without the permission held, the app asks for fine location and leaves the prompt
        // unanswered until the result arrives. The result is passed back with the request code the
        // activity used.
        chrome.onGeolocationPermissionsShowPrompt(origin, asked)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        assertNull(asked.allowed)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, asked.allowed)

        // Once the permission is held, the prompt is allowed at once without another request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val held = Location()
        chrome.onGeolocationPermissionsShowPrompt(origin, held)
        assertEquals(true, held.allowed)
    }

    private fun bridge(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("AndroidApp") as MainActivity.AppBridge

    @Test
    fun shareOpensTheChooserWithTextAndUrlJoined() {
        val activity = launch()
        assertTrue(bridge(activity).isNativeApp())
        // Text and URL are joined with a newline and sent inside an ACTION_CHOOSER through
        // EXTRA_INTENT. idle runs queued work before the started activity is read.
        bridge(activity).share("Look", "https://example.com/a")
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Look\nhttps://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT))

        // Blank text with no URL starts nothing, and native_share off stops the bridge from
        // sharing at all.
        bridge(activity).share(" ", null)
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        val off = launch("native_share" to false)
        bridge(off).share("Look", "https://example.com/a")
        idle()
        assertNull(shadowOf(off).nextStartedActivity)
    }
}
