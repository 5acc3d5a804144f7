/*
 * Hosts a configured website in a full-screen WebView and adds native behavior around it: splash,
 * offline screen, loaders, banner ads, link routing, file uploads, geolocation, downloads, push
 * topic subscription and an update prompt. onCreate loads the AppConfig first, builds the view
 * tree in code and then wires the WebView clients, which feed page events back into shared
 * activity state such as showingOffline, pendingUrl and the safe-area fields. Window insets flow
 * through onInsets into padding, banner placement and a JavaScript push to the page. Page colors
 * flow back through syncBarsWithPage into the system bar colors, so the native chrome follows the
 * site's theme.
 */
package com.briralix.webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * Single activity of the app; every feature is toggled by a cfg key read with an inline default,
 * so an absent key never disables the default behavior.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Loaded at the start of onCreate; every later setup step reads from it, so nothing may run
     * before it is assigned.
     */
    private lateinit var cfg: AppConfig
    /**
     * Assigned inside buildLayout, not in onCreate, so setContentView(buildLayout()) must run
     * before setupWebView, loadStart and ads.onAppLaunch touch it.
     */
    private lateinit var ads: AdsManager

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var spinner: ProgressBar
    private lateinit var offlineView: View
    private lateinit var splashView: View
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Stays null when createBanner returns null; every banner step is guarded with ?. for that
     * case.
     */
    private var bannerHolder: FrameLayout? = null
    /**
     * True only when admob_banner_position is exactly "top"; any other value places the banner
     * below the page.
     */
    private var bannerTop = false

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lowercased host of websiteUrl, or empty when it has none; when empty, isInternalHost falls
     * back to internal_domains alone, and app-scheme deep links get an empty host.
     */
    private var websiteHost = ""
    /**
     * Set by showOffline and cleared by hideOffline; the back button, the network callback, the
     * resume reload and ad page events all check it.
     */
    private var showingOffline = false
    /**
     * Last URL the app tried to open, including a failed main-frame request; retry reloads it, or
     * startUrl when it is null.
     */
    private var pendingUrl: String? = null
    /**
     * Stays 0 until the first onPause, which lets onResume tell a cold start from a return to the
     * foreground.
     */
    private var lastPausedAt = 0L

    // File chooser
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    // Geolocation
    private var geoCallback: GeolocationPermissions.Callback? = null
    /**
     * Held together with geoCallback while the OS permission dialog is open, then both are cleared
     * by the launcher result.
     */
    private var geoOrigin: String? = null

    // Safe area tracking (device pixels)
    private var safeTop = 0
    /**
     * Device-pixel insets rewritten on every onInsets pass; after the banner absorbs a side, that
     * side is zeroed, so these hold what the page itself must pad.
     */
    private var safeBottom = 0
    private var safeLeft = 0
    private var safeRight = 0
    /**
     * Read from edge_to_edge before setupSystemBars; decides whether the page or the root view
     * handles the bar insets.
     */
    private var edgeToEdge = true

    // Playstore update check
    private var updateDialogShown = false

    // Deferred downloads awaiting storage permission (pre-Android 10)
    private var pendingDownload: Array<String?>? = null

    /**
     * Shorthands for the layout constants used throughout buildLayout and buildOfflineView.
     */
    private val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
    private val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT

    // ─── Permission launchers ───

    private val fileChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uris = if (result.resultCode == Activity.RESULT_OK)
                // parseResult turns the returned intent into the picked URIs; a cancelled picker
                // yields null instead.
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            else null
            // A null value still answers the page's pending request, and clearing the field stops
            // the same callback from being answered twice.
            fileCallback?.onReceiveValue(uris)
            fileCallback = null
        }

    /**
     * Completes a geolocation request that was parked in onGeolocationPermissionsShowPrompt;
     * retain is false, so the WebView asks again next time.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            geoCallback?.invoke(geoOrigin, granted, false)
            geoCallback = null
            geoOrigin = null
        }

    /**
     * Only triggers the runtime prompt; push still subscribes whether or not it is granted.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result not required */ }

    /**
     * Resumes a download parked by startDownload; the array holds url, user agent, disposition and
     * mime in that order, and it is dropped when permission is denied.
     */
    private val storagePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pd = pendingDownload
            pendingDownload = null
            if (granted && pd != null) {
                // The url slot is typed nullable only because the array is; startDownload always
                // stores a non-null url there.
                pd[0]?.let { startDownload(it, pd[1], pd[2], pd[3]) }
            }
        }

    // ─── Lifecycle ───

    override fun onCreate(savedInstanceState: Bundle?) {
        // The lifecycle steps below run in a fixed order: cfg first, then window flags and bars,
        // then layout, then WebView wiring, then the first load.
        super.onCreate(savedInstanceState)
        // Must be the first step after super, since every later call reads cfg.
        cfg = AppConfig.load(this)
        websiteHost = Uri.parse(cfg.websiteUrl).host?.lowercase().orEmpty()

        // FLAG_SECURE blocks screenshots and screen recording of the whole window.
        if (cfg.bool("disable_screenshots", false)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // Any value other than "portrait" or "landscape", including the default "auto", lets the
        // device rotate freely.
        requestedOrientation = when (cfg.str("orientation", "auto")) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // Must be read before the first insets pass, because onInsets branches on it.
        edgeToEdge = cfg.bool("edge_to_edge", true)
        setupSystemBars()
        // buildLayout creates webView, ads, the banner and all overlays; everything below depends
        // on those fields.
        setContentView(buildLayout())
        // Starts the bars at the splash background so they blend with the splash until the page
        // reports its own color.
        applyBarColor(if (cfg.bool("splash_enabled", true)) color("splash_bg_color", "#FFFFFF") else Color.WHITE)
        setupWebView()
        setupBackButton()
        setupPush()
        registerNetworkMonitor()
        // Schedules the splash fade; the page load below runs underneath the splash while it
        // shows.
        startSplash()

        // The launch intent may carry a deep link or a "url" extra; loadStart falls back to
        // startUrl otherwise.
        loadStart(intent)
        ads.onAppLaunch()
        // Delayed 4000 ms so the update request does not compete with the first page load;
        // removeCallbacksAndMessages in onDestroy cancels it if the activity closes first.
        mainHandler.postDelayed({ checkForUpdate() }, 4000)
    }

    /**
     * Opening a new deep link while the activity already runs arrives here instead of onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return the new intent rather than the launch one.
        setIntent(intent)
        loadStart(intent)
    }

    override fun onPause() {
        super.onPause()
        // Timestamp on the monotonic clock, so changes to the wall clock cannot distort the away
        // time.
        lastPausedAt = SystemClock.elapsedRealtime()
        webView.onPause()
        ads.pause()
        // Writes in-memory cookies to storage so a logged-in session survives the process being
        // killed in the background.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        ads.resume()
        // Example: paused at 100_000 and resumed at 170_000 gives 70_000 ms away, which is past
        // the 60_000 threshold and triggers a reload when realtime_sync is on.
        val elapsed = SystemClock.elapsedRealtime() - lastPausedAt
        // Skipped on the first resume after launch, when lastPausedAt is still 0.
        if (lastPausedAt > 0) ads.onAppForeground(elapsed)
        // The page is not reloaded while the offline screen shows, since retry owns recovery then.
        if (cfg.bool("realtime_sync", true) && lastPausedAt > 0 && elapsed > 60_000 && !showingOffline) {
            webView.reload()
        }
    }

    override fun onDestroy() {
        // Unregistering can throw if registration never happened, so any failure is ignored here.
        networkCallback?.let {
            try {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        // Drops the pending splash fade and update check so they cannot touch views after destroy.
        mainHandler.removeCallbacksAndMessages(null)
        ads.destroy()
        // Destroyed last, after ads, so nothing still holds a live WebView when super.onDestroy
        // runs.
        webView.destroy()
        super.onDestroy()
    }

    // ─── Layout ───

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * If the configured color does not parse, the default is used; the default itself must be a
     * valid color string or this throws.
     */
    private fun color(key: String, def: String): Int =
        try {
            Color.parseColor(cfg.str(key, def))
        } catch (_: Exception) {
            Color.parseColor(def)
        }

    /**
     * Child order in root sets the z-order: page column, progress bar, spinner, offline card, then
     * splash on top.
     */
    private fun buildLayout(): View {
        val loaderColor = color("loader_color", "#7C3AED")

        val root = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
        // Every inset change is routed through onInsets, which pads views and pushes the values to
        // the page.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets -> onInsets(v, insets) }

        webView = WebView(this)
        // The WebView is the swipe layout's only child, so pull-to-refresh wraps the whole page.
        swipe = SwipeRefreshLayout(this).apply {
            addView(webView, ViewGroup.LayoutParams(matchParent, matchParent))
            isEnabled = cfg.bool("pull_to_refresh", true)
            setColorSchemeColors(loaderColor)
            setOnRefreshListener { webView.reload() }
            // Allows the refresh gesture only when the page is scrolled to the very top, so a
            // scroll-up inside the page is not taken as a refresh.
            setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
        }

        // AdMob banner
        ads = AdsManager(this, cfg)
        bannerTop = cfg.str("admob_banner_position", "bottom") == "top"
        // createBanner may return null, in which case the column holds only the page.
        val banner = ads.createBanner()
        bannerHolder = banner?.let {
            FrameLayout(this).apply {
                setBackgroundColor(Color.WHITE)
                addView(it, FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                })
            }
        }

        // The swipe layout gets height 0 with weight 1, so it fills whatever space the banner
        // leaves, whether the banner sits above or below it.
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            bannerHolder?.let { if (bannerTop) addView(it, LinearLayout.LayoutParams(matchParent, wrapContent)) }
            addView(swipe, LinearLayout.LayoutParams(matchParent, 0, 1f))
            bannerHolder?.let { if (!bannerTop) addView(it, LinearLayout.LayoutParams(matchParent, wrapContent)) }
        }
        root.addView(column, FrameLayout.LayoutParams(matchParent, matchParent))

        // Horizontal bar with a 0 to 100 range, matching the progress values that
        // onProgressChanged supplies.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
            progressTintList = ColorStateList.valueOf(loaderColor)
        }
        // A 3 dp strip pinned to the top; onInsets moves it below the status bar with topMargin.
        root.addView(progressBar, FrameLayout.LayoutParams(matchParent, dp(3)).apply {
            gravity = Gravity.TOP
        })

        // Used instead of the bar when loader_style is "spinner".
        spinner = ProgressBar(this).apply {
            visibility = View.GONE
            indeterminateTintList = ColorStateList.valueOf(loaderColor)
        }
        root.addView(spinner, FrameLayout.LayoutParams(dp(44), dp(44)).apply {
            gravity = Gravity.CENTER
        })

        // Full-screen and hidden until showOffline; it sits above the page so it fully covers it.
        offlineView = buildOfflineView()
        root.addView(offlineView, FrameLayout.LayoutParams(matchParent, matchParent))

        // Splash is added last so it always renders above everything else.
        splashView = buildSplashView()
        // Added after everything else so it covers the page while the splash is visible.
        root.addView(splashView, FrameLayout.LayoutParams(matchParent, matchParent))
        return root
    }

    // ─── Edge-to-edge + safe areas ───

    private fun setupSystemBars() {
        // Content is always laid out edge-to-edge; insets are handled in onInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Translucent flags would make the system draw its own scrim; clearing them lets the
        // transparent colors below take effect.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        // Required for the window to paint the bar backgrounds itself, so statusBarColor and
        // navigationBarColor apply.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Transparent; actual color is applied from the website theme-color.
        window.statusBarColor = Color.TRANSPARENT
        // With transparent bars, the decor background set by applyBarColor shows through behind
        // them.
        window.navigationBarColor = Color.TRANSPARENT
        // From Android 10 the system may add a contrast scrim behind bars; turning that off keeps
        // the page color exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // Let content extend into the notch area instead of leaving a blank band.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // ALWAYS extends into cutouts on every edge from Android 11; the older SHORT_EDGES
            // mode only covers cutouts on the short edges.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    else
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    /**
     * Splits inset handling between the page and the root view: in edge-to-edge mode the page pads
     * itself using safeTop and the other fields, otherwise the root is padded by the bar sizes.
     * The banner then takes over the inset on its side, and the progress bar, refresh spinner and
     * offline card are offset from the values saved before that.
     */
    private fun onInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // Keyboard (IME): used to lift content above it, and to suppress bottom
        // safe-area padding while the keyboard is open.
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        // Bottom bar padding is dropped while the keyboard shows, since the keyboard already
        // covers the navigation bar area.
        val keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
        // In edge-to-edge mode the root is padded only by the keyboard height, so the page still
        // fills the bar areas.
        if (edgeToEdge) {
            // The page handles the bar insets itself; the root only lifts content above the open keyboard.
            safeTop = bars.top; safeLeft = bars.left; safeRight = bars.right
            // Example: a 48 px nav bar with the keyboard open gives safeBottom 0 and root bottom
            // padding equal to the keyboard height.
            safeBottom = if (keyboardVisible) 0 else bars.bottom
            // Lifts the whole column above the keyboard so focused inputs stay visible.
            v.setPadding(0, 0, 0, if (keyboardVisible) imeInsets.bottom else 0)
        } else {
            // The root padding already clears the bars, so the page must see zero insets and not
            // pad twice.
            safeTop = 0; safeBottom = 0; safeLeft = 0; safeRight = 0
            // Non-edge-to-edge: just keep clear of the system bars (and the keyboard when open)
            v.setPadding(bars.left, bars.top, bars.right,
                max(bars.bottom, if (keyboardVisible) imeInsets.bottom else 0))
        }

        // Insets before the banner absorbs them; used by the progress bar and offline card.
        val top = safeTop; val bottom = safeBottom

        // Example with the banner at the bottom and a 48 px nav bar: the banner gets 48 px of
        // bottom padding and safeBottom becomes 0, so the page adds no extra bottom padding.
        bannerHolder?.let {
            // Don't show the banner above the keyboard — otherwise the WebView
            // gets squeezed by (banner height + keyboard) and top content clips.
            it.visibility = if (keyboardVisible) View.GONE else View.VISIBLE
            if (!keyboardVisible) {
                // The banner now absorbs the corresponding inset; don't double-count.
                if (bannerTop) {
                    // Pads the top banner under the status bar so the ad never sits behind it.
                    it.setPadding(safeLeft, safeTop, safeRight, 0)
                    safeTop = 0
                } else {
                    it.setPadding(safeLeft, 0, safeRight, safeBottom)
                    safeBottom = 0
                }
            }
        }

        // Keep the progress bar and pull-to-refresh spinner clear of the notch.
        (progressBar.layoutParams as FrameLayout.LayoutParams).topMargin = top
        // Reassigning layoutParams makes the view lay out again with the new topMargin; changing
        // the field alone does not.
        progressBar.layoutParams = progressBar.layoutParams
        // The refresh indicator starts at safeTop and travels down to 72 dp below it, so it
        // appears clear of the notch.
        swipe.setProgressViewOffset(false, safeTop, safeTop + dp(72))
        // Uses top and bottom from before the banner absorbed them, because the offline card
        // covers the banner too.
        offlineView.setPadding(dp(32) + safeLeft, dp(32) + top, dp(32) + safeRight, dp(32) + bottom)

        // Sent on every inset change, so keyboard and rotation changes also reach the page.
        pushSafeAreaToPage()
        // Returning CONSUMED stops the child views from applying these insets a second time.
        return WindowInsetsCompat.CONSUMED
    }

    /** Hand the inset values to the page as CSS custom props + a global object + event. */
    private fun pushSafeAreaToPage() {
        // Returns early if webView has not been assigned yet.
        if (!::webView.isInitialized) return
        // Example: safeTop 96 px at density 3.0 becomes "32.0", the CSS pixel value the page
        // expects; Locale.US keeps a dot decimal separator in every locale.
        val density = resources.displayMetrics.density
        fun px(v: Int) = String.format(Locale.US, "%.1f", v / density)
        // Sets four --safe-area-inset-* CSS variables on the root element, publishes
        // window.AndroidSafeArea and fires a safeareachange event, so pages can use either CSS or
        // script.
        val js = "(function(t,r,b,l){var e=document.documentElement;if(!e)return;" +
            "var s=e.style;" +
            "s.setProperty('--safe-area-inset-top',t+'px');" +
            "s.setProperty('--safe-area-inset-right',r+'px');" +
            "s.setProperty('--safe-area-inset-bottom',b+'px');" +
            "s.setProperty('--safe-area-inset-left',l+'px');" +
            "window.AndroidSafeArea={top:t,right:r,bottom:b,left:l};" +
            "try{window.dispatchEvent(new CustomEvent('safeareachange',{detail:window.AndroidSafeArea}));}catch(x){}})" +
            "(${px(safeTop)},${px(safeRight)},${px(safeBottom)},${px(safeLeft)})"
        // Runs on the current document only; onPageCommitVisible and onPageFinished run it again
        // for each new page.
        webView.evaluateJavascript(js, null)
        // CSS safe-area padding helper (edge-to-edge only, and only when enabled).
        if (edgeToEdge && cfg.bool("safe_area_padding", true)) {
            // safeAreaScript is null when the asset cannot be read, and then this step is skipped.
            safeAreaScript?.let { webView.evaluateJavascript(it, null) }
        }
    }

    // Synced from the page theme-color so bars blend with content
    private fun syncBarsWithPage() {
        // Tries the theme-color meta tag first, then the body background, then the root element
        // background; transparent values count as missing, and an empty string comes back if all
        // fail.
        val js = "(function(){" +
            "function ok(v){return v&&v!=='transparent'&&v!=='rgba(0, 0, 0, 0)'?v:'';}" +
            "function bg(e){return e?ok(getComputedStyle(e).backgroundColor):'';}" +
            "var m=document.querySelector('meta[name=\"theme-color\"]');" +
            "return (m&&m.content)||bg(document.body)||bg(document.documentElement)||'';" +
            "})()"
        // The result arrives JSON-encoded, for example "\"#ff0000\"" or "null", which
        // parseCssColor strips before parsing.
        webView.evaluateJavascript(js) { raw ->
            parseCssColor(raw)?.let { applyBarColor(it) }
        }
    }

    /** Accepts #rgb, #rrggbb, #rrggbbaa, rgb()/rgba() and named colors. */
    private fun parseCssColor(raw: String?): Int? {
        // Returns null for anything it cannot parse, so applyBarColor is skipped and the bars keep
        // their last color.
        if (raw == null) return null
        // Removes the JSON quotes: "\"#FFF\"" becomes "#fff".
        val v = raw.trim().trim('"').trim().lowercase()
        // "null" is what evaluateJavascript returns when the script produced no value.
        if (v.isEmpty() || v == "null") return null
        return try {
            when {
                // Short hex is expanded by doubling each digit: "#abc" becomes "#aabbcc".
                v.startsWith("#") && v.length == 4 ->
                    Color.parseColor("#" + v.substring(1).map { "$it$it" }.joinToString(""))
                // take(7) drops the alpha byte of #rrggbbaa: "#11223344" becomes "#112233".
                v.startsWith("#") -> Color.parseColor(v.take(7))
                v.startsWith("rgb") -> {
                    // "rgba(10, 20, 30, 0.5)" yields [10, 20, 30, 0.5]; only the first three are
                    // used, so alpha is ignored.
                    val nums = Regex("[\\d.]+").findAll(v).map { it.value.toFloat() }.toList()
                    if (nums.size >= 3) Color.rgb(nums[0].toInt(), nums[1].toInt(), nums[2].toInt()) else null
                }
                else -> Color.parseColor(v)
            }
        } catch (_: Exception) { null }
    }

    private fun applyBarColor(c: Int) {
        // OR-ing with 0xFF000000 forces full alpha, so a half-transparent page color still paints
        // an opaque bar.
        val opaque = c or 0xFF000000.toInt()
        // Cover the entire decor view so status bar, nav bar and the edge-to-edge
        // inset band all show the page color — no junk strip at the bottom.
        window.decorView.setBackgroundColor(opaque)
        (window.decorView.findViewById<View>(android.R.id.content) as? ViewGroup)
            ?.getChildAt(0)?.setBackgroundColor(opaque)
        bannerHolder?.setBackgroundColor(opaque)
        // Example: white has luminance 1.0, giving dark icons on light bars; near-black gives
        // about 0, giving light icons.
        val light = ColorUtils.calculateLuminance(opaque) > 0.5
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light
    }

    /**
     * Built once and hidden; showOffline and hideOffline only flip its visibility.
     */
    private fun buildOfflineView(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            setPadding(dp(32), dp(32), dp(32), dp(32))
            visibility = View.GONE
            // Being clickable makes it take every touch so taps do not reach the WebView
            // underneath.
            isClickable = true

            addView(TextView(context).apply {
                text = "📡"; textSize = 56f; gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = cfg.str("offline_title", "No internet connection")
                textSize = 20f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#111827")); gravity = Gravity.CENTER
                setPadding(0, dp(16), 0, dp(8))
            })
            addView(TextView(context).apply {
                text = cfg.str("offline_message", "Please check your connection and try again.")
                textSize = 14f; setTextColor(Color.parseColor("#6B7280")); gravity = Gravity.CENTER
            })
            // The button calls retry, which checks connectivity before reloading.
            addView(Button(context).apply { text = "Retry"; setOnClickListener { retry() } },
                LinearLayout.LayoutParams(wrapContent, wrapContent).apply { topMargin = dp(24) })
        }
    }

    // ─── Splash ───

    private fun buildSplashView(): View {
        // Uses the same splash_bg_color that onCreate gave the bars, so splash and bars match.
        return FrameLayout(this).apply {
            setBackgroundColor(color("splash_bg_color", "#FFFFFF"))
            // Takes all touches while visible so the page below cannot be tapped during the
            // splash.
            isClickable = true
            // Hidden from the start when disabled; startSplash then also returns without
            // scheduling a fade.
            visibility = if (cfg.bool("splash_enabled", true)) View.VISIBLE else View.GONE
            val iv = ImageView(context).apply {
                setImageResource(R.mipmap.ic_launcher)
            }
            addView(iv, FrameLayout.LayoutParams(dp(96), dp(96)).apply { gravity = Gravity.CENTER })
        }
    }

    /**
     * The splash shows for a set time rather than until the page loads.
     */
    private fun startSplash() {
        if (!cfg.bool("splash_enabled", true)) return
        // Clamped to 500 to 5000 ms: 100 becomes 500 and 8000 becomes 5000.
        val duration = cfg.int("splash_duration_ms", 1500).toLong().coerceIn(500L, 5000L)
        mainHandler.postDelayed({
            // Fades over 300 ms, then sets GONE so the invisible splash no longer takes touches.
            splashView.animate().alpha(0f).setDuration(300).withEndAction {
                splashView.visibility = View.GONE
            }.start()
        }, duration)
    }

    // ─── WebView ───

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Any change here applies to every page the WebView loads.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setLoadWithOverviewMode(true)
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = false
            allowContentAccess = true
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking them all.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            val zoom = cfg.bool("pinch_zoom", false)
            setSupportZoom(zoom)
            builtInZoomControls = zoom
            displayZoomControls = false

            // Only enables the web API; onGeolocationPermissionsShowPrompt still checks the same
            // key and the OS permission.
            setGeolocationEnabled(cfg.bool("geolocation", false))

            // With disable_cache, the existing cache is cleared once and no new responses are
            // cached.
            val noCache = cfg.bool("disable_cache", false)
            cacheMode = if (noCache) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
            if (noCache) webView.clearCache(true)

            // A blank or absent user_agent keeps the WebView's default string.
            val ua = cfg.str("user_agent")
            if (ua.isNotBlank()) userAgentString = ua
        }

        // Third-party cookies are accepted so embedded logins and payment frames can keep
        // sessions.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // Native bridge — lets the page detect the app and use native shortcuts.
        webView.addJavascriptInterface(AppBridge(), "AndroidApp")

        // Blocks the long-press menu natively; onPageFinished adds a CSS rule that disables text
        // selection outside inputs.
        if (cfg.bool("clipboard_control", false)) {
            webView.isLongClickable = false
            webView.isHapticFeedbackEnabled = false
            webView.setOnLongClickListener { true }
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the URL, because handleUrl has already
            // opened it elsewhere or dropped it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(request.url)

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Only the spinner is shown here; the bar is driven by onProgressChanged.
                if (cfg.str("loader_style", "bar") == "spinner") spinner.visibility = View.VISIBLE
            }

            // Fires just before content renders — push safe area before first paint.
            override fun onPageCommitVisible(view: WebView, url: String?) {
                // Runs at the first paint of the new document, so the page gets insets and the
                // bars change color without waiting for the full load.
                pushSafeAreaToPage()
                syncBarsWithPage()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Ad logic only sees pages that actually loaded, not loads that ended on the
                // offline screen.
                if (!showingOffline) ads.onPageShown(url)
                showLoader(false); swipe.isRefreshing = false
                pushSafeAreaToPage(); syncBarsWithPage()
                // The style tag is injected into each finished page, since a new document drops
                // the previous one.
                if (cfg.bool("clipboard_control", false)) {
                    view.evaluateJavascript(
                        "(function(){var s=document.createElement('style');" +
                            "s.innerHTML='*{-webkit-user-select:none!important;user-select:none!important;" +
                            "-webkit-touch-callout:none!important}input,textarea{-webkit-user-select:text!important;" +
                            "user-select:text!important}';document.head.appendChild(s);})()", null)
                }
            }

            // Errors in subresources such as images or iframes are ignored; only a failed
            // top-level load can show the offline screen.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                showLoader(false); swipe.isRefreshing = false
                // Offline means either no usable network or one of four connection-level error
                // codes; other errors leave the WebView's own error page.
                val offline = !isOnline() ||
                    error.errorCode in listOf(
                        WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT,
                        WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO)
                // The failed URL is kept so retry, or the network callback, reloads the exact
                // page.
                if (offline && cfg.bool("offline_screen", true)) { pendingUrl = request.url.toString(); showOffline() }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Ignored unless loader_style is "bar".
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (cfg.str("loader_style", "bar") != "bar") return
                progressBar.progress = newProgress
                // Visible only while loading: progress 0 and 100 both hide the bar.
                progressBar.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                view: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // With uploads disabled, the request is answered with null and true is returned,
                // so the page sees a cancelled picker.
                if (!cfg.bool("file_uploads", true)) { filePathCallback.onReceiveValue(null); return true }
                // A still-pending earlier callback is answered first, since only one can be stored
                // at a time.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                // If createIntent or launch fails, the callback is answered with null and false is
                // returned, so the WebView treats the chooser as not shown.
                return try {
                    ads.skipNextForegroundAd() // file chooser backgrounds the app
                    fileChooser.launch(fileChooserParams.createIntent())
                    true
                } catch (_: Exception) { fileCallback = null; filePathCallback.onReceiveValue(null); false }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback,
            ) {
                // With geolocation off, every origin is denied without asking the user.
                if (!cfg.bool("geolocation", false)) { callback.invoke(origin, false, false); return }
                // Already granted at OS level — allow immediately, no prompt.
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                    // retain is false, so the WebView asks this method again on later requests.
                    callback.invoke(origin, true, false); return
                }
                // Parked until the locationPermission launcher answers the user's choice.
                geoOrigin = origin; geoCallback = callback
                locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        // Without this listener, download links do nothing in the WebView.
        if (cfg.bool("file_downloads", true)) {
            webView.setDownloadListener { url, ua, disposition, mime, _ ->
                startDownload(url, ua, disposition, mime)
            }
        }
    }

    // ─── URL routing ───

    private fun isInternalHost(host: String): Boolean {
        val root = websiteHost.removePrefix("www.")
        if (root.isNotEmpty() && (host == root || host.endsWith(".$root"))) return true
        return matchesDomain(host, cfg.domains("internal_domains"))
    }

    /**
     * The same exact-or-subdomain test as above, applied to each configured domain in turn.
     */
    private fun matchesDomain(host: String, domains: List<String>): Boolean =
        domains.any { host == it || host.endsWith(".$it") }

    /** Returns true when the navigation is handled by the app (blocked/external). */
    private fun handleUrl(uri: Uri): Boolean {
        // Routes by scheme: http and https are split into internal, in-app tab and external;
        // page-internal schemes stay in the WebView; any other scheme is handed to another app.
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> {
                // An http or https URL without a host is left to the WebView.
                val host = uri.host?.lowercase() ?: return false
                when {
                    isInternalHost(host) -> false // load in WebView
                    matchesDomain(host, cfg.domains("in_app_domains")) -> { openCustomTab(uri); true }
                    else -> {
                        // Decides what happens to links to foreign hosts; any unknown value acts
                        // like "external".
                        when (cfg.str("link_default", "external")) {
                            "internal" -> false
                            "in_app" -> { openCustomTab(uri); true }
                            else -> { openExternal(uri); true }
                        }
                    }
                }
            }
            // Page-internal schemes stay in the WebView; other schemes such as tel: fall to the
            // next branch, which always returns true, so the WebView never loads them even when
            // url_schemes is off.
            null, "blob", "data", "about", "javascript" -> false
            else -> { if (cfg.bool("url_schemes", true)) openExternal(uri); true }
        }
    }

    /**
     * Opening a tab sends the app to the background, so the next foreground ad is skipped; if no
     * tab can be launched, the link goes to an external app instead.
     */
    private fun openCustomTab(uri: Uri) {
        ads.skipNextForegroundAd()
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, uri)
        } catch (_: Exception) {
            openExternal(uri)
        }
    }

    private fun openExternal(uri: Uri) {
        ads.skipNextForegroundAd() // we're leaving to another app/screen
        try {
            // intent: URLs are parsed into an Intent with BROWSABLE added and component and
            // selector cleared, so it resolves by action and data alone.
            val intent = if (uri.scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
                }
            } else Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // Shown when no installed app handles the link; every other failure is silently
            // dropped.
            Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) { /* ignore */ }
    }

    // ─── Navigation ───

    private fun loadStart(intent: Intent?) {
        // Picks the first match: an https "url" extra on an internal host, startUrl when there is
        // no data, an internal http or https link, an app-scheme link mapped onto the site, and
        // startUrl for anything else.
        val data = intent?.data
        val extraUrl = intent?.getStringExtra("url").orEmpty()

        val target = when {
            extraUrl.startsWith("https://") && isInternalHost(
                Uri.parse(extraUrl).host?.lowercase().orEmpty()) -> extraUrl
            data == null -> cfg.startUrl
            (data.scheme == "https" || data.scheme == "http") &&
                isInternalHost(data.host?.lowercase().orEmpty()) -> data.toString()
            data.scheme == cfg.str("app_scheme") ->
                "https://$websiteHost/${data.host.orEmpty()}${data.encodedPath.orEmpty()}" +
                    (data.encodedQuery?.let { "?$it" } ?: "")
            else -> cfg.startUrl
        }
        // Any target that is not http or https is replaced by startUrl before loading.
        loadUrl(if (target.startsWith("https://") || target.startsWith("http://")) target else cfg.startUrl)
    }

    private fun loadUrl(url: String) {
        // Set before the offline check, so retry loads this URL once the connection returns.
        pendingUrl = url
        // When offline, the offline screen replaces the page and nothing is loaded.
        if (cfg.bool("offline_screen", true) && !isOnline()) { showOffline(); return }
        hideOffline()
        if (cfg.str("loader_style", "bar") == "spinner") spinner.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    /**
     * Checks only the INTERNET capability, not whether the network actually reached the internet,
     * so a captive portal still counts as online.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Also hides any running loader, since no page load continues behind the offline screen.
     */
    private fun showOffline() { showingOffline = true; offlineView.visibility = View.VISIBLE; showLoader(false) }
    private fun hideOffline() { showingOffline = false; offlineView.visibility = View.GONE }

    /**
     * Reloads pendingUrl only when a network is present; otherwise it shows a toast and stays
     * offline.
     */
    private fun retry() {
        if (!isOnline()) { Toast.makeText(this, "Still offline", Toast.LENGTH_SHORT).show(); return }
        loadUrl(pendingUrl ?: cfg.startUrl)
    }

    /**
     * Only ever hides loaders: passing true does nothing, since each loader is shown by its own
     * trigger.
     */
    private fun showLoader(show: Boolean) {
        if (show) return
        spinner.visibility = View.GONE; progressBar.visibility = View.GONE
    }

    /**
     * Kept so onDestroy can unregister it; stays null if registration failed.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun registerNetworkMonitor() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            // onAvailable runs off the main thread, hence runOnUiThread; the page reloads itself
            // when a network appears while the offline screen is up.
            override fun onAvailable(network: Network) { runOnUiThread { if (showingOffline) retry() } }
        }
        // The field is set only after registration succeeds, so onDestroy never unregisters a
        // callback that was never added.
        try { cm.registerDefaultNetworkCallback(callback); networkCallback = callback } catch (_: Exception) {}
    }

    /**
     * Returns 0 on failure, which makes any positive server versionCode count as newer.
     */
    private fun installedVersionCode(): Long = try {
        with(packageManager.getPackageInfo(packageName, 0)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
        }
    } catch (_: Exception) { 0L }

    /**
     * Any failure counts as not installed from the store, so the update check continues.
     */
    private fun installedFromPlayStore(): Boolean = try {
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        else @Suppress("DEPRECATION") packageManager.getInstallerPackageName(packageName)
        installer == "com.android.vending" // Play's own installer package
    } catch (_: Exception) { false }

    /**
     * Skips the check when disabled, already shown, finishing, when server_url is not http(s) or
     * when the app came from the store; otherwise it fetches the latest version on a background
     * thread.
     */
    private fun checkForUpdate() {
        if (!cfg.bool("update_popup", true) || updateDialogShown || isFinishing) return
        val serverUrl = cfg.str("server_url").trimEnd('/')
        // An empty server_url fails this check, so the update check stops here.
        if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) return
        // Installed from Play Store — never show our update popup.
        if (installedFromPlayStore()) return
        val current = installedVersionCode()
        Thread {
            try {
                val conn = URL("$serverUrl/api/public/apps/$packageName/latest")
                    .openConnection() as HttpURLConnection
                // 6 s connect and read limits bound how long the background thread can wait.
                conn.connectTimeout = 6000; conn.readTimeout = 6000
                conn.setRequestProperty("Accept", "application/json")
                // Any non-200 status leaves body null, and no dialog is shown.
                // The stream and connection are released even when the read times out or fails.
                val body = try {
                    if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
                } finally { conn.disconnect() }
                if (body != null) {
                    val json = JSONObject(body)
                    val latest = json.optLong("versionCode", 0L)
                    val path = json.optString("apkPath", "")
                    if (latest > current && path.startsWith("/")) {
                        val apkUrl = serverUrl + path
                        // Views must be touched on the main thread, so the dialog is posted there.
                        runOnUiThread { showUpdateDialog(apkUrl) }
                    }
                }
            } catch (_: Exception) { /* silent — never block the website */ }
        }.start()
    }

    /**
     * Checked again here because the activity may have finished while the request was running.
     */
    private fun showUpdateDialog(apkUrl: String) {
        if (updateDialogShown || isFinishing || isDestroyed) return
        // Set before showing, so at most one dialog appears per activity instance.
        updateDialogShown = true
        AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage("A new version of ${cfg.str("app_name", "this app")} is ready. " +
                "Update now to get the latest changes.")
            .setPositiveButton("Update") { _, _ ->
                try {
                    // Opens the APK link with ACTION_VIEW, which normally hands it to a browser to
                    // download.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                    Toast.makeText(this, "Downloading update... open it when it finishes to install", Toast.LENGTH_LONG).show()
                } catch (_: Exception) {
                    Toast.makeText(this, "Could not open the update link", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Later", null)
            .show()
    }

    // ─── Back button ───

    private fun setupBackButton() {
        // Enabled from the start, so this callback handles every back press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    // From the offline screen, back closes the app instead of navigating the
                    // hidden page history.
                    showingOffline -> finish()
                    webView.canGoBack() -> webView.goBack()
                    else -> finish()
                }
            }
        })
    }

    // ─── Push ───

    private fun setupPush() {
        // Does nothing unless push_notifications is on, which it is not by default.
        if (!cfg.bool("push_notifications", false)) return
        // Only Android 13 and later need the runtime notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)

        // Every install subscribes to the "all" topic; if Firebase is not set up the call throws
        // and the error is ignored.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("all")
        } catch (_: Exception) { /* Firebase not configured */ }
    }

    // ─── Downloads ───

    private fun startDownload(url: String, ua: String?, disposition: String?, mime: String?) {
        // blob: and data: downloads are rejected with a toast, because DownloadManager only
        // fetches http and https.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Toast.makeText(this, "This download is not supported", Toast.LENGTH_SHORT).show()
            return
        }
        // Pre-Android 10 needs WRITE_EXTERNAL_STORAGE to write to public Downloads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Only one download can wait for permission; a second request made before the answer
            // replaces the first.
            pendingDownload = arrayOf(url, ua, disposition, mime)
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        try {
            // The name comes from Content-Disposition, then the URL, then the mime type.
            val fileName = URLUtil.guessFileName(url, disposition, mime)
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mime)
                .addRequestHeader("User-Agent", ua.orEmpty())
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // Sends the WebView's cookies for this URL so downloads that need a login use the
            // page's session.
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            // Confirms the queued download; progress and completion are shown by the system
            // notification.
            Toast.makeText(this, "Downloading $fileName", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // Final fallback: let something else handle it
            openExternal(Uri.parse(url))
        }
    }

    // ─── JavaScript bridge ───
    // Exposes `window.AndroidApp` to the page so it can detect the app and
    // use native shortcuts. Methods run on a background thread — switch to
    // the UI thread for anything touching views.

    inner class AppBridge {
        /** Open the native share sheet. */
        @JavascriptInterface
        fun share(text: String?, url: String?) {
            // Bridge calls arrive on a background thread, so the intent work runs on the UI
            // thread.
            runOnUiThread {
                if (!cfg.bool("native_share", true)) return@runOnUiThread
                val payload = listOfNotNull(
                    text?.takeIf { it.isNotBlank() },
                    url?.takeIf { it.isNotBlank() }
                ).joinToString("\n")
                if (payload.isEmpty()) return@runOnUiThread
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, payload)
                }
                // Always shows the system chooser instead of a default share target.
                startActivity(Intent.createChooser(intent, null))
            }
        }

        /** Lets the website show native-app-only UI. */
        @JavascriptInterface
        fun isNativeApp(): Boolean = true
    }

    /** Safe-area helper JS — lazy-loaded once, evaluated on each page commit. */
    private val safeAreaScript: String? by lazy {
        // Reads safe-area.js from assets once, on first use; returns null if the asset is missing
        // or unreadable, and then the helper is never run.
        runCatching {
            assets.open("safe-area.js").bufferedReader().use { it.readText() }
        }.getOrNull()
    }
}
