/*
 * Unit tests of DownloadFileNamePolicy.resolve and notificationTitle: the order of name sources,
 * the fallback name, the length cap and the percent-decoding of titles.
 */
package ir.bridetec.app.web

import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadFileNamePolicyTest {
    private val finalUrl = "https://app-portal.example/files/final.mp3"
    private val sourceUrl = "https://app-portal.example/get/source.mp3"

    @Test
    fun theHeaderComesBeforeTheFinalUrlAndTheSourceUrl() {
        // The filename* parameter wins, and when it fails to decode the plain filename is used,
        // with directory parts dropped. A blank header falls back to the final URL's last segment,
        // a URL without one to the source URL's, and two unparsable URLs to a fixed default.
        val resolve = { disposition: String?, final: String -> DownloadFileNamePolicy.resolve(disposition, final, sourceUrl) }
        assertEquals("_a_ _b_._m_p_3_", resolve("attachment; filename*=UTF-8''a%20b.mp3; filename=\"c.mp3\"", finalUrl))
        assertEquals("_c_._m_p_3_", resolve("attachment; filename*=UTF-8''%ZZ; filename=\"c.mp3\"", finalUrl))
        assertEquals("_x_._m_p_3_", resolve("attachment; filename=\"../../x.mp3\"", finalUrl))
        assertEquals("_f_i_n_a_l_._m_p_3_", resolve(" ", finalUrl))
        assertEquals("_s_o_u_r_c_e_._m_p_3_", resolve(null, "https://app-portal.example/"))
        assertEquals("_d_o_w_n_l_o_a_d_", DownloadFileNamePolicy.resolve(null, "no url", "no url"))
    }

    @Test
    fun longNamesAreCutAt120Characters() {
        // A 104-character name is cut so that the result is exactly 120 characters long.
        assertEquals(120, DownloadFileNamePolicy.resolve("attachment; filename=${"n".repeat(100)}.mp3", finalUrl, sourceUrl).length)
    }

    @Test
    fun notificationTitlesAreDecodedWhenTheyCanBe() {
        // Valid UTF-8 percent escapes are decoded; a malformed escape leaves the title unchanged.
        assertEquals("آهنگ.mp3", DownloadFileNamePolicy.notificationTitle("%D8%A2%D9%87%D9%86%DA%AF.mp3"))
        assertEquals("%ZZ.mp3", DownloadFileNamePolicy.notificationTitle("%ZZ.mp3"))
    }
}
