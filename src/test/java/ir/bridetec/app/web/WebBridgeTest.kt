/*
 * Robolectric tests of the bridge between the site's pages and the app. Messages posted to the
 * WOMNativeBridge listener start and drive NativePlaybackService, whose media session and
 * notification controls call back into the page through evaluated JavaScript. Messages arrive
 * through postFromPage, and the service is run by hand with runStartedService, because Robolectric
 * only records start intents. Results are read from the WebView's last evaluated script, from the
 * session callback and metadata taken by reflection, from notification 1001 and from the latest
 * toast. The single service controller is destroyed after each test.
 */
package ir.bridetec.app.web

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.webkit.WebView
import ir.bridetec.app.BuildConfig
import ir.bridetec.app.LocalServer
import ir.bridetec.app.audio
import ir.bridetec.app.callback
import ir.bridetec.app.idleUntil
import ir.bridetec.app.launchMainActivity
import ir.bridetec.app.message
import ir.bridetec.app.metadata
import ir.bridetec.app.playback.NativePlaybackService
import ir.bridetec.app.postFromPage
import ir.bridetec.app.respond
import ir.bridetec.app.sessionOf
import ir.bridetec.app.webView
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * The only origins the bridge listener and the injected script may be registered for: the site
     * and its www host.
     */
    private val siteOrigins = setOf(BuildConfig.SITE_URL, "https://www.app-portal.example")
    private var service: ServiceController<NativePlaybackService>? = null

    /** Runs the service that the app last started, as Android runs it after startForegroundService. */
    private fun runStartedService(): NativePlaybackService {
        // nextStartedService removes the intent it returns, so each call consumes one recorded
        // start.
        val intent = shadowOf(application).nextStartedService
        assertNotNull(intent)
        // The service is created on first use only; later calls hand the new intent to the
        // existing instance, as repeated starts do on Android.
        val controller = service ?: Robolectric.buildService(NativePlaybackService::class.java, intent).create()
        service = controller.withIntent(intent).startCommand(0, 1)
        return controller.get()
    }

    private val notification: Notification
        get() = shadowOf(application.getSystemService(NotificationManager::class.java)).getNotification(1001)

    private lateinit var webView: WebView
    /**
     * Only the latest script is kept, so each assertion must follow directly after the step that
     * evaluates it.
     */
    private val lastScript get() = shadowOf(webView).lastEvaluatedJavascript

    @After
    fun stopService() {
        service?.destroy()
    }

    @Test
    fun theBridgeIsRegisteredForTheSiteOriginsAndSetsTheAppEnvironment() {
        // The listener and the document-start script are both registered for exactly the site
        // origins, and the script defines the page's audio hook.
        webView = launchMainActivity(online = true).get().webView
        assertEquals(siteOrigins, SupportLibReflectionUtil.LISTENERS[webView]!!["WOMNativeBridge"]!!.origins())
        val script = SupportLibReflectionUtil.SCRIPTS[webView]!!.entries.single()
        assertTrue("window.__songsaraNativeAudio = function" in script.key)
        assertEquals(siteOrigins, script.value)

        // An unrelated script is evaluated first, so the assertion shows that onPageFinished
        // evaluates its own script afterward, one that sets the data-app-type attribute.
        webView.evaluateJavascript("other()", null)
        shadowOf(webView).webViewClient.onPageFinished(webView, BuildConfig.SITE_URL)
        ShadowLooper.idleMainLooper()
        assertTrue("setAttribute('data-app-type', value)" in lastScript)
    }

    @Test
    fun messagesOutsideTheContractAreDropped() {
        webView = launchMainActivity(online = true).get().webView
        val play = message("player.play")
        // Each entry breaks one rule: blank data, an oversized title, a contract version other
        // than 1 or none at all, a request id that is empty or over 80 characters, an unknown
        // type, or unparsable JSON.
        val dropped = listOf(
            "",
            "   ",
            message("player.play", JSONObject().put("title", "x".repeat(16384))),
            JSONObject(play).put("contract_version", 2).toString(),
            JSONObject(play).apply { remove("contract_version") }.toString(),
            message("player.play", requestId = ""),
            message("player.play", requestId = "1".repeat(81)),
            message("player.shuffle"),
            "{not json",
        )
        for (data in dropped) {
            postFromPage(webView, data)
            // The failure message shows the first 60 characters of the data that got through.
            assertNull(data.take(60), shadowOf(application).nextStartedService)
        }
        // A valid message is still dropped from another origin or from a subframe. A request id of
        // exactly 80 characters passes, so the limit includes 80.
        postFromPage(webView, play, origin = "https://other.example")
        postFromPage(webView, play, mainFrame = false)
        assertNull(shadowOf(application).nextStartedService)
        postFromPage(webView, message("player.play", requestId = "1".repeat(80)))
        assertNotNull(shadowOf(application).nextStartedService)
    }

    @Test
    fun playerMessagesDriveTheNativePlayer() {
        webView = launchMainActivity(online = true).get().webView
        // A progress message alone starts the service and fills the session's position, duration,
        // title and artist.
        val progress = JSONObject().put("position_ms", 1000).put("duration_ms", 200000).put("title", "Song").put("artist", "Singer")
        postFromPage(webView, message("player.progress", progress))
        val session = sessionOf(runStartedService())
        fun state() = session.controller.playbackState
        assertEquals(1000, state().position)
        assertEquals(200000, session.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertEquals("Song", session.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Singer", session.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))

        // A blank title is replaced by a default in the notification. Playing puts the service in
        // the foreground with id 1001 and the Previous, Pause and Next actions.
        postFromPage(webView, message("player.play", JSONObject().put("title", " ").put("artist", "Singer")))
        val running = runStartedService()
        assertEquals(1001, shadowOf(running).lastForegroundNotificationId)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().state)
        assertEquals("World of Music", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title.toString() })

        postFromPage(webView, message("player.pause"))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().state)
        postFromPage(webView, message("player.resume"))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().state)
        // Seek both sends the seek command to the page audio and moves the session position; stop
        // leaves the session paused at position 0.
        postFromPage(webView, message("player.seek", JSONObject().put("position_ms", 65000)))
        assertEquals(audio("seek", 65000), lastScript)
        assertEquals(65000, state().position)
        postFromPage(webView, message("player.stop"))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().state)
        assertEquals(0, state().position)
    }

    @Test
    fun sessionAndNotificationControlsReachThePageAudio() {
        val activity = launchMainActivity(online = true)
        webView = activity.get().webView
        postFromPage(webView, message("player.play"))
        val running = runStartedService()
        val callback = sessionOf(running).callback
        // Each session callback must forward one command to the page hook; a negative seek
        // position is clamped to 0.
        val controls = listOf<Pair<() -> Unit, String>>(
            { callback.onPlay() } to audio("play"),
            { callback.onPause() } to audio("pause"),
            { callback.onStop() } to audio("stop"),
            { callback.onSeekTo(-5) } to audio("seek", 0),
            { callback.onSkipToNext() } to audio("next"),
            { callback.onSkipToPrevious() } to audio("previous"),
        )
        for ((control, script) in controls) {
            control()
            ShadowLooper.idleMainLooper()
            assertEquals(script, lastScript)
        }

        // Actions are found by title, and their saved service intent is delivered straight to
        // onStartCommand, as the system would deliver it when the button is pressed.
        fun press(button: String) {
            val action = notification.actions.single { it.title == button }
            running.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
            ShadowLooper.idleMainLooper()
        }
        press("Next")
        assertEquals(audio("next"), lastScript)
        press("Previous")
        assertEquals(audio("previous"), lastScript)
        // Play and Pause are checked through the session state rather than through the script.
        press("Play")
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionOf(running).controller.playbackState.state)
        press("Pause")
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionOf(running).controller.playbackState.state)

        // Removing the task stops the page audio, and the service stops itself and leaves the
        // foreground.
        running.onTaskRemoved(Intent())
        ShadowLooper.idleMainLooper()
        assertEquals(audio("stop"), lastScript)
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertTrue(shadowOf(running).isForegroundStopped)

        // Finishing and destroying the activity stops the playback service.
        activity.get().finish()
        activity.destroy()
        assertEquals(NativePlaybackService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun artworkIsDownloadedOnceClearedWhenADownloadFailsAndNotOverwrittenByAnOlderDownload() {
        // Encodes a blank bitmap of the given size as PNG, so the width alone tells which image
        // the session holds; native graphics mode is needed for real bitmaps.
        fun png(width: Int, height: Int) =
            ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        LocalServer { if (it.requestURI.path == "/cover.png") it.respond(200, body = png(4, 3)) else it.respond(404) }.use { server ->
            webView = launchMainActivity(online = true).get().webView
            postFromPage(webView, message("player.play", JSONObject().put("artwork", server.url("/cover.png"))))
            val session = sessionOf(runStartedService())
            fun artwork() = session.metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
            // Artwork is fetched off the main thread, so the test polls until it lands in the
            // metadata.
            idleUntil { artwork() != null }
            assertEquals(4, artwork()!!.width)

            // Naming the same URL again does not fetch it a second time, so the server sees one
            // cover request in total. A URL answered with 404 clears the bitmap but still records
            // the URL.
            postFromPage(webView, message("player.progress", JSONObject().put("artwork", server.url("/cover.png"))))
            postFromPage(webView, message("player.progress", JSONObject().put("artwork", server.url("/missing.png"))))
            idleUntil { artwork() == null }
            assertEquals(server.url("/missing.png"), session.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
            assertEquals(1, server.requests.count { it.requestURI.path == "/cover.png" })

            // The slow server blocks its handler on this latch, so the older download is still
            // pending when the newer cover arrives. After the latch is released, the 2×2 image
            // must never replace the 4×4 one during about a second of polling.
            val release = CountDownLatch(1)
            LocalServer { release.await(); it.respond(200, body = png(2, 2)) }.use { slow ->
                postFromPage(webView, message("player.progress", JSONObject().put("artwork", slow.url("/older.png"))))
                postFromPage(webView, message("player.progress", JSONObject().put("artwork", server.url("/cover.png"))))
                idleUntil { artwork() != null }
                release.countDown()
                repeat(50) { Thread.sleep(20); ShadowLooper.idleMainLooper(); assertEquals(4, artwork()!!.width) }
            }
        }
    }

    @Test
    fun purchasesAnswerThatTheyBelongToTheBazaarBuild() {
        val activity = launchMainActivity(online = true).get()
        webView = activity.webView
        // In this build, purchase and restore requests only show a toast, each with its own text.
        postFromPage(webView, message("bazaar.purchase", JSONObject().put("product_id", "wom30")))
        assertEquals("این خرید فقط برای نسخه بازار فعال است", ShadowToast.getTextOfLatestToast())
        postFromPage(webView, message("bazaar.restore"))
        assertEquals("این قابلیت فقط برای نسخه بازار فعال است", ShadowToast.getTextOfLatestToast())

        // The result script assigns the data to a const as a JSON string literal, then calls
        // window.postMessage. The literal is cut out, read back as a String by JSONTokener, then
        // parsed again as the object.
        fun postedToPage(): JSONObject {
            ShadowLooper.idleMainLooper()
            val literal = lastScript.substringAfter("const data = ").substringBefore("; window.postMessage")
            return JSONObject(JSONTokener(literal).nextValue() as String)
        }
        // The arguments map to request_id, success, product_id, purchase_token and state in the
        // posted object.
        activity.notifyWebPurchaseResult("7", true, "wom30", "token-1", "purchased")
        val purchase = postedToPage()
        assertEquals("bazaar.purchase_result", purchase.getString("type"))
        assertEquals(listOf("7", "wom30", "token-1", "purchased"), listOf("request_id", "product_id", "purchase_token", "state").map(purchase::getString))
        assertTrue(purchase.getBoolean("success"))

        // Restore results carry the purchases as an array of objects, one per map passed in.
        activity.notifyWebRestoreResult(true, listOf(mapOf("product_id" to "wom30")))
        val restore = postedToPage()
        assertEquals("bazaar.restore_result", restore.getString("type"))
        assertEquals("wom30", restore.getJSONArray("purchases").getJSONObject(0).getString("product_id"))
    }
}
