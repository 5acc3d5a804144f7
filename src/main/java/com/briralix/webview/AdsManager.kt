package com.briralix.webview

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Tek noktadan AdMob. Reklam id'leri config.json'dan gelir.
 */
class AdsManager(private val activity: Activity, cfg: AppConfig) {

    private val enabled = cfg.bool("admob_enabled", false)
    private val testMode = cfg.bool("admob_test_mode", true)
    // Test modunda dolu id'lerin yerine Google'ın resmi TEST id'leri kullanılır;
    // hiçbir id girilmemişse hepsi test id'si olur → canlı reklam çıkmaz.
    private val bannerUnit: String
    private val interstitialUnit: String
    private val videoUnit: String
    private val appOpenUnit: String

    init {
        val bannerId = cfg.str("admob_banner_id").trim()
        val interstitialId = cfg.str("admob_interstitial_id").trim()
        val videoId = cfg.str("admob_video_id").trim()
        val appOpenId = cfg.str("admob_app_open_id").trim()
        if (testMode) {
            val allEmpty = bannerId.isEmpty() && interstitialId.isEmpty() &&
                videoId.isEmpty() && appOpenId.isEmpty()
            // In test mode a real id only marks its slot as wanted and is swapped for a test id.
            // An empty slot stays empty, which switches that format off, unless every slot is
            // empty.
            bannerUnit = if (bannerId.isNotEmpty() || allEmpty) TEST_BANNER else ""
            interstitialUnit = if (interstitialId.isNotEmpty() || allEmpty) TEST_INTERSTITIAL else ""
            videoUnit = if (videoId.isNotEmpty() || allEmpty) TEST_VIDEO else ""
            appOpenUnit = if (appOpenId.isNotEmpty() || allEmpty) TEST_APP_OPEN else ""
        } else {
            bannerUnit = bannerId
            interstitialUnit = interstitialId
            videoUnit = videoId
            appOpenUnit = appOpenId
        }
    }

    /**
     * Clamped to 2..20, so a configured 1 becomes 2. With 4, interstitials can fall on counted
     * pages 4, 8, 12 and so on.
     */
    private val every = cfg.int("admob_interstitial_every", 4).coerceIn(2, 20)
    /**
     * Seconds clamped to 30..600, then converted to ms. For example, 60 gives 60_000 ms and a
     * configured 10 becomes 30_000 ms.
     */
    private val gapMs = cfg.int("admob_interstitial_gap_sec", 60).coerceIn(30, 600) * 1000L
    // Reklamlar uygulama açıldıktan bu kadar süre sonra başlar; sıklık config'ten gelir.
    private val videoFirstMs = cfg.int("admob_video_first_min", 3).coerceIn(1, 60) * 60_000L
    /**
     * Minutes clamped to 2..120. For example, 5 gives 300_000 ms between videos.
     */
    private val videoEveryMs = cfg.int("admob_video_every_min", 5).coerceIn(2, 120) * 60_000L

    // Uygulamanın açılışı (süre saymak için). elapsedRealtime kullanıyoruz —
    // sistem saati değişse de güvenilir.
    private val startedAt = SystemClock.elapsedRealtime()
    // App Open "uygulama dönünce" açılsın mı.
    private val appOpenOnResume = cfg.bool("admob_app_open_resume", true)

    private var banner: AdView? = null
    private var interstitial: InterstitialAd? = null
    private var video: InterstitialAd? = null
    private var appOpen: AppOpenAd? = null
    // "Başka sayfa" sayacı — anasayfanın kendisi değil, gezilen farklı sayfalar.
    private var pages = 0
    private var lastUrl: String? = null
    private var lastShownAt = 0L
    private var loadingInterstitial = false
    private var loadingVideo = false
    private var lastVideoAt = 0L
    private var loadingAppOpen = false
    private var appOpenLoadedAt = 0L
    // Şu an ekranda bir reklam gösteriliyor mu? (üst üste binmeyi önler)
    private var showingFullScreen = false
    // Tam ekran reklamın bittiği an ("X" basılınca yeni reklam gelmesin diye)
    private var lastFullScreenEndAt = 0L
    // Bir sonraki öne-geçişte reklam gösterme.
    private var skipNextForeground = false
    // İlk açılış reklamı: yüklendi ama henüz gösterilmedi mi?
    private var wantLaunchAd = false
    /**
     * Set by onAppLaunch; the launch ad is only shown within LAUNCH_WINDOW_MS of this moment.
     */
    private var launchAt = 0L
    /**
     * Tracks pause()/resume(); the launch ad is shown only while the activity is resumed.
     */
    private var activityResumed = false

    private companion object {
        const val TAG = "AppAds"
        // Uygulama bu kadar uzaklaşıp dönünce App Open reklamı açılır.
        const val RESUME_AWAY_MS = 30_000L
        // Açılış reklamı yalnızca açılıştan sonraki bu süre içinde gösterilir.
        const val LAUNCH_WINDOW_MS = 6_000L
        // Yüklenmiş App Open reklamının geçerlilik süresi.
        const val APP_OPEN_MAX_AGE_MS = 4 * 60 * 60 * 1000L
        const val TEST_BANNER = "ca-app-pub-3940256099942544/9214589741"
        const val TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"
        const val TEST_VIDEO = "ca-app-pub-3940256099942544/8691691433"
        const val TEST_APP_OPEN = "ca-app-pub-3940256099942544/9257395921"
    }

    /**
     * This block sits after every property because Kotlin runs initializers in source order. The
     * preload calls therefore see initialized fields.
     */
    init {
        if (enabled) {
            // Preloading starts only once SDK initialization reports back.
            MobileAds.initialize(activity) {
                // Reklamları önceden yükle.
                loadAppOpen()
                loadInterstitial()
                loadVideo()
            }
        }
    }

    /** Uyarlanabilir (adaptive) banner — genişliği ekrana göre seçilir. */
    fun createBanner(): View? {
        if (!enabled) return null
        if (bannerUnit.isEmpty()) return null

        val dm = activity.resources.displayMetrics
        // Pixels to dp. For example, 1080 px at density 2.625 gives 411 dp.
        val widthDp = (dm.widthPixels / dm.density).toInt()

        return AdView(activity).apply {
            adUnitId = bannerUnit
            val size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
            setAdSize(size)
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(e: LoadAdError) {
                    Log.w(TAG, "Banner failed: ${e.code} ${e.message}")
                }
            }
            loadAd(AdRequest.Builder().build())
            // Only the latest banner is kept for pause/resume/destroy.
            banner = this
        }
    }

    private fun loadInterstitial() {
        if (!enabled) return
        if (interstitialUnit.isEmpty()) return
        // One ad held or one load in flight per format; both load callbacks clear the flag.
        if (interstitial != null || loadingInterstitial) return
        loadingInterstitial = true

        InterstitialAd.load(
            activity, interstitialUnit, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    loadingInterstitial = false
                    interstitial = ad
                }
                override fun onAdFailedToLoad(e: LoadAdError) {
                    loadingInterstitial = false
                    interstitial = null
                    Log.w(TAG, "Interstitial failed: ${e.code} ${e.message}")
                }
            }
        )
    }

    // ── Video reklamı (tam ekran video = interstitial video) ──

    private fun loadVideo() {
        if (!enabled) return
        if (videoUnit.isEmpty()) return
        if (video != null || loadingVideo) return
        loadingVideo = true

        InterstitialAd.load(
            activity, videoUnit, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    loadingVideo = false
                    video = ad
                }
                override fun onAdFailedToLoad(e: LoadAdError) {
                    loadingVideo = false
                    video = null
                    Log.w(TAG, "Video ad failed: ${e.code} ${e.message}")
                }
            }
        )
    }

    /** Açılıştan bu yana ayarlanan süre geçti mi? (Hemen bombardıman olmasın.) */
    private fun videoDue(now: Long): Boolean {
        if (videoUnit.isEmpty()) return false
        // lastVideoAt stays 0 until the first video is shown, so the first one is timed from
        // startedAt.
        return if (lastVideoAt == 0L) {
            now - startedAt >= videoFirstMs          // açılıştan X dk geçti
        } else {
            now - lastVideoAt >= videoEveryMs        // son reklamdan X dk geçti
        }
    }

    private fun showVideo(ad: InterstitialAd, now: Long) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { fullScreenEnded(); video = null; loadVideo() }
            override fun onAdFailedToShowFullScreenContent(err: AdError) {
                fullScreenEnded(); video = null; loadVideo()
            }
        }
        // Set before show so page changes during the ad are ignored. Only fullScreenEnded clears
        // it.
        showingFullScreen = true
        lastVideoAt = now
        lastShownAt = now   // reklam arası bekleme süresi buradan da sayılsın
        ad.show(activity)
    }

    /** WebView bir sayfayı gösterince çağrılır. Önce video, olmadı/sıra değilse interstitial. */
    fun onPageShown(url: String?) {
        if (!enabled || (interstitialUnit.isEmpty() && videoUnit.isEmpty())) return
        // Repeated callbacks for the same URL neither count as a page nor trigger ads.
        if (url == null || url == lastUrl) return   // url yok veya aynı sayfa
        lastUrl = url
        pages += 1
        // The first distinct URL is treated as the home page and never gets an ad.
        if (pages <= 1) return                      // anasayfa: reklamsız
        if (showingFullScreen) return               // zaten bir reklam var

        // While lastShownAt is 0 no gap applies. After an ad, nothing shows until gapMs has passed
        // since it started.
        val now = SystemClock.elapsedRealtime()
        // Son tam ekran reklamdan bu yana yeterli süre geçmediyse hiçbir reklam yok.
        if (lastShownAt > 0 && now - lastShownAt < gapMs) return

        // 1) Video — zamanı geldiyse.
        if (videoDue(now)) {
            val v = video
            if (v != null) { showVideo(v, now); return }
            // A due but unloaded video does not block this page; it falls through to the
            // interstitial check.
            loadVideo() // hazır değil; sonrakine yüklenir
        }

        // 2) Interstitial — sayfa SAYISI koşulu burada.
        if (interstitialUnit.isEmpty()) return
        if (pages % every != 0) return

        val ad = interstitial
        // No ad ready: this page is skipped and the next multiple of every gets the chance.
        if (ad == null) { loadInterstitial(); return }

        // The callback is set before show so dismissal always clears the slot and starts the next
        // load.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                fullScreenEnded()
                interstitial = null
                loadInterstitial()
            }
            override fun onAdFailedToShowFullScreenContent(err: AdError) {
                fullScreenEnded()
                interstitial = null
                loadInterstitial()
            }
        }
        showingFullScreen = true
        // The gap is measured from show start, not from dismissal.
        lastShownAt = now
        ad.show(activity)
    }

    // ── App Open — kullanıcı uygulamaya döndüğünde bir kez ────────────────

    private fun appOpenFresh(): Boolean =
        appOpen != null &&
            SystemClock.elapsedRealtime() - appOpenLoadedAt < APP_OPEN_MAX_AGE_MS

    private fun loadAppOpen() {
        if (!enabled || appOpenUnit.isEmpty()) return
        // A loaded ad older than 4 hours (14_400_000 ms) counts as stale and gets replaced.
        if (loadingAppOpen || appOpenFresh()) return
        loadingAppOpen = true

        AppOpenAd.load(
            activity, appOpenUnit, AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    loadingAppOpen = false
                    appOpen = ad
                    appOpenLoadedAt = SystemClock.elapsedRealtime()
                    // İlk açılış reklamı bekliyorsa ve henüz çok geç kalmadıysak hemen göster.
                    if (wantLaunchAd && activityResumed &&
                        SystemClock.elapsedRealtime() - launchAt <= LAUNCH_WINDOW_MS
                    ) {
                        // Cleared before showing so resume() cannot show the launch ad a second
                        // time.
                        wantLaunchAd = false
                        showAppOpen()
                    }
                }
                override fun onAdFailedToLoad(e: LoadAdError) {
                    loadingAppOpen = false
                    appOpen = null
                    Log.w(TAG, "App open failed: ${e.code} ${e.message}")
                }
            }
        )
    }

    private fun showAppOpen(): Boolean {
        // Busy or stale: nothing is shown and a load is started, so a later call may succeed.
        if (showingFullScreen || !appOpenFresh()) { loadAppOpen(); return false }
        val ad = appOpen ?: return false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { showingFullScreen = true }
            override fun onAdDismissedFullScreenContent() {
                fullScreenEnded()
                appOpen = null
                loadAppOpen()
            }
            override fun onAdFailedToShowFullScreenContent(err: AdError) {
                fullScreenEnded()
                appOpen = null
                loadAppOpen()
            }
        }
        // Set immediately rather than waiting for onAdShowedFullScreenContent, so overlapping
        // calls are blocked in between.
        showingFullScreen = true
        ad.show(activity)
        return true
    }

    private fun fullScreenEnded() {
        showingFullScreen = false
        // onAppForeground uses this time for its 5 s guard.
        lastFullScreenEndAt = SystemClock.elapsedRealtime()
    }

    /** Uygulamanın ilk açılışı: reklam yükle; öne gelince tek seferlik göster. */
    fun onAppLaunch() {
        if (!enabled || appOpenUnit.isEmpty()) return
        launchAt = SystemClock.elapsedRealtime()
        wantLaunchAd = true
        // Belki zaten önbellekte var — öne geldiği an onResume gösterecek.
        if (appOpenFresh() && activityResumed) {
            wantLaunchAd = false
            showAppOpen()
        }
    }

    /** Uygulama öne döndü; uzaklaşma süresi yeterliyse reklam göster. */
    fun onAppForeground(awayMs: Long) {
        // Checked first, so the skip is used up on the very next foreground call even if no ad
        // would have shown.
        if (skipNextForeground) { skipNextForeground = false; return }
        if (!enabled || appOpenUnit.isEmpty() || !appOpenOnResume || showingFullScreen) return
        // awayMs comes from the caller. Under 30 s away, no ad is shown.
        if (awayMs < RESUME_AWAY_MS) return
        // Kapanış "X" sonrası geri tıklama vb. hemen yeni reklam getirmesin.
        val sinceAd = SystemClock.elapsedRealtime() - lastFullScreenEndAt
        // Returning within 5_000 ms of a full-screen ad closing shows nothing.
        if (sinceAd < 5_000) return
        showAppOpen()
    }

    /** Bir sonraki öne-geçişte reklamı atla. */
    fun skipNextForegroundAd() { skipNextForeground = true }

    fun pause() { activityResumed = false; banner?.pause() }
    fun resume() {
        activityResumed = true
        banner?.resume()
        // Açılış reklamı bekliyorsa ve süre dolmadıysa şimdi göster.
        if (wantLaunchAd && appOpenFresh() &&
            SystemClock.elapsedRealtime() - launchAt <= LAUNCH_WINDOW_MS
        ) {
            wantLaunchAd = false
            showAppOpen()
        }
    }
    fun destroy() {
        banner?.destroy(); banner = null
        // Only references are dropped; held ads are discarded without being shown.
        interstitial = null; video = null; appOpen = null
    }
}
