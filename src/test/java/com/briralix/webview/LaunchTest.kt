package com.briralix.webview

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsTheSplashThenTheStartUrlOfConfigJson() {
        val activity = launch()
        assertEquals("https://example.com", shadowOf(activity.webView).lastLoadedUrl)
        val splash = activity.field<View>("splashView")
        assertEquals(View.VISIBLE, splash.visibility)
        idle(2000)
        assertEquals(View.GONE, splash.visibility)
    }
}
