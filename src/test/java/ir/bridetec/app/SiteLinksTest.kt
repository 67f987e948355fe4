/*
 * Robolectric tests of how MainActivity routes URLs, covering both links opened inside the WebView
 * and deep links delivered by intent. Links go through the WebViewClient's
 * shouldOverrideUrlLoading, where false keeps them in the WebView and true means the activity
 * handled them as a download or by starting a view activity; intents go through the controller's
 * newIntent.
 */
package ir.bridetec.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class SiteLinksTest {
    /**
     * Site pages stay in the WebView and start no activity. A download path on the loopback host
     * is queued, not opened externally. Any other host starts an ACTION_VIEW intent for the same
     * URL.
     */
    @Test
    fun siteLinksStayDownloadsAreTakenAndOtherSitesOpenInACustomTab() = LocalServer { it.respond(404) }.use { server ->
        val activity = launchMainActivity(online = true).get()
        val client = shadowOf(activity.webView).webViewClient

        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "${BuildConfig.SITE_URL}/page"))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, server.url("/music/song.mp3")))
        idleUntil { downloads.requestCount == 1 }
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/page"))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://other.example/page", tab.dataString)
    }

    @Test
    fun deepLinksToTheSiteAreLoadedAndOthersAreNot() {
        val controller = launchMainActivity(online = true)
        val webView = controller.get().webView

        // Only a deep link on the site is loaded; the foreign one leaves the last loaded URL
        // unchanged.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${BuildConfig.SITE_URL}/album/7")))
        assertEquals("${BuildConfig.SITE_URL}/album/7", shadowOf(webView).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/album/8")))
        assertEquals("${BuildConfig.SITE_URL}/album/7", shadowOf(webView).lastLoadedUrl)
    }
}
