/*
 * Chooses a download's file name by trying the Content-Disposition header first, then the last
 * path segment of the final URL, then that of the source URL, then the fixed name "download".
 * Whichever name wins is passed through sanitize. Within the header, a non-blank filename* value
 * wins over the plain filename parameter.
 */
package ir.bridetec.app.web

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object DownloadFileNamePolicy {

    private val filenamePattern =
        Regex("""(?i)(?:^|;)\s*filename\s*=\s*("(?:\\.|[^"])*"|[^;]+)""")
    private val encodedFilenamePattern =
        Regex("""(?i)(?:^|;)\s*filename\*\s*=\s*(?:UTF-8'[^']*')?([^;]+)""")

    fun resolve(contentDisposition: String?, finalUrl: String, sourceUrl: String): String {
        val filename = filenameFromHeader(contentDisposition)
            ?: filenameFromUrl(finalUrl)
            ?: filenameFromUrl(sourceUrl)
            ?: "download"

        return sanitize(filename)
    }

    fun notificationTitle(filename: String): String {
        return runCatching {
            URLDecoder.decode(filename.replace("+", ""), StandardCharsets.UTF_8.name())
        }.getOrDefault(filename)
    }

    private fun filenameFromHeader(contentDisposition: String?): String? {
        val disposition = contentDisposition.orEmpty()

        if (disposition.isBlank()) return null

        // Falls through to the plain filename parameter when the encoded one is missing or undecodable.
        encodedFilenamePattern.find(disposition)?.groupValues?.get(1)
            ?.trim()
            ?.trim(*charArrayOf())
            ?.takeIf(String::isNotBlank)
            ?.let { encoded ->
                runCatching {
                    URLDecoder.decode(encoded.replace("+", ""), StandardCharsets.UTF_8.name())
                }.getOrNull()
            }
            ?.takeIf(String::isNotBlank)
            ?.let { return it }

        // Surrounding quotes are removed and escaped quotes and backslashes are restored, so
        // "a\"b.txt" becomes a"b.txt.
        return filenamePattern.find(disposition)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.removeSurrounding("\"")
            ?.replace("""\"""", "\"")
            ?.replace("""\\""", """\""")
            ?.takeIf(String::isNotBlank)
    }

    private fun filenameFromUrl(url: String): String? {
        // If URI cannot parse the URL, it throws; the exception is caught and null is returned, so
        // resolve moves on to the next source.
        return runCatching {
            URI(url).path
                ?.substringAfterLast('/')
                ?.takeIf(String::isNotBlank)
        }.getOrNull()
    }

    private fun sanitize(filename: String): String {
        // Keeps only the text after the last forward or backward slash, so a header value cannot
        // carry a directory path, and caps the name at 120 characters.
        return filename
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex(""), "_")
            .trim()
            .trimEnd(*charArrayOf())
            .take(120)
            .ifBlank { "download" }
    }
}
