/*
 * Connects a WebView showing the configured site to native purchase and playback code.
 * Construction registers a message listener named WOMNativeBridge for the site's origins, injects
 * a document-start script that marks the page as the app and forwards events from the page's audio
 * element, and stores the WebView in a shared weak reference. Messages from the page arrive as
 * JSON text, pass length, version and request id checks in handle, and are routed by type to the
 * hosting activity or to NativePlaybackService. The companion functions setAppEnvironment and
 * controlWebAudio reach the page only through that stored reference, so they do nothing until a
 * bridge has been constructed.
 */
package ir.bridetec.app.web

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import ir.bridetec.app.BuildConfig
import ir.bridetec.app.MainActivity
import ir.bridetec.app.playback.NativePlaybackService
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Construction throws IllegalStateException when the WebView lacks web message listener support.
 * The context both identifies the activity for purchase messages and is handed to
 * NativePlaybackService for player messages.
 */
class WebBridge(
    private val context: Context,
    private val webView: WebView
) {

    /**
     * State here is per process: the host and origin sets are computed once from BuildConfig, and
     * the view reference is shared by every bridge instance.
     */
    companion object {
        private const val TAG = "BrideTecBridge"
        /**
         * Sent by AUDIO_SCRIPT as contract_version.
         */
        private const val CONTRACT_VERSION = 1
        /**
         * handle drops anything longer before parsing, so 16 * 1024 = 16384 characters is the
         * largest message accepted.
         */
        private const val MAX_MESSAGE_LENGTH = 16 * 1024

        /**
         * The scheme and host of this parsed URI decide every origin the bridge accepts.
         */
        private val SITE_URI = Uri.parse(BuildConfig.SITE_URL)
        private val SITE_HOSTS = buildSet {
            SITE_URI.host?.takeIf { it.isNotBlank() }?.let { host ->
                add(host)
                if (!host.startsWith("www.")) add("www.$host")
            }
        }
        private val ALLOWED_ORIGINS = SITE_HOSTS.map { host -> "${SITE_URI.scheme}://$host" }.toSet()

        /**
         * Kept static so companion functions can reach the WebView without a bridge instance, and
         * weak so the WebView is not kept alive through it. It is null until the first bridge is
         * constructed, and each later bridge replaces it.
         */
        private var webViewReference: WeakReference<WebView>? = null

        /**
         * Delegates to SiteUrlPolicy with the configured site URL plus the host, scheme and port
         * of the given URI. Unlike the origin set, the port is passed along here.
         */
        fun isAllowedUrl(uri: Uri): Boolean =
            SiteUrlPolicy.isAllowedUrl(
                BuildConfig.SITE_URL,
                uri.host,
                uri.scheme,
                uri.port
            )

        /**
         * Runs once at construction and can be called again. It does nothing when no WebView is
         * registered or the registered view has been garbage collected.
         */
        fun setAppEnvironment() {
            // APP_TYPE is embedded through JSONObject.quote, which yields an escaped, quoted
            // string literal. Errors inside the page are caught and logged to the page console.
            // When the document-start script has already defined these properties, the window
            // assignments reach its empty setters and change nothing, but the data-app-type
            // attribute is still set.
            val script = """
                (function() {
                    try {
                        const value = ${JSONObject.quote(BuildConfig.APP_TYPE)};
                        window.appType = value;
                        window.isApp = true;
                        window.__WOM_APP_TYPE = value;
                        document.documentElement.setAttribute('data-app-type', value);
                    } catch (error) {
                        console.log('WOM app env init failed:', error && error.message ? error.message : error);
                    }
                })();
            """.trimIndent()
            // WebView methods must be called on the UI thread, so evaluation is posted to the
            // view's queue. This also lets callers on other threads use the function.
            webViewReference?.get()?.also { view ->
                view.post { view.evaluateJavascript(script, null) }
            }
        }

        /**
         * Drives the page's audio through the window.__songsaraNativeAudio hook installed by
         * AUDIO_SCRIPT. The page ignores the call when the hook or the womaudio element is absent.
         * positionMs matters only for "seek": 90000 sets currentTime to 90 seconds.
         */
        fun controlWebAudio(command: String, positionMs: Long = 0L) {
            // The command is quoted as a string literal and the position is appended as a bare
            // number. For example, "seek" with 90000 produces window.__songsaraNativeAudio &&
            // window.__songsaraNativeAudio("seek",90000);
            val script = "window.__songsaraNativeAudio && window.__songsaraNativeAudio(" +
                JSONObject.quote(command) + ",$positionMs);"
            // The reference is read again inside the posted block. If the view is collected
            // between posting and running, nothing is evaluated.
            webViewReference?.get()?.also { view ->
                view.post { webViewReference?.get()?.evaluateJavascript(script, null) }
            }
        }

        // Injected at document start: marks the page as running in the app and forwards page audio events to the native player.
        private val AUDIO_SCRIPT = """
                        (function() {
                            if (window.__WOM_NATIVE_BRIDGE_READY__) return;
                            window.__WOM_NATIVE_BRIDGE_READY__ = true;

                            Object.defineProperty(window, 'appType', {
                                get: function() { return ${JSONObject.quote(BuildConfig.APP_TYPE)}; },
                                set: function() {},
                                configurable: false,
                                enumerable: true
                            });
                            Object.defineProperty(window, 'isApp', {
                                get: function() { return true; },
                                set: function() {},
                                configurable: false,
                                enumerable: true
                            });
                            Object.defineProperty(window, '__WOM_APP_TYPE', {
                                get: function() { return ${JSONObject.quote(BuildConfig.APP_TYPE)}; },
                                set: function() {},
                                configurable: false,
                                enumerable: false
                            });

                            function bridge(type, payload) {
                                if (!window.WOMNativeBridge) return;
                                window.WOMNativeBridge.postMessage(JSON.stringify({
                                    contract_version: $CONTRACT_VERSION,
                                    type: type,
                                    request_id: String(Date.now()) + Math.random(),
                                    payload: payload || {}
                                }));
                            }
                            function bind(audio) {
                                if (audio.__songsaraBound) return;
                                audio.__songsaraBound = true;
                                audio.addEventListener('play', function() {
                                    if (audio.__songsaraNativeCommand) return;
                                    bridge('player.play', {
                                        url: audio.currentSrc || audio.src,
                                        title: getTitle(),
                                        artist: getArtist(),
                                        artwork: getArtwork(audio)
                                    });
                                    audio.__songsaraNativeCommand = true;
                                    setTimeout(function() { audio.__songsaraNativeCommand = false; }, 300);
                                });
                                audio.addEventListener('pause', function() {
                                    if (!audio.__songsaraNativeCommand) bridge('player.pause');
                                });
                                audio.addEventListener('ended', function() {
                                    if (!audio.__songsaraNativeCommand) bridge('player.stop');
                                });
                                                                var lastProgress = 0;
                                                                audio.addEventListener('timeupdate', function() {
                                                                    var now = Date.now();
                                                                    if (now - lastProgress < 500) return;
                                                                    lastProgress = now;
                                                                    bridge('player.progress', {
                                                                        position_ms: Math.round((audio.currentTime || 0) * 1000),
                                                                        duration_ms: isFinite(audio.duration) ? Math.round(audio.duration * 1000) : 0,
                                                                        title: getTitle(),
                                                                        artist: getArtist(),
                                                                        artwork: getArtwork(audio)
                                                                    });
                                                                });
                                                                audio.addEventListener('loadedmetadata', function() {
                                                                    bridge('player.progress', {
                                                                        position_ms: Math.round((audio.currentTime || 0) * 1000),
                                                                        duration_ms: isFinite(audio.duration) ? Math.round(audio.duration * 1000) : 0,
                                                                        title: getTitle(),
                                                                        artist: getArtist(),
                                                                        artwork: getArtwork(audio)
                                                                    });
                                                                });
                            }
                            function getArtwork(audio) {
                                var activeCover = document.querySelector('#wpplaylist .pltrack.active .plcover');
                                if (activeCover) {
                                    var coverImage = activeCover.querySelector('img');
                                    if (coverImage) return highQualityArtwork(coverImage.currentSrc || coverImage.src || '');
                                    var background = window.getComputedStyle(activeCover).backgroundImage || '';
                                    var backgroundMatch = background.match(/url\(["']?(.*?)["']?\)/);
                                    if (backgroundMatch) return highQualityArtwork(backgroundMatch[1]);
                                }
                                var match = (audio.currentSrc || audio.src || '').match(/(\d+)\.mp3(?:$|\?)/);
                                if (!match) return '';
                                var image = document.querySelector('img[src*="/coverm/' + match[1] + '.jpg"], img[src*="/cover/' + match[1] + '.jpg"]');
                                return image ? highQualityArtwork(image.currentSrc || image.src || '') : '';
                            }
                            function highQualityArtwork(url) {
                                return url.replace('/coverm/', '/cover/');
                            }
                            function getTitle() {
                                var title = document.querySelector('#womplayer #nowTitle');
                                return title ? title.textContent.trim() : document.title;
                            }
                            function getArtist() {
                                var artist = document.querySelector('#womplayer #nowArtist');
                                return artist ? artist.textContent.trim() : '';
                            }
                            function scan() {
                                var audio = document.getElementById('womaudio');
                                if (audio) bind(audio);
                            }
                            window.__songsaraNativeAudio = function(command, position) {
                                var audio = document.getElementById('womaudio');
                                if (!audio) return;
                                if (command === 'next') { var next = document.getElementById('nextBtn') || document.getElementById('minbtnnext'); if (next) next.click(); return; }
                                if (command === 'previous') { var previous = document.getElementById('prevBtn') || document.getElementById('minbtnprevious'); if (previous) previous.click(); return; }
                                audio.__songsaraNativeCommand = true;
                                if (command === 'play' || command === 'pause') {
                                    var playButton = document.getElementById('wpplayBtn');
                                    if (playButton) playButton.click();
                                    else if (command === 'play') audio.play().catch(function() {});
                                    else audio.pause();
                                }
                                if (command === 'stop') { audio.pause(); audio.currentTime = 0; }
                                if (command === 'seek' && typeof position === 'number') audio.currentTime = position / 1000;
                                setTimeout(function() { audio.__songsaraNativeCommand = false; }, 500);
                            };
                            new MutationObserver(function() {
                                scan();
                                var audio = document.getElementById('womaudio');
                                if (audio && !audio.paused) bridge('player.progress', {
                                    position_ms: Math.round((audio.currentTime || 0) * 1000),
                                    duration_ms: isFinite(audio.duration) ? Math.round(audio.duration * 1000) : 0,
                                    title: getTitle(),
                                    artist: getArtist(),
                                    artwork: getArtwork(audio)
                                });
                            }).observe(document, {childList: true, subtree: true, attributes: true, attributeFilter: ['class', 'style', 'src']});
                            window.addEventListener('DOMContentLoaded', scan);
                            scan();
                        })();
                """.trimIndent()
    }

    /**
     * The reference and environment script are set last, after messaging and injection are
     * registered, so setAppEnvironment finds this WebView.
     */
    init {
        // check throws IllegalStateException with this message when the feature is missing.
        // Construction then fails outright instead of producing a bridge without messaging.
        check(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            "This WebView does not support secure web messaging"
        }

        // Exposes a JavaScript object named WOMNativeBridge only in frames whose origin matches
        // ALLOWED_ORIGINS. The page script's bridge() returns silently when that object is
        // missing.
        WebViewCompat.addWebMessageListener(
            webView,
            "WOMNativeBridge",
            ALLOWED_ORIGINS,
            object : WebViewCompat.WebMessageListener {
                override fun onPostMessage(
                    view: WebView,
                    message: WebMessageCompat,
                    sourceOrigin: Uri,
                    isMainFrame: Boolean,
                    replyProxy: JavaScriptReplyProxy
                ) {
                    // Repeats the origin test as an exact string comparison and drops messages
                    // from subframes, so only the top-level site document reaches handle.
                    if (sourceOrigin.toString() !in ALLOWED_ORIGINS || !isMainFrame) return
                    // handle drops null or blank data.
                    handle(message.data)
                }
            }
        )

        // Without document-start support, the read-only markers and audio hooks are never
        // installed. Only the plain markers from setAppEnvironment reach the page, and audio
        // events are not forwarded.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The script is registered for documents from matching origins, later navigations
            // included. It sets __WOM_NATIVE_BRIDGE_READY__ so that a second run in the same
            // window returns at once.
            WebViewCompat.addDocumentStartJavaScript(webView, AUDIO_SCRIPT, ALLOWED_ORIGINS)
        }

        // Overwrites any earlier bridge's view, so companion calls target the WebView of the most
        // recently constructed bridge, while it is still alive.
        webViewReference = WeakReference(webView)
        setAppEnvironment()
    }

    /**
     * Validates and routes one message from the page. Invalid or unknown messages are dropped
     * without a reply, and any exception during parsing or dispatch is logged, not rethrown into
     * WebView.
     */
    private fun handle(rawMessage: String?) {
        // Size is checked before parsing, so oversized text is never turned into a JSONObject.
        // Exactly 16384 characters passes; 16385 is dropped.
        if (rawMessage.isNullOrBlank() || rawMessage.length > MAX_MESSAGE_LENGTH) return
        Log.i(TAG, "Received message: $rawMessage")

        try {
            // Throws JSONException for malformed text or JSON that is not an object, such as an
            // array; the catch at the end logs it.
            val message = JSONObject(rawMessage)
            // A missing contract_version reads as -1 and is rejected. The injected page script
            // sends CONTRACT_VERSION.
            if (message.optInt("contract_version", -1) != CONTRACT_VERSION) return

            // A missing request_id reads as "", which the range check rejects. The page script's
            // String(Date.now()) + Math.random() gives roughly 30 characters, within the limit.
            val requestId = message.optString("request_id")
            // Ids must be 1 to 80 characters long; an empty or longer id ends processing before
            // any dispatch.
            if (requestId.length !in 1..80) return
            // A missing or non-object payload becomes an empty object, so the later opt reads
            // return their defaults instead of failing.
            val payload = message.optJSONObject("payload") ?: JSONObject()

            // A missing or unrecognised type matches no branch and has no effect.
            when (message.optString("type")) {
                "bazaar.purchase" -> {
                    // Uses the first non-blank of top-level product_id, payload.product_id and
                    // payload.productId, else "wom30". For example, {"payload":{"productId":"x"}}
                    // resolves to "x".
                    val productId = message.optString("product_id")
                        .ifBlank { payload.optString("product_id") }
                        .ifBlank { payload.optString("productId") }
                        .ifBlank { "wom30" }
                    // Follows the same first-non-blank chain: the top-level payload value read as
                    // a string, then payload.payload, then payload.user_id, else the literal
                    // "purchasePayload".
                    val purchasePayload = message.optString("payload")
                        .ifBlank { payload.optString("payload") }
                        .ifBlank { payload.optString("user_id") }
                        .ifBlank { "purchasePayload" }
                    // Purchase and restore go through the activity. When the bridge was built with
                    // another kind of Context, these messages are ignored.
                    if (context is MainActivity) {
                        context.triggerBazaarPurchase(productId, requestId, purchasePayload)
                    }
                }
                "bazaar.restore" -> {
                    if (context is MainActivity) {
                        context.triggerBazaarRestore()
                    }
                }
                "player.play" -> NativePlaybackService.play(
                    context,
                    requestId,
                    payload.optString("url"),
                    payload.optString("title"),
                    payload.optString("artist"),
                    payload.optString("media_id"),
                    payload.optString("artwork")
                )
                "player.pause" -> NativePlaybackService.pause(context, requestId)
                "player.resume" -> NativePlaybackService.resume(context, requestId)
                "player.stop" -> NativePlaybackService.stop(context, requestId)
                "player.seek" -> NativePlaybackService.seek(
                    context,
                    requestId,
                    payload.optLong("position_ms", -1)
                )
                "player.progress" -> NativePlaybackService.progress(
                    context,
                    payload.optLong("position_ms", 0),
                    payload.optLong("duration_ms", 0),
                    payload.optString("title"),
                    payload.optString("artist"),
                    payload.optString("artwork")
                )
            }
        } catch (error: Throwable) {
            // Catching Throwable means JSON errors and any exception thrown by the activity or the
            // playback service calls end here. The listener then returns normally.
            Log.e(TAG, "Invalid native bridge message", error)
        }
    }
}
