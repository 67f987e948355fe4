/*
 * Unit tests of SiteUrlPolicy.isAllowedUrl, which takes the site URL and a candidate's host,
 * scheme and port and decides whether the candidate belongs to the site.
 */
package ir.bridetec.app.web

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SiteUrlPolicyTest {
    /**
     * Port -1 means the URL names no port, as Uri.getPort reports it; with the defaults, the
     * candidate is a plain https URL on the site.
     */
    private fun allowed(host: String?, scheme: String? = "https", port: Int = -1, site: String = "https://app-portal.example") =
        SiteUrlPolicy.isAllowedUrl(site, host, scheme, port)

    @Test
    fun theSiteItsWwwAndSubdomainsAreAllowedOtherHostsAreNot() {
        assertTrue(allowed("app-portal.example"))
        assertTrue(allowed("www.app-portal.example"))
        assertTrue(allowed("cdn.app-portal.example"))
        assertFalse(allowed("evilapp-portal.example"))
        assertFalse(allowed("other.example"))
        assertFalse(allowed(null))
        assertFalse(allowed("app-portal.example", site = "no site"))
    }

    @Test
    fun theSchemeMustBeTheSitesInAnyCase() {
        assertTrue(allowed("app-portal.example", scheme = "HTTPS"))
        assertFalse(allowed("app-portal.example", scheme = "http"))
        assertFalse(allowed("app-portal.example", scheme = null))
    }

    @Test
    fun defaultAndExplicitPortsMustMatch() {
        assertTrue(allowed("app-portal.example", port = 443))
        assertFalse(allowed("app-portal.example", port = 8443))
        assertTrue(allowed("app-portal.example", scheme = "http", port = 80, site = "http://app-portal.example"))
        assertTrue(allowed("app-portal.example", port = 8443, site = "https://app-portal.example:8443"))
        assertFalse(allowed("app-portal.example", site = "https://app-portal.example:8443"))
    }
}
