/*
 * What the tests share (robolectric.properties installs the shadows): settings laid over
 * assets/config.json, Robolectric's WebView playing page events as Android's does, the network,
 * and MainActivity launched the way Android starts it.
 */
package com.briralix.webview

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** AppConfig.load reads assets/config.json as it does, then the test's settings are laid over it. */
@Implements(className = "com.briralix.webview.AppConfig\$Companion")
class ShadowAppConfigLoader {
    @RealObject
    private lateinit var real: AppConfig.Companion

    @ForType(AppConfig.Companion::class)
    interface Loader {
        @Direct
        fun load(context: Context): AppConfig
    }

    @Implementation
    fun load(context: Context): AppConfig {
        val config = reflector(Loader::class.java, real).load(context)
        settings.forEach { (key, value) -> config.field<JSONObject>("json").put(key, value) }
        return config
    }

    companion object {
        val settings = mutableMapOf<String, Any>()
    }
}

/**
 * Each page the WebView loads runs its client events (start, progress, commit, finish); the
 * scripts evaluated on the page are kept in order.
 */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    val evaluated = mutableListOf<Pair<String, ValueCallback<String>?>>()

    init { performSuccessfulPageLoadClientCallbacks() }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluated += script to callback
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Android's WebView provider (Chromium) is not part of Robolectric, and FileChooserParams.parseResult
 * asks it: this stand-in answers as the API documents, the picked URIs, or null when cancelled.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}

/** What a page's file input asks the WebView's picker for. */
class Picker : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun setOnline(online: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun launchController(vararg settings: Pair<String, Any>, intent: Intent? = null, online: Boolean = true):
    ActivityController<MainActivity> {
    ShadowAppConfigLoader.settings.clear()
    ShadowAppConfigLoader.settings.putAll(settings)
    setOnline(online)
    val start = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return Robolectric.buildActivity(MainActivity::class.java, start.setClass(app, MainActivity::class.java)).setup()
}

fun launch(vararg settings: Pair<String, Any>, intent: Intent? = null, online: Boolean = true): MainActivity =
    launchController(*settings, intent = intent, online = online).get()

/** Runs the main thread's tasks due within the next ms milliseconds, moving the clock on. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A private field of the app's own classes, such as MainActivity's WebView. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

val MainActivity.webView: WebView get() = field("webView")

val AlertDialog.title get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text

val MainActivity.evaluated get() = (shadowOf(webView) as PageLoadingWebView).evaluated
val MainActivity.scripts get() = evaluated.map { it.first }

/** A navigation or resource request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
