/*
 * Robolectric tests that drive MainActivity through its WebView listeners, network callbacks and
 * back handling. They check what reaches the shadow DownloadManager, the popup window and the
 * offline screen. Each test launches the activity with launchMainActivity, then calls the
 * WebView's download listener, WebViewClient or WebChromeClient directly through shadows. Work the
 * activity hands to other threads, such as the HTTP probe of a download, is awaited with
 * idleUntil, and timed UI steps are run with idleFor. Downloads are served by a LocalServer on
 * loopback, so their request headers can be inspected.
 */
package ir.bridetec.app

import android.net.ConnectivityManager
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class MainActivityTest {
    /**
     * Read anew on each access, so it returns the most recently shown popup window of the
     * application, not one captured when the test class was built.
     */
    private val latestPopup get() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /**
     * Assumes the popup content is a LinearLayout whose first child is the TextView holding the
     * message; any other layout makes these casts throw ClassCastException.
     */
    private fun popupText() = ((latestPopup.contentView as LinearLayout).getChildAt(0) as TextView).text.toString()

    @Test
    fun downloadsProbeTheFileNameAndAreQueuedIntoDownloads() {
        // Binds an ephemeral loopback port and closes it at once, leaving a port number with
        // nothing listening on it, so a later load to it fails to connect.
        val closedPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // "/get" names the file in Content-Disposition, "/go" redirects to a path ending in
        // track.mp3, and every other path gets a bare 200, so each case exercises a different name
        // source.
        LocalServer {
            when (it.requestURI.path) {
                "/get" -> it.respond(200, "Content-Disposition" to "attachment; filename=\"song.mp3\"")
                "/go" -> it.respond(302, "Location" to "/files/track.mp3")
                else -> it.respond(200)
            }
        }.use { server ->
            val webView = launchMainActivity(online = true).get().webView
            // Set before the download starts, so the cookie can be copied into both the probe and
            // the queued DownloadManager request.
            CookieManager.getInstance().setCookie(server.url("/get"), "sid=42")
            shadowOf(webView).downloadListener.onDownloadStart(server.url("/get"), "agent", "", "audio/mpeg", 1)
            idleUntil { downloads.requestCount == 1 }
            // The first exchange the server saw is the probe; its one-byte Range shows that only
            // headers are fetched, and that Referer and the cookie travel with it.
            val probe = server.requests.first().requestHeaders
            assertEquals(listOf("bytes=0-0", BuildConfig.SITE_URL, "sid=42"), listOf("Range", "Referer", "Cookie").map(probe::getFirst))
            val song = shadowOf(downloads.getRequest(0))
            assertEquals(server.url("/get"), song.uri.toString())
            // The expected title comes from the Content-Disposition filename, not from the path
            // "/get".
            assertEquals("_s_o_n_g_._m_p_3_", song.title)
            assertEquals("World of Music", song.description)
            assertTrue(song.destination.path!!.endsWith("/Download/_s_o_n_g_._m_p_3_"))
            assertTrue(android.util.Pair("Cookie", "sid=42") in song.requestHeaders)
            assertTrue(android.util.Pair("Referer", BuildConfig.SITE_URL) in song.requestHeaders)
            assertTrue(latestPopup.isShowing)
            assertEquals("در حال دانلود فایل", popupText())

            // The blob URL is passed to the listener first, yet the second queued request must be
            // the redirected track, so the blob URL queues nothing before it.
            shadowOf(webView).downloadListener.onDownloadStart("blob:${BuildConfig.SITE_URL}/7", "agent", "", "audio/mpeg", 1)
            // True means the client takes the link instead of loading it, because of the "file"
            // query key; the name comes from the redirect target, since "/go" sends no
            // Content-Disposition.
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, server.url("/go?file=7")))
            idleUntil { downloads.requestCount == 2 }
            assertEquals("_t_r_a_c_k_._m_p_3_", shadowOf(downloads.getRequest(1)).title)

            // The probe of this URL cannot connect, yet a request is still queued, named from the
            // URL's last path segment.
            webView.loadUrl("http://127.0.0.1:$closedPort/music/lost.mp3")
            // A new-window request after the WebView loaded a download URL is taken (true), and
            // that URL ends up queued as the third download.
            assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, Message()))
            idleUntil { downloads.requestCount == 3 }
            assertEquals("_l_o_s_t_._m_p_3_", shadowOf(downloads.getRequest(2)).title)
        }
    }

    @Test
    fun retryWaitsThenLoadsThePageOrRestoresTheButton() {
        val activity = launchMainActivity(online = false).get()
        val retry = activity.findViewById<Button>(R.id.retry_button)
        val progress = activity.findViewById<View>(R.id.retry_progress)

        // While the retry is pending, the button is disabled, its text is blanked and the progress
        // view shows in its place.
        retry.performClick()
        assertFalse(retry.isEnabled)
        assertEquals("", retry.text.toString())
        assertEquals(View.VISIBLE, progress.visibility)
        // After 500 ms the network is still not validated, so the button comes back as before and
        // nothing is loaded.
        idleFor(500)
        assertTrue(retry.isEnabled)
        assertEquals("تلاش دوباره", retry.text.toString())
        assertEquals(View.GONE, progress.visibility)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        // With a validated network, the same 500 ms wait ends with the site root loaded and the
        // offline screen hidden.
        setValidatedNetwork(true)
        retry.performClick()
        idleFor(500)
        assertEquals(BuildConfig.SITE_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offline_screen).visibility)
    }

    @Test
    fun theNetworkWatcherShowsThePopupOrTheOfflineScreenAndLoadsThePageOnReturn() {
        val controller = launchMainActivity(online = false)
        val activity = controller.get()
        val webView = activity.webView
        val offlineScreen = activity.findViewById<View>(R.id.offline_screen)
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Exactly one network callback is registered while the activity runs; the stop at the end
        // must remove it.
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        // Sets the shadow capabilities first, so any validation check made inside the callback
        // sees the new state. It then fires onAvailable or onLost on every callback and waits 700
        // ms for delayed handling.
        fun networkChanges(online: Boolean) {
            setValidatedNetwork(online)
            shadowOf(connectivity).networkCallbacks.forEach {
                if (online) it.onAvailable(connectivity.activeNetwork!!) else it.onLost(connectivity.activeNetwork!!)
            }
            idleFor(700)
        }

        // Before any page has finished, regaining the network loads the site and losing it shows
        // the offline screen.
        networkChanges(online = true)
        assertEquals(BuildConfig.SITE_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, offlineScreen.visibility)
        networkChanges(online = false)
        assertEquals(View.VISIBLE, offlineScreen.visibility)

        // Once onPageFinished has reported a page, a later loss keeps that page, hides nothing and
        // shows a popup instead; the popup is dismissed when the network returns.
        networkChanges(online = true)
        shadowOf(webView).webViewClient.onPageFinished(webView, BuildConfig.SITE_URL)
        networkChanges(online = false)
        assertEquals(View.GONE, offlineScreen.visibility)
        // Held in a local so the same popup can be checked after the network comes back.
        val lost = latestPopup
        assertTrue(lost.isShowing)
        assertEquals("اتصال اینترنت قطع شد", popupText())
        networkChanges(online = true)
        assertFalse(lost.isShowing)

        // Main-frame request for the site root, passed with a host-lookup error to
        // onReceivedError.
        val mainFrame = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(BuildConfig.SITE_URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        // While the network is validated, the error only shows a popup. Once validation is
        // removed, the same error brings up the offline screen, and a later onPageFinished does
        // not hide it.
        shadowOf(webView).webViewClient.onReceivedError(webView, mainFrame, error)
        assertTrue(latestPopup.isShowing)
        setValidatedNetwork(false)
        shadowOf(webView).webViewClient.onReceivedError(webView, mainFrame, error)
        assertEquals(View.VISIBLE, offlineScreen.visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, BuildConfig.SITE_URL)
        assertEquals(View.VISIBLE, offlineScreen.visibility)

        controller.stop()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun backGoesBackInTheWebViewOrMovesTheTaskToTheBack() {
        // With WebView history, back calls goBack; without it, goBack is not called again and the
        // task is moved to the back instead.
        val activity = launchMainActivity(online = true).get()
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    /**
     * Downloads are recognised by extension in any letter case, by the getlink2, dl and Download
     * path prefixes, or by a "file" query key. Every one is queued even though the server answers
     * 404.
     */
    @Test
    fun downloadLinksAreKnownByExtensionPathAndQueryMarkers() = LocalServer { it.respond(404) }.use { server ->
        val webView = launchMainActivity(online = true).get().webView
        val client = shadowOf(webView).webViewClient
        val downloadLinks = listOf("/a/song.FLAC", "/a/b.zip", "/getlink2/9", "/dl/9", "/Download/9", "/page?file=9")
        for (path in downloadLinks) assertTrue(path, client.shouldOverrideUrlLoading(webView, server.url(path)))
        idleUntil { downloads.requestCount == downloadLinks.size }

        // These only resemble downloads: an extension in the middle of the path or in another
        // query key, or a prefix that merely starts with "dl"; all stay in the WebView.
        for (path in listOf("/album/9", "/x.mp3/page", "/page?cover=x.mp3", "/dlx/9")) {
            assertFalse(path, client.shouldOverrideUrlLoading(webView, BuildConfig.SITE_URL + path))
        }
    }
}
