/*
 * Checks safe-area handling: how window insets reach the page as CSS padding, what the banner
 * holder and root view take, and how the page's colour paints the bars. At xxhdpi the density is
 * 3, so 96 px and 48 px of insets become 32 and 16 CSS px. The scripts the activity injects are
 * run in headless Chromium, and its JSON results are fed back through the callbacks recorded in
 * evaluated, so both the page side and the app side are exercised.
 */
package com.briralix.webview

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: safe area and bar colours; the page side runs in headless Chromium (Debian's chromium). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class SafeAreaTest {
    /**
     * The activity's own root layout, the first child of the content frame.
     */
    private fun MainActivity.root(): View = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * System-bar insets carry top and bottom only. The keyboard inset is marked visible only when
     * it is above zero.
     */
    private fun MainActivity.applyInsets(top: Int, bottom: Int, keyboard: Int = 0) {
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
            .setVisible(WindowInsetsCompat.Type.ime(), keyboard > 0)
            .build()
        // Dispatched from the root so that the listeners the app set on it and its children
        // receive the insets.
        ViewCompat.dispatchApplyWindowInsets(root(), insets)
    }

    /** The insets (top, right, bottom, left in CSS px) of the last push to the page. */
    private fun MainActivity.pushed() =
        scripts.last { "AndroidSafeArea" in it }.substringAfterLast("(").trimEnd(')')

    /** Runs the scripts on a page in headless Chromium and gives back the JSON of the last one's value. */
    private fun chromium(head: String, scripts: List<String>, value: String): String {
        val dir = Files.createTempDirectory("page").toFile()
        val page = File(dir, "page.html")
        // The scripts run in order before a final script writes the JSON of value into the pre
        // element, which is where the dumped DOM is searched.
        page.writeText("<html><head>$head</head><body>" + scripts.joinToString("") { "<script>$it</script>" } +
            "<pre id=out></pre><script>document.getElementById('out').textContent=JSON.stringify($value)</script></body></html>")
        // --dump-dom prints the DOM after the page has loaded. The profile sits in the temporary
        // directory, so each run starts fresh and the directory can be deleted afterwards.
        val process = ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--user-data-dir=$dir/profile",
            "--dump-dom", page.toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Reading to the end waits for Chromium to close its output.
        val dom = process.inputStream.bufferedReader().readText()
        dir.deleteRecursively()
        // The text of the pre element comes back HTML-escaped, so "&amp;" is turned back into "&".
        return Regex("<pre id=\"out\">(.*?)</pre>").find(dom)!!.groupValues[1].replace("&amp;", "&")
    }

    @Test
    fun thePageIsPaddedByTheInsetsOnceAndItsThemeColorPaintsTheBars() {
        val activity = launch()
        activity.applyInsets(top = 96, bottom = 48)
        // Insets applied twice still give 32px and 16px, not double, even though every script the
        // activity injected is run.
        activity.applyInsets(top = 96, bottom = 48)
        val padding = "(function(){var c=getComputedStyle(document.documentElement);" +
            "return [c.paddingTop,c.paddingRight,c.paddingBottom,c.paddingLeft].join(' ')})()"
        assertEquals("\"32px 0px 16px 0px\"", chromium("", activity.scripts, padding))

        // Each entry pairs a script with the callback that takes its result. The theme-color
        // script's result is handed back the way the WebView would hand it.
        val (sync, callback) = activity.evaluated.last { "theme-color" in it.first }
        // A dark theme colour paints the bars and turns off light status-bar icons.
        callback!!.onReceiveValue(chromium("<meta name=\"theme-color\" content=\"#0f172a\">", emptyList(), sync))
        assertEquals(Color.parseColor("#0f172a"), (activity.window.decorView.background as ColorDrawable).color)
        assertFalse(WindowCompat.getInsetsController(activity.window, activity.window.decorView)!!.isAppearanceLightStatusBars)
        // With no theme-color meta, the body's background is used. A light colour turns light
        // status-bar icons on.
        callback.onReceiveValue(chromium("<style>body{background:rgb(250, 250, 250)}</style>", emptyList(), sync))
        assertEquals(Color.rgb(250, 250, 250), (activity.window.decorView.background as ColorDrawable).color)
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView)!!.isAppearanceLightStatusBars)
    }

    @Test
    fun cssColoursParseAndJunkKeepsTheLastColour() {
        val activity = launch()
        val callback = activity.evaluated.last { "theme-color" in it.first }.second!!
        fun bar(raw: String): Int {
            // Raw values are JSON, so colours arrive quoted and a missing value arrives as null.
            callback.onReceiveValue(raw)
            return (activity.window.decorView.background as ColorDrawable).color
        }
        // Trace: "#ABC" doubles each digit to #aabbcc, an eight-digit value drops its last pair,
        // and rgba drops its alpha.
        assertEquals(Color.parseColor("#aabbcc"), bar("\"#ABC\""))
        assertEquals(Color.parseColor("#112233"), bar("\"#11223344\""))
        assertEquals(Color.rgb(10, 20, 30), bar("\"rgba(10, 20, 30, 0.5)\""))
        assertEquals(Color.RED, bar("\"red\""))
        // null, an rgb with two parts, and an unknown name leave red, the last colour set, in
        // place.
        assertEquals(Color.RED, bar("null"))
        assertEquals(Color.RED, bar("\"rgb(1, 2)\""))
        assertEquals(Color.RED, bar("\"not-a-colour\""))
    }

    @Test
    fun theBannerTakesTheInsetOnItsSideAndWithoutEdgeToEdgeTheRootIsPadded() {
        val bottomBanner = launch("admob_enabled" to true)
        bottomBanner.applyInsets(top = 96, bottom = 48)
        // A bottom banner takes the 48 px bottom inset as its own padding, so the page gets only
        // the top 32.
        assertEquals("32.0,0.0,0.0,0.0", bottomBanner.pushed())
        assertEquals(48, bottomBanner.field<View>("bannerHolder").paddingBottom)

        val topBanner = launch("admob_enabled" to true, "admob_banner_position" to "top")
        topBanner.applyInsets(top = 96, bottom = 48)
        // A top banner takes the 96 px top inset, so the page gets only the bottom 16.
        assertEquals("0.0,0.0,16.0,0.0", topBanner.pushed())
        assertEquals(96, topBanner.field<View>("bannerHolder").paddingTop)

        val keyboard = launch()
        keyboard.applyInsets(top = 96, bottom = 48, keyboard = 600)
        assertEquals("32.0,0.0,0.0,0.0", keyboard.pushed())
        // With the keyboard up, the root is padded by the 600 px keyboard inset and the page's
        // bottom becomes 0.
        assertEquals(600, keyboard.root().paddingBottom)

        val boxed = launch("edge_to_edge" to false)
        boxed.applyInsets(top = 96, bottom = 48)
        // Without edge-to-edge, the root takes both insets, the page is told zero, and no
        // android-safe-area script is injected.
        assertEquals("0.0,0.0,0.0,0.0", boxed.pushed())
        assertEquals(listOf(96, 48), listOf(boxed.root().paddingTop, boxed.root().paddingBottom))
        assertFalse(boxed.scripts.any { "android-safe-area" in it })
    }
}
