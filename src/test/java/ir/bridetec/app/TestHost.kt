/*
 * Shared helpers for the Robolectric tests: accessors for the activity's WebView and the shadow
 * DownloadManager, looper drivers, builders for bridge messages and page-audio scripts, reflection
 * into the playback service's media session, and a loopback HTTP server. Robolectric runs the main
 * looper only when told to, so helpers that hand work to the app idle it afterward. idleUntil
 * polls because results from background threads can land later.
 */
package ir.bridetec.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.webkit.WebView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ir.bridetec.app.playback.NativePlaybackService
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val MainActivity.webView: WebView get() = findViewById(R.id.web_view)

/**
 * Looked up on every read, so it reflects requests queued since the last one.
 */
val downloads get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

/**
 * Advances the paused looper's clock by the given time, running delayed messages that fall due
 * within it.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until work handed to it from other threads makes [done] true, for 10 s at most. */
fun idleUntil(done: () -> Boolean) {
    // Polls every 10 ms and idles the looper each round, so results posted back from background
    // threads get to run; after 10 s check throws IllegalStateException with "timed out".
    val deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos()
    while (!done()) {
        check(System.nanoTime() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Envelope with contract version 1, the type, a request id and the payload object; tests alter
 * these fields to hit each of the bridge's checks.
 */
fun message(type: String, payload: JSONObject = JSONObject(), requestId: String = "1"): String =
    JSONObject().put("contract_version", 1).put("type", type).put("request_id", requestId).put("payload", payload).toString()

/** A page's postMessage to WOMNativeBridge, as the engine delivers it. */
fun postFromPage(webView: WebView, data: String, origin: String = BuildConfig.SITE_URL, mainFrame: Boolean = true) {
    // Goes through the support-library glue, so the listener registered for the bridge receives
    // the data with the given origin and frame flag.
    SupportLibReflectionUtil.postMessage(webView, data, Uri.parse(origin), mainFrame)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The script that WebBridge.controlWebAudio evaluates. */
fun audio(command: String, positionMs: Long = 0) =
    "window.__songsaraNativeAudio && window.__songsaraNativeAudio(\"$command\",$positionMs);"

/** The service's media session and what it holds but hands to no controller under Robolectric. */
fun sessionOf(service: NativePlaybackService): MediaSessionCompat =
    NativePlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service) as MediaSessionCompat

/**
 * Reads a private field of the session's implementation, walking up from its class to the first
 * one that declares a field of that name; firstNotNullOf throws NoSuchElementException if no class
 * does.
 */
private fun MediaSessionCompat.impl(field: String): Any? {
    val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(this)
    return generateSequence<Class<*>>(impl.javaClass) { it.superclass }
        .firstNotNullOf { type -> type.declaredFields.singleOrNull { it.name == field } }
        .apply { isAccessible = true }.get(impl)
}

val MediaSessionCompat.callback get() = impl("mCallback") as MediaSessionCompat.Callback
val MediaSessionCompat.metadata get() = impl("mMetadata") as MediaMetadataCompat

/** An HTTP server on 127.0.0.1 that answers with [handle] and keeps each request. */
class LocalServer(handle: (HttpExchange) -> Unit) : AutoCloseable {
    /**
     * A thread-safe list, because the server's handler threads add to it while the test thread
     * reads it.
     */
    val requests = CopyOnWriteArrayList<HttpExchange>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each exchange is recorded before handling and is closed by use afterward, even if handle
        // throws.
        createContext("/") { exchange -> requests.add(exchange); exchange.use(handle) }
        start()
    }

    /**
     * Port 0 above lets the system pick a free port; url builds addresses on the port it picked.
     */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Stops at once, with no grace period for exchanges still open.
     */
    override fun close() = server.stop(0)
}

fun HttpExchange.respond(status: Int, vararg headers: Pair<String, String>, body: ByteArray = ByteArray(0)) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    // A length of -1 tells HttpServer there is no body; otherwise the exact body size is announced
    // before the body is written.
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}
