/*
 * Downloads an HTTP resource into a new local file on the IO dispatcher and returns it. A loop
 * opens one connection per hop, checking each URL with FullWebsitePolicy.trusted and sending the
 * bearer token when present. Once a non-redirect response arrives, it checks the status and
 * declared size and picks a file name. It then streams the body through a fixed buffer into the
 * file from newDownload. Any failed check throws, and the finally block closes the open
 * connection.
 */
package ru.jalrevia.warehouse

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FullWebsiteActivity.downloadHttpFile(
    requestedUrl: String,
    filename: String,
    mime: String,
    sessionToken: String?
): FullWebsiteActivity.DownloadedFile = withContext(Dispatchers.IO) {
    var currentUrl = requestedUrl
    var redirects = 0
    var connection: HttpURLConnection? = null
    try {
        // Redirects are followed by hand so that every hop is checked against the trusted origin.
        while (true) {
            check(FullWebsitePolicy.trusted(currentUrl, trustedOrigin))
            connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 60_000
                requestMethod = "GET"
                setRequestProperty("Cache-Control", "no-store")
                if (!sessionToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $sessionToken")
                }
            }
            val code = connection.responseCode
            if (code !in setOf(301, 302, 303, 307, 308)) break
            // Post-increment lets counts 0 to 4 pass, so five redirects are followed and a sixth
            // throws.
            check(redirects++ < 5)
            val location = connection.getHeaderField("Location") ?: error("Redirect without location")
            currentUrl = URL(URL(currentUrl), location).toString()
            connection.disconnect()
            connection = null
        }
        val active = checkNotNull(connection) { "Redirect failed" }
        check(active.responseCode in 200..299)
        // An unknown length reads as -1 and passes here, so the byte count in the copy loop is
        // what enforces the cap.
        check(active.contentLengthLong <= FullWebsitePolicy.MAX_FILE_BYTES)
        // A header-derived name equal to "Документ" counts as absent, then the caller's filename,
        // then the final URL's last path segment, which may be empty.
        val resolvedName = filenameFromDisposition(active.getHeaderField("Content-Disposition"))
            .takeUnless { it == "Документ" }
            ?: filename.ifBlank { Uri.parse(currentUrl).lastPathSegment.orEmpty() }
        // The server's content type wins over the caller-supplied mime.
        val downloaded = newDownload(resolvedName, active.contentType ?: mime)
        active.inputStream.use { input ->
            downloaded.file.outputStream().use { output ->
                val buffer = ByteArray(FullWebsitePolicy.CHUNK_BYTES)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The check runs before each write, so the file never receives more than
                    // MAX_FILE_BYTES.
                    check(total <= FullWebsitePolicy.MAX_FILE_BYTES)
                    output.write(buffer, 0, read)
                }
            }
        }
        downloaded
    } finally {
        // Disconnects whatever connection is still held, including when a check above threw.
        connection?.disconnect()
    }
}
