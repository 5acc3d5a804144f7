/* Stand-in for the Google Mobile Ads SDK's app-open ad; see ../MobileAds.kt. */
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.log
import com.google.android.gms.ads.onMain

class AppOpenAd private constructor(unit: String) : FullScreenAd("app-open", unit) {
    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(e: LoadAdError) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, unit: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            log("load app-open $unit")
            // Always loads here, ignoring the request; the SDK fetches an ad and can call
            // onAdFailedToLoad.
            onMain { callback.onAdLoaded(AppOpenAd(unit)) }
        }
    }
}
