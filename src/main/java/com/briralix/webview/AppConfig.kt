/*
 * Loads config.json from the app's assets into a JSONObject and offers typed lookups that fall
 * back to a default when a key is absent; callers build it once through load and then read
 * settings with str, bool, int and domains.
 */
package com.briralix.webview

import android.content.Context
import org.json.JSONObject

/**
 * assets/config.json dosyasını okur. Tüm uygulama davranışı buradan gelir —
 * kodu değiştirmek gerekmez.
 */
class AppConfig(private val json: JSONObject) {

    companion object {
        fun load(context: Context): AppConfig {
            val text = context.assets.open("config.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            return AppConfig(JSONObject(text))
        }
    }

    /**
     * Returns def both when the key is missing and when its value is JSON null.
     */
    fun str(key: String, def: String = ""): String =
        if (json.has(key) && !json.isNull(key)) json.optString(key, def) else def

    fun bool(key: String, def: Boolean = false): Boolean = json.optBoolean(key, def)

    fun int(key: String, def: Int): Int = json.optInt(key, def)

    /** Virgülle ayrılmış host listesini temiz bir listeye çevirir. */
    fun domains(key: String): List<String> =
        str(key).split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    val websiteUrl: String get() = str("website_url")

    val startUrl: String get() {
        val s = str("start_url")
        return s.ifEmpty { websiteUrl }
    }
}
