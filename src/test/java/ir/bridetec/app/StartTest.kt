/*
 * Checks the activity's first screen. With a validated network it loads the site root and shows
 * the WebView; without one it shows the offline screen with the retry button enabled, hides the
 * WebView and loads nothing.
 */
package ir.bridetec.app

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchWithAValidatedNetworkLoadsTheHomePage() {
        val activity = launchMainActivity(online = true).get()
        assertEquals(BuildConfig.SITE_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offline_screen).visibility)
    }

    @Test
    fun launchWithoutANetworkShowsTheOfflineScreen() {
        val activity = launchMainActivity(online = false).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offline_screen).visibility)
        // Retry starts enabled, so the first attempt can be made at once.
        assertTrue(activity.findViewById<Button>(R.id.retry_button).isEnabled)
        assertEquals(View.GONE, activity.webView.visibility)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
    }
}
