/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * AdsManager calls, and no real ads. Initialization reports back, a load on a unit id hands back
 * an ad, show plays the full-screen callbacks as a user who closes the ad would, and the banner
 * shows a plain placeholder. Each load and show is logged under the tag "MobileAds". Callbacks
 * arrive on the main thread, after the call that asked for them, as the SDK's do.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.TextView

internal fun log(message: String) { Log.i("MobileAds", message) }

internal fun onMain(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        log("initialize")
        onMain(listener)
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdFailedToLoad(e: LoadAdError) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** Width and height in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(err: AdError) {}
}

/** What InterstitialAd and AppOpenAd share here. */
abstract class FullScreenAd internal constructor(private val format: String, private val unit: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        log("show $format $unit")
        val callback = fullScreenContentCallback
        onMain {
            callback?.onAdShowedFullScreenContent()
            log("close $format $unit")
            callback?.onAdDismissedFullScreenContent()
        }
    }
}

/** The banner: a solid bar with the word "Ad" once it has loaded. */
class AdView(context: Context) : TextView(context) {
    var adUnitId = ""
    var adListener: AdListener? = null

    fun setAdSize(size: AdSize) {
        val density = resources.displayMetrics.density
        minWidth = (size.width * density).toInt()
        minHeight = (size.height * density).toInt()
    }

    fun loadAd(request: AdRequest) {
        log("load banner $adUnitId")
        onMain {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1E3A8A"))
        }
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {}
}
