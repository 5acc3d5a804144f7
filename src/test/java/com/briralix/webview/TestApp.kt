/*
 * What the tests share (robolectric.properties installs the two shadows): settings laid over
 * assets/config.json, Robolectric's WebView playing page events as Android's does, the network,
 * and MainActivity launched the way Android starts it.
 */
package com.briralix.webview

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** AppConfig.load reads assets/config.json, then lays the test's settings over it. */
@Implements(className = "com.briralix.webview.AppConfig\$Companion")
class ShadowAppConfigLoader {
    @Implementation
    fun load(context: Context): AppConfig {
        val json = JSONObject(context.assets.open("config.json").bufferedReader().use { it.readText() })
        settings.forEach { (key, value) -> json.put(key, value) }
        return AppConfig(json)
    }

    companion object {
        val settings = mutableMapOf<String, Any>()
    }
}

/** Each page the WebView loads runs its client events (start, progress, commit, finish). */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    init { performSuccessfulPageLoadClientCallbacks() }
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun setOnline(online: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun launch(vararg settings: Pair<String, Any>, intent: Intent? = null, online: Boolean = true): MainActivity {
    ShadowAppConfigLoader.settings.clear()
    ShadowAppConfigLoader.settings.putAll(settings)
    setOnline(online)
    val start = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return Robolectric.buildActivity(MainActivity::class.java, start.setClass(app, MainActivity::class.java))
        .setup().get()
}

/** Runs the main thread's tasks due within the next ms milliseconds, moving the clock on. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A private field of the app's own classes, such as MainActivity's WebView. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

val MainActivity.webView: WebView get() = field("webView")
