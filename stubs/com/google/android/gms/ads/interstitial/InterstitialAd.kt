/* Stand-in for the Google Mobile Ads SDK's interstitial ad; see ../MobileAds.kt. */
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.log
import com.google.android.gms.ads.onMain

class InterstitialAd private constructor(unit: String) : FullScreenAd("interstitial", unit) {
    companion object {
        @JvmStatic
        fun load(context: Context, unit: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            log("load interstitial $unit")
            // Always loads here, ignoring the request; the SDK fetches an ad and can call
            // onAdFailedToLoad.
            onMain { callback.onAdLoaded(InterstitialAd(unit)) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(e: LoadAdError) {}
}
