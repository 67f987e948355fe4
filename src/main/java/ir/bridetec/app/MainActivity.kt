/*
 * Hosts the site in a full-screen WebView and keeps it in step with connectivity, downloads and
 * splash timing. onCreate sets up the WebView and loads the first page only when the network is
 * validated; otherwise it shows the offline screen. A default-network callback, registered from
 * onStart to onStop, re-checks connectivity and picks between a top popup (site already loaded)
 * and the offline screen. shouldHandleUrl sends each link to a download, the WebView itself or a
 * Custom Tab; downloads probe the file name on a background thread before DownloadManager queues
 * them. Purchase and restore results reach the page as JSON strings through window.postMessage.
 */
package ir.bridetec.app

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import ir.bridetec.app.playback.NativePlaybackService
import ir.bridetec.app.web.DownloadFileNamePolicy
import ir.bridetec.app.web.WebBridge
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var offlineScreen: View
    private lateinit var retryButton: Button
    private lateinit var retryProgress: ProgressBar
    /**
     * Typed as Any and reached only by reflection in onDestroy.
     */
    private var bazaarBillingManager: Any? = null
    /**
     * A single thread, so file-name probes run one at a time in the order they were queued.
     */
    private val downloadExecutor = Executors.newSingleThreadExecutor()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkPopup: PopupWindow? = null
    /**
     * Set only by a finished load with no offline screen showing; while true, connectivity loss
     * shows the popup and keeps the page instead of swapping in the offline screen.
     */
    private var siteLoaded = false
    /**
     * Start time for the 1500 ms minimum splash, measured by updateSplashReadiness.
     */
    private var splashStartedAt = 0L
    private var splashReady = false
    /**
     * Default request id for notifyWebPurchaseResult and the value getLatestPurchaseRequestId
     * returns.
     */
    private var latestPurchaseRequestId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, and it stays until
        // updateSplashReadiness sets splashReady.
        val splashScreen = installSplashScreen()
        splashStartedAt = SystemClock.uptimeMillis()
        splashScreen.setKeepOnScreenCondition {
            !splashReady
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val rootView = findViewById<View>(R.id.main)
        // Pads the root by the system bar insets so the WebView and offline screen are not drawn
        // under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Asks for a fresh inset pass so the listener also runs for the first layout.
        ViewCompat.requestApplyInsets(rootView)

        webView = findViewById(R.id.web_view)
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        offlineScreen = findViewById(R.id.offline_screen)
        retryButton = findViewById(R.id.retry_button)
        retryProgress = findViewById(R.id.retry_progress)
        retryButton.setOnClickListener { retrySiteLoad() }

        // Back walks the WebView history first; with no history the task is sent to the background
        // instead of finishing, so the activity and its page stay alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    moveTaskToBack(true)
                }
            }
        })

        Log.i(
            "MainActivity",
            "BuildConfig.APP_TYPE=${BuildConfig.APP_TYPE}, flavor=${BuildConfig.FLAVOR}, url=${BuildConfig.SITE_URL}"
        )
        startBazaarBillingIfNeeded()

        configureWebView()
        // With no validated network the page is not loaded at all; updateNetworkPopup or the retry
        // button calls loadInitialPage later.
        if (hasValidatedInternet()) {
            loadInitialPage(savedInstanceState)
        } else {
            showOfflineScreen()
        }
        updateSplashReadiness()
    }

    /**
     * Handles a deep link while the activity already exists; only URLs that WebBridge.isAllowedUrl
     * accepts are loaded.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent is stored even when offline, so a later loadInitialPage from retry or
        // reconnection reads its data.
        setIntent(intent)
        intent?.data?.takeIf(WebBridge::isAllowedUrl)?.toString()?.let { targetUrl ->
            if (hasValidatedInternet()) {
                // Cleared so the network logic treats the page as not loaded until onPageFinished
                // runs again.
                siteLoaded = false
                hideOfflineScreen()
                webView.loadUrl(targetUrl)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Monitoring runs only while the activity is visible; onStop unregisters the callback and
        // dismisses the popup at once.
        startNetworkMonitor()
    }

    override fun onStop() {
        stopNetworkMonitor()
        super.onStop()
    }

    /**
     * Sets up WebView settings, cookie policy, navigation routing, the console and popup-window
     * hooks, and the download listener; onCreate calls it before any page load.
     */
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // Lets page media start without a tap.
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            setSupportMultipleWindows(false)
            allowFileAccess = true
            allowContentAccess = true
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // First-party cookies are kept so sessions survive, and third-party cookies are refused
        // for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)

        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the URL itself; shouldHandleUrl
            // decides.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return shouldHandleUrl(request.url)
            }

            // Older WebView builds call this string form, so it routes through the same check.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return shouldHandleUrl(Uri.parse(url))
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only a failed top-level page changes the UI; failed images or scripts are
                // ignored. A failure while the network still validates gets the popup, not the
                // offline screen.
                if (request.isForMainFrame) {
                    if (hasValidatedInternet()) {
                        showNetworkPopup()
                    } else {
                        showOfflineScreen()
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // A failed main-frame load still finishes; the offline screen it showed stays up
                if (offlineScreen.visibility == View.VISIBLE) return
                siteLoaded = true
                hideOfflineScreen()
                WebBridge.setAppEnvironment()
                updateSplashReadiness()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Page console output goes to Logcat under the BrideTecWeb tag; returning true marks
            // the message as handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.e(
                    "BrideTecWeb",
                    consoleMessage.message() + " @ " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()
                )
                return true
            }

            // Classifies the URL reported by the calling WebView in the same order as
            // shouldHandleUrl: download first, then an allowed URL loaded in the same window, else
            // a Custom Tab. A blank URL becomes Uri.EMPTY and skips all three actions. Every
            // branch returns true.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                val urlStr = view.url ?: ""
                val targetUri = if (urlStr.isBlank()) Uri.EMPTY else Uri.parse(urlStr)
                
                Log.i("MainActivity", "onCreateWindow: $urlStr")
                
                val isDownloadable = targetUri != Uri.EMPTY && isDownloadableAppUrl(targetUri)
                Log.i("MainActivity", "onCreateWindow isDownloadableAppUrl($urlStr) = $isDownloadable")
                
                if (isDownloadable) {
                    Log.i("MainActivity", "onCreateWindow -> enqueueDownload")
                    if (targetUri != Uri.EMPTY) {
                        enqueueDownload(targetUri)
                    }
                    return true
                }
                
                val isAllowed = targetUri != Uri.EMPTY && WebBridge.isAllowedUrl(targetUri)
                Log.i("MainActivity", "onCreateWindow WebBridge.isAllowedUrl($urlStr) = $isAllowed")
                
                if (isAllowed) {
                    Log.i("MainActivity", "onCreateWindow -> keep in same window")
                    view.loadUrl(urlStr)
                    return true
                }
                
                Log.i("MainActivity", "onCreateWindow -> openInAppBrowser")
                if (targetUri != Uri.EMPTY) {
                    openInAppBrowser(targetUri)
                }
                return true
            }
        }

        WebBridge(this, webView)
        // Only the URL is used; the mime type and content disposition the WebView reports are
        // dropped, so the name comes from the probe in resolveDownloadFileName.
        webView.setDownloadListener { url, _, _, _, _ ->
            enqueueDownload(url)
        }
    }

    /**
     * String overload for the download listener; the parsed Uri goes through the same scheme
     * check.
     */
    private fun enqueueDownload(url: String) {
        Log.i("MainActivity", "enqueueDownload(String): $url")
        enqueueDownload(Uri.parse(url))
    }

    /**
     * Queues a system download whose file name is resolved first. mimeType is set on the request
     * only when it is non-blank.
     */
    private fun enqueueDownload(uri: Uri, mimeType: String? = null) {
        // DownloadManager takes only HTTP and HTTPS addresses, so a blob or data address is not queued
        if (uri.scheme != "http" && uri.scheme != "https") return
        val sourceUrl = uri.toString()
        Log.i("MainActivity", "enqueueDownload(Uri): $sourceUrl")
        // Read on the main thread before the hand-off; falls back to the site root when the
        // WebView has no URL yet.
        val referringUrl = webView.url ?: BuildConfig.SITE_URL

        // Resolving the file name needs a network request, so it runs off the main thread
        downloadExecutor.execute {
            val resolvedFileName = resolveDownloadFileName(uri, referringUrl)

            runOnUiThread {
                // The probe can outlast the activity, so nothing is queued once it is destroyed.
                if (isDestroyed) {
                    return@runOnUiThread
                }

                // The file lands in the public Downloads folder under the resolved name, and the
                // notification stays after completion.
                val request = DownloadManager.Request(uri).apply {
                    setTitle(DownloadFileNamePolicy.notificationTitle(resolvedFileName))
                    setDescription("World of Music")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, resolvedFileName)
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                    if (!mimeType.isNullOrBlank()) {
                        setMimeType(mimeType)
                    }

                    // DownloadManager does not share the WebView's cookie store, so the cookie and
                    // Referer are copied so that protected links still authorize.
                    val cookie = CookieManager.getInstance().getCookie(sourceUrl)
                    if (cookie != null) {
                        addRequestHeader("Cookie", cookie)
                    }
                    addRequestHeader("Referer", referringUrl)
                }

                val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                Log.i("MainActivity", "Download queued as $resolvedFileName from $sourceUrl")
                showDownloadStartedToast()
            }
        }
    }

    /**
     * Probes the URL for its final address and Content-Disposition, then passes both to
     * DownloadFileNamePolicy. Any failure is logged and the original URL with no disposition is
     * used, so a name is always returned. This blocks for up to 10 s to connect plus 10 s to read,
     * so it is only called on downloadExecutor.
     */
    private fun resolveDownloadFileName(uri: Uri, referringUrl: String): String {
        var finalUrl = uri.toString()
        var contentDisposition: String? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(uri.toString())
            connection = url.openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Asks for only the first byte, so the probe fetches headers without pulling the whole
            // file.
            connection.setRequestProperty("Range", "bytes=0-0")
            connection.setRequestProperty("Referer", referringUrl)
            
            val cookie = CookieManager.getInstance().getCookie(uri.toString())
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie)
            }

            // Initiate the connection to follow redirects and get headers
            connection.responseCode
            // After redirects connection.url is the last address, which can carry a better file
            // name than the link that was clicked.
            finalUrl = connection.url.toString()
            contentDisposition = connection.getHeaderField("Content-Disposition")
            
            Log.i("MainActivity", "Download filename probe: $uri -> $finalUrl; disposition=$contentDisposition")
        } catch (exception: Exception) {
            Log.w("MainActivity", "Could not resolve download filename for $uri", exception)
        } finally {
            connection?.disconnect()
        }

        return DownloadFileNamePolicy.resolve(contentDisposition, finalUrl, uri.toString())
    }

    /**
     * Returns true when the app handles the URL itself (a download or an external page) and false
     * to let the WebView load it. The download test runs first, so an allowed-site URL that looks
     * like a file is still downloaded.
     */
    private fun shouldHandleUrl(url: Uri): Boolean {
        val urlStr = url.toString()
        Log.i("MainActivity", "shouldHandleUrl start: $urlStr")
        
        val isDownload = isDownloadableAppUrl(url)
        Log.i("MainActivity", "isDownloadableAppUrl($urlStr) = $isDownload")

        if (isDownload) {
            Log.i("MainActivity", "Branch -> enqueueDownload")
            enqueueDownload(url)
            return true
        }

        val isAllowed = WebBridge.isAllowedUrl(url)
        Log.i("MainActivity", "WebBridge.isAllowedUrl($urlStr) = $isAllowed")

        if (isAllowed) {
            Log.i("MainActivity", "Branch -> allow in WebView")
            return false
        }

        Log.i("MainActivity", "Branch -> openInAppBrowser")
        openInAppBrowser(url)
        return true
    }

    /**
     * Opens pages outside the allowed set in a Custom Tab, with the page title shown in the
     * toolbar.
     */
    private fun openInAppBrowser(url: Uri) {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(this, url)
    }

    private fun startBazaarBillingIfNeeded() {}

    /**
     * Public so code outside this class can read the id of the most recent purchase request.
     */
    fun getLatestPurchaseRequestId(): String? = latestPurchaseRequestId

    /**
     * Shows a long toast and returns; no purchase flow starts and latestPurchaseRequestId is left
     * unchanged.
     */
    fun triggerBazaarPurchase(
        productId: String,
        requestId: String = "",
        @Suppress("UNUSED_PARAMETER") payload: String = "purchasePayload"
    ) {
        Toast.makeText(this, "این خرید فقط برای نسخه بازار فعال است", Toast.LENGTH_LONG).show()
    }

    fun triggerBazaarRestore() {
        Toast.makeText(this, "این قابلیت فقط برای نسخه بازار فعال است", Toast.LENGTH_LONG).show()
    }

    /**
     * Sends a purchase result to the page as a message of type bazaar.purchase_result. Blank or
     * null optional fields are left out; for example, success=true with productId "p1" and nothing
     * else gives
     * {"type":"bazaar.purchase_result","success":true,"product_id":"p1","timestamp":...}.
     */
    fun notifyWebPurchaseResult(
        requestId: String? = latestPurchaseRequestId,
        success: Boolean,
        productId: String? = null,
        purchaseToken: String? = null,
        state: String? = null
    ) {
        val detail = JSONObject().apply {
            put("type", "bazaar.purchase_result")
            put("success", success)
            requestId?.takeIf(String::isNotBlank)?.let { put("request_id", it) }
            productId?.takeIf(String::isNotBlank)?.let { put("product_id", it) }
            purchaseToken?.takeIf(String::isNotBlank)?.let { put("purchase_token", it) }
            state?.takeIf(String::isNotBlank)?.let { put("state", it) }
            put("timestamp", System.currentTimeMillis())
        }

        // Posted to the WebView's thread, because evaluateJavascript must run there and callers
        // may be on another thread.
        webView.post {
            // JSONObject.quote turns the JSON into a JavaScript string literal, so the page
            // receives a string it must parse, not an object. The try/catch keeps script errors
            // out of the page.
            webView.evaluateJavascript(
                "(function(){ try { const data = ${JSONObject.quote(detail.toString())}; window.postMessage(data, '*'); } catch (e) {} })();",
                null
            )
        }
    }

    /**
     * Sends a restore result of type bazaar.restore_result; each map becomes one JSON object in a
     * purchases array.
     */
    fun notifyWebRestoreResult(
        success: Boolean,
        purchases: List<Map<String, Any>> = emptyList(),
        state: String? = null
    ) {
        val detail = JSONObject().apply {
            put("type", "bazaar.restore_result")
            put("success", success)
            // A failed restore carries no purchases key at all, not an empty array.
            if (success) {
                val list = JSONArray()
                purchases.forEach { purchaseMap ->
                    val item = JSONObject()
                    purchaseMap.forEach { (key, value) ->
                        if (value != null) {
                            item.put(key, value)
                        }
                    }
                    list.put(item)
                }
                put("purchases", list)
            }
            state?.takeIf(String::isNotBlank)?.let { put("state", it) }
            put("timestamp", System.currentTimeMillis())
        }

        webView.post {
            webView.evaluateJavascript(
                "(function(){ try { const data = ${JSONObject.quote(detail.toString())}; window.postMessage(data, '*'); } catch (e) {} })();",
                null
            )
        }
    }

    private fun isDownloadableAppUrl(url: Uri): Boolean {
        val urlStr = url.toString().lowercase()
        val last = url.lastPathSegment ?: ""
        val extension = last.substringAfterLast('.', "").lowercase()
        val downloadExtensions = setOf(
            "mp3", "flac", "wav", "aac", "m4a", "ogg",
            "zip", "rar", "7z", "tar", "gz", "xz",
            "pdf", "apk", "mp4", "mkv", "avi", "mov"
        )

        return extension in downloadExtensions ||
            urlStr.contains("/getlink2") ||
            urlStr.contains("download") ||
            urlStr.contains("/dl/") ||
            urlStr.contains("/downloads/") ||
            urlStr.contains("download=") ||
            urlStr.contains("file=")
    }

    /**
     * Builds a custom toast-like popup at the bottom that fades in, closes on tap or after 2 s,
     * and sits above the navigation bar.
     */
    private fun showDownloadStartedToast() {
        val toastLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#333333"))
                cornerRadius = dp(6).toFloat()
            }
        }

        val message = TextView(this).apply {
            text = "در حال دانلود فایل"
            textSize = 15f
            typeface = resources.getFont(R.font.iransans)
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER
        }

        val icon = ImageView(this).apply {
            setImageResource(android.R.drawable.stat_sys_download)
            setColorFilter(Color.parseColor("#34aae6"))
            layoutParams = LinearLayout.LayoutParams(dp(24), dp(24)).apply {
                marginStart = dp(8)
            }
        }

        toastLayout.addView(message)
        toastLayout.addView(icon)

        // Focusable, so it can be shown while other windows are up, and a touch outside it closes
        // it.
        val popup = PopupWindow(toastLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = dp(6).toFloat()
            isOutsideTouchable = true
        }

        // Guards the fade so that a tap and the 2 s timer do not both start a dismiss animation.
        var isDismissing = false
        val dismissWithFade = {
            if (!isDismissing) {
                isDismissing = true
                toastLayout.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction {
                        popup.dismiss()
                    }
                    .start()
            }
        }

        // Starts transparent so the fade-in after showAtLocation does not flash.
        toastLayout.alpha = 0f
        toastLayout.setOnClickListener { dismissWithFade() }

        val rootInsets = ViewCompat.getRootWindowInsets(webView)
        // Bottom offset is the navigation bar height plus 20 dp; with no insets yet it falls back
        // to 0 plus 20 dp.
        val navBarHeight = rootInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
        
        popup.showAtLocation(
            webView,
            android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL,
            0,
            navBarHeight + dp(20)
        )

        toastLayout.animate()
            .alpha(1f)
            .setDuration(180)
            .start()

        webView.postDelayed({
            if (popup.isShowing) {
                dismissWithFade()
            }
        }, 2000)
    }

    private fun startNetworkMonitor() {
        // Unregisters any earlier callback first, so a repeated start never leaves two callbacks
        // registered.
        stopNetworkMonitor()
        // Every default-network event just schedules a check; the check reads the active network
        // again rather than trusting the event's arguments.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scheduleNetworkCheck()
            }

            override fun onLost(network: Network) {
                scheduleNetworkCheck()
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                scheduleNetworkCheck()
            }
        }
        connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        // Runs one check at start so the UI matches the current state without waiting for an
        // event.
        webView.post { updateNetworkPopup() }
    }

    private fun stopNetworkMonitor() {
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
        hideNetworkPopup(immediate = true)
    }

    /**
     * Maps connectivity to UI. A validated network hides the popup and reloads if the offline
     * screen is up and the site never loaded. Without it, a loaded site keeps its page under the
     * popup; otherwise the offline screen replaces the WebView.
     */
    private fun updateNetworkPopup() {
        // Callbacks arrive off the main thread, so all view changes are posted to it.
        runOnUiThread {
            when {
                hasValidatedInternet() -> {
                    hideNetworkPopup()
                    if (!siteLoaded && offlineScreen.visibility == View.VISIBLE) {
                        loadInitialPage(null)
                    }
                }
                siteLoaded -> showNetworkPopup()
                else -> showOfflineScreen()
            }
            // Also advances the splash, so a start with no network can still release the splash
            // after 1500 ms.
            updateSplashReadiness()
        }
    }

    /**
     * Releases the splash once 1500 ms have passed since onCreate and polls every 100 ms until
     * then. For example, a call at 400 ms keeps reposting until the call at about 1500 ms sets
     * splashReady.
     */
    private fun updateSplashReadiness() {
        val elapsed = SystemClock.uptimeMillis() - splashStartedAt
        if (elapsed >= 1_500L) {
            splashReady = true
            return
        }
        if (!splashReady) {
            window.decorView.postDelayed({ updateSplashReadiness() }, 100L)
        }
    }

    /**
     * Precedence is an allowed deep link from the intent, then a fresh load of SITE_URL, then the
     * saved WebView history when a bundle is given. Retry and reconnection pass null, so they
     * never restore history.
     */
    private fun loadInitialPage(savedInstanceState: Bundle?) {
        hideOfflineScreen()
        val targetUrl = intent?.data
            ?.takeIf(WebBridge::isAllowedUrl)
            ?.toString()
        when {
            targetUrl != null -> webView.loadUrl(targetUrl)
            savedInstanceState == null -> webView.loadUrl(BuildConfig.SITE_URL)
            else -> webView.restoreState(savedInstanceState)
        }
    }

    /**
     * Shows a spinner in place of the button text, then checks the network after 500 ms; on
     * success loadInitialPage hides the offline screen and resets the button.
     */
    private fun retrySiteLoad() {
        retryButton.isEnabled = false
        retryButton.text = ""
        retryProgress.visibility = View.VISIBLE
        webView.postDelayed({
            if (hasValidatedInternet()) {
                siteLoaded = false
                loadInitialPage(null)
            } else {
                retryButton.isEnabled = true
                retryButton.text = "تلاش دوباره"
                retryProgress.visibility = View.GONE
            }
        }, 500)
    }

    /**
     * Dismisses the popup at once, without a fade, and clears networkPopup, so the offline screen
     * and the popup never show together.
     */
    private fun showOfflineScreen() {
        networkPopup?.dismiss()
        networkPopup = null
        offlineScreen.visibility = View.VISIBLE
        webView.visibility = View.GONE
        retryButton.isEnabled = true
        retryButton.text = "تلاش دوباره"
        retryProgress.visibility = View.GONE
    }

    /**
     * Resets the retry button too, so the next time the offline screen shows it starts enabled
     * with its label.
     */
    private fun hideOfflineScreen() {
        offlineScreen.visibility = View.GONE
        webView.visibility = View.VISIBLE
        retryProgress.visibility = View.GONE
        retryButton.isEnabled = true
        retryButton.text = "تلاش دوباره"
    }

    /**
     * The 500 ms delay lets a burst of network events settle before the UI changes.
     */
    private fun scheduleNetworkCheck() {
        webView.postDelayed({ updateNetworkPopup() }, 500)
    }

    /**
     * Counts as online only when the active network both reaches the internet and has passed
     * validation, so a captive portal or network without access reads as offline.
     */
    private fun hasValidatedInternet(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun showNetworkPopup() {
        // Returns early when one is already showing, so repeated checks never stack popups.
        if (networkPopup?.isShowing == true) {
            return
        }

        val popupLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#333333"))
                cornerRadius = dp(6).toFloat()
            }
        }

        val message = TextView(this).apply {
            text = "اتصال اینترنت قطع شد"
            textSize = 15f
            typeface = resources.getFont(R.font.iransans)
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER
        }

        val icon = ImageView(this).apply {
            setImageResource(android.R.drawable.stat_sys_warning)
            setColorFilter(Color.parseColor("#FFD166"))
            layoutParams = LinearLayout.LayoutParams(dp(24), dp(24)).apply {
                marginStart = dp(8)
            }
        }

        popupLayout.addView(message)
        popupLayout.addView(icon)

        // Not focusable and not touchable, so touches pass through to the page below.
        val popup = PopupWindow(popupLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = dp(6).toFloat()
            isOutsideTouchable = false
            isTouchable = false
        }

        networkPopup = popup
        popupLayout.alpha = 0f
        // Drawn 80 dp below the top of the WebView.
        popup.showAtLocation(
            webView,
            android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL,
            0,
            dp(80)
        )

        popupLayout.animate()
            .alpha(1f)
            .setDuration(180)
            .start()
    }

    /**
     * Clears networkPopup before the fade, so showNetworkPopup can create a fresh popup while the
     * old one is still fading out.
     */
    private fun hideNetworkPopup(immediate: Boolean = false) {
        val popup = networkPopup ?: return
        networkPopup = null
        if (immediate) {
            popup.dismiss()
        } else {
            popup.contentView.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction {
                    popup.dismiss()
                }
                .start()
        }
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(10) is 27.5 and becomes 27.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Saves WebView history so loadInitialPage can restore it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Stops new tasks from being queued; a probe already running still completes, and its UI
        // step is skipped by the isDestroyed check.
        downloadExecutor.shutdown()
        // The reflective disconnect is wrapped so a missing object or method does not crash
        // teardown.
        runCatching {
            bazaarBillingManager?.javaClass
                ?.getMethod("disconnect")
                ?.invoke(bazaarBillingManager)
        }
        // Playback is shut down only when the activity is really finishing, not on a recreation
        // such as a rotation.
        if (isFinishing) {
            NativePlaybackService.shutdown(this)
        }
        super.onDestroy()
    }

    /**
     * Same history check as the dispatcher callback; with no history, super passes the event to
     * the dispatcher, whose callback moves the task to the back.
     */
    @Deprecated("Use Android OnBackPressedDispatcher in new code.")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

}
