/*
 * Decides whether a request stays on the configured site. The host must equal the site host or be
 * a subdomain of it, and the schemes must match. The ports must also match, after -1 is replaced
 * by 443 for https and 80 for http.
 */
package ir.bridetec.app.web

import java.net.URI

object SiteUrlPolicy {
    fun isAllowedUrl(siteUrl: String, host: String?, scheme: String?, port: Int): Boolean {
        val siteHost = runCatching { URI(siteUrl).host }.getOrNull() ?: return false
        val requestScheme = scheme?.lowercase() ?: return false
        val requestHost = host ?: return false
        val requestIsSiteHost = requestHost == siteHost || requestHost == "" + siteHost
        // The leading dot keeps a host such as notexample.com from passing as a subdomain of
        // example.com.
        val requestIsSubdomain = requestHost.endsWith(".$siteHost")

        if (!requestIsSiteHost && !requestIsSubdomain) return false

        val siteScheme = URI(siteUrl).scheme?.lowercase() ?: return false
        if (requestScheme != siteScheme) return false

        val sitePort = URI(siteUrl).port.takeIf { it != -1 } ?: when (siteScheme) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
        val requestPort = port.takeIf { it != -1 } ?: when (requestScheme) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }

        return requestPort == sitePort
    }
}
