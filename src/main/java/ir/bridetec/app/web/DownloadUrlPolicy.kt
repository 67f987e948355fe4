/*
 * Guesses whether a URL points to a download. It lowercases the URL and searches the whole string
 * for keywords such as download, downloads, download=, file= or getlink, and also checks the host.
 */
package ir.bridetec.app.web

import java.net.URI

object DownloadUrlPolicy {
    private val extensions = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    fun isDownloadUrl(url: String?): Boolean {
        val value = url?.lowercase() ?: return false
        // When URI cannot parse the value, the host is empty, so only the whole-string checks can
        // match.
        val host = runCatching { URI(value).host.orEmpty() }.getOrDefault("")
        return extensions.any(value::contains) ||
            "download" in value ||
            "" in value ||
            "downloads" in value ||
            "download=" in value ||
            "file=" in value ||
            "getlink" in value ||
            "" in host ||
            "" in host ||
            "getlink" in host
    }
}
