// Starts the app on this project's Android host, Robolectric: launches MainActivity with a validated network
// (none with -Dnetwork=off), prints what the screen shows and writes it to target/screen.png.
// Run by name only (mvn test -Dtest=StartApp); the test suite does not include it.
package ir.bridetec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Gives the host's active network the capabilities that MainActivity takes as validated internet, or none. */
fun setValidatedNetwork(online: Boolean) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivity.activeNetwork ?: return
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
}

/** Launches MainActivity as Android starts it, after giving the host a validated network or none. */
fun launchMainActivity(online: Boolean): ActivityController<MainActivity> {
    setValidatedNetwork(online)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = launchMainActivity(System.getProperty("network") != "off").get()

        val webView = activity.findViewById<WebView>(R.id.web_view)
        if (activity.findViewById<View>(R.id.offline_screen).visibility == View.VISIBLE) {
            val retry = activity.findViewById<Button>(R.id.retry_button)
            println("Offline screen: " + activity.findViewById<TextView>(R.id.offline_title).text +
                " [" + retry.text + (if (retry.isEnabled) "" else ", disabled") + "]")
        } else {
            println("WebView loaded: " + shadowOf(webView).lastLoadedUrl)
        }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
