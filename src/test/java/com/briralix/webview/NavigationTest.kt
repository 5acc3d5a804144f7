/*
 * Covers deep links, link routing and the back button. Deep-link tests launch with an intent and
 * read the first URL the WebView loads. Routing tests feed a URL to the client's
 * shouldOverrideUrlLoading and check both its return value and the activity it started. Links stay
 * in the WebView, open a custom tab, or go to another app depending on the host, scheme and the
 * link settings.
 */
package com.briralix.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2 (deep links), 3 (link routing) and 6 (back button). */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Launches with the given intent and settings and gives back the URL the WebView last loaded.
     */
    private fun loaded(intent: Intent, vararg settings: Pair<String, Any>) =
        shadowOf(launch(*settings, intent = intent).webView).lastLoadedUrl

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun deepLinksOpenTheirPageAndAnythingElseTheStartUrl() {
        // Trace: a "url" extra or an https link on the site or a subdomain of it opens as is. A
        // myapp link maps its host and path onto the site, so "products/12?x=1" becomes
        // "/products/12?x=1". A link to another host, a plain-http extra, or an unknown scheme all
        // fall back to the start URL.
        assertEquals("https://example.com/news", loaded(Intent().putExtra("url", "https://example.com/news")))
        assertEquals("https://shop.example.com/a?b=1", loaded(view("https://shop.example.com/a?b=1")))
        assertEquals("https://example.com/products/12?x=1", loaded(view("myapp://products/12?x=1")))
        assertEquals("https://example.com/home", loaded(view("https://evil.test/x"), "start_url" to "https://example.com/home"))
        assertEquals("https://example.com", loaded(Intent().putExtra("url", "http://example.com/plain")))
        assertEquals("https://example.com", loaded(view("otherapp://x")))
    }

    @Test
    fun aNewIntentWhileOpenLoadsItsPage() {
        val controller = launchController()
        controller.newIntent(view("myapp://cart"))
        assertEquals("https://example.com/cart", shadowOf(controller.get().webView).lastLoadedUrl)
        controller.newIntent(view("https://elsewhere.test/"))
        assertEquals("https://example.com", shadowOf(controller.get().webView).lastLoadedUrl)
    }

    private fun route(activity: MainActivity, url: String): Intent? {
        val client: WebViewClient = shadowOf(activity.webView).webViewClient
        val handled = client.shouldOverrideUrlLoading(activity.webView, request(url))
        val started = shadowOf(activity).nextStartedActivity
        // The message is the URL, and the expectation is that the client reports a link as handled
        // exactly when it started an activity for it.
        assertEquals(url, handled, started != null)
        return started
    }

    @Test
    fun internalHostsStayInAppDomainsOpenATabOthersFollowLinkDefault() {
        val activity = launch("internal_domains" to "pay.test", "in_app_domains" to "docs.test")
        // The site's own host, its subdomains, internal_domains and their subdomains, and the
        // blob, about and javascript schemes all stay in the WebView.
        for (url in listOf("https://example.com/a", "https://www.example.com/", "https://m.example.com/",
                "https://pay.test/checkout", "https://x.pay.test/", "blob:https://example.com/1",
                "about:blank", "javascript:void(0)")) {
            assertNull(url, route(activity, url))
        }
        val tab = route(activity, "https://docs.test/guide")!!
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // notexample.com is not treated as a subdomain of example.com, so matching is on whole
        // labels. With the default link_default, the link goes out as a plain ACTION_VIEW without
        // a tab session.
        val external = route(activity, "https://notexample.com/")!!
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertFalse(external.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // link_default sets where unlisted hosts go: "in_app" opens a tab and "internal" keeps
        // them in the WebView.
        assertTrue(route(launch("link_default" to "in_app"), "https://other.test/")!!.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertNull(route(launch("link_default" to "internal"), "https://other.test/"))
    }

    @Test
    fun otherSchemesGoToAnotherAppUnlessUrlSchemesIsOff() {
        val activity = launch()
        assertEquals(Uri.parse("tel:+123"), route(activity, "tel:+123")!!.data)
        assertEquals(Uri.parse("mailto:a@b.test"), route(activity, "mailto:a@b.test")!!.data)
        val intent = route(activity, "intent://scan/#Intent;scheme=zxing;package=com.scanner;component=com.scanner/.Main;end")!!
        assertEquals("zxing://scan/", intent.dataString)
        assertNull(intent.component)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))

        val blocked = launch("url_schemes" to false)
        // With url_schemes off, the link is still reported as handled, so the WebView does not
        // load it, but no app is started.
        assertTrue(shadowOf(blocked.webView).webViewClient.shouldOverrideUrlLoading(blocked.webView, request("tel:1")))
        assertNull(shadowOf(blocked).nextStartedActivity)
    }

    @Test
    fun aLinkNoAppCanOpenSaysSo() {
        val activity = launch()
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, which
        // sends the app down its error path and shows the toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request("tel:1")))
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        val activity = launch()
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/a")
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/b")
        // The first press calls goBack once. The shadow history then has a single entry, so the
        // second press finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
