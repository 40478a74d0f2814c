package ru.jalrevia.warehouse

import java.net.URI

object FullWebsitePolicy {
  val TEST_ORIGIN = testServerUrl
  const val MAX_FILE_BYTES = 128L * 1024L * 1024L
  const val CHUNK_BYTES = 48 * 1024

  // Only https origins and the local test origin are accepted; the result is normalized to scheme://host[:port].
  fun origin(value: String): String? = runCatching {
    val uri = URI(value)
    if (uri.rawUserInfo != null || uri.host.isNullOrBlank()) return@runCatching null
    if (uri.port != -1 && uri.port !in 1..65_535) return@runCatching null
    val scheme = uri.scheme.lowercase()
    when {
      // Plain http matches only when host and explicit port rebuild TEST_ORIGIN exactly; without a
      // port, uri.port is -1 and the string gets ":-1".
      scheme == "http" && "http://${uri.host}:${uri.port}" == TEST_ORIGIN -> TEST_ORIGIN
      scheme == "https" -> "https://${uri.host.lowercase()}${if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"}"
      else -> null
    }
  }.getOrNull()

  fun trusted(value: String?, expectedOrigin: String): Boolean = value != null && origin(value) == expectedOrigin

  fun trustedBlob(value: String, expectedOrigin: String): Boolean = value.startsWith("blob:") &&
    trusted(value.removePrefix("blob:"), expectedOrigin)

  fun allowedServer(value: String): Boolean =
    origin(value) in setOf("https://warehouse.example", TEST_ORIGIN)

  fun externalScheme(value: String): Boolean = runCatching {
    URI(value).scheme.lowercase() in setOf("https", "http", "mailto", "tel", "geo")
  }.getOrDefault(false)

  fun validFileSize(size: Long): Boolean = size in 0..MAX_FILE_BYTES
  fun validChunk(total: Long, chunk: Int, expected: Long): Boolean =
    chunk in 1..CHUNK_BYTES && validFileSize(expected) && total >= 0 && total <= expected - chunk
  fun sessionExpiryMillis(jwtExpirySeconds: Long?, now: Long): Long {
    val remembered = now + 86_400_000L
    // Out-of-range expiries are dropped so times(1000) cannot overflow; the result never exceeds
    // 24 hours from now.
    val token = jwtExpirySeconds?.takeIf { it in 0L..Long.MAX_VALUE / 1000L }?.times(1000L)
    return minOf(remembered, token ?: remembered)
  }

  /**
   * Example: "../a?b.txt" becomes "a_b.txt"; a name that ends up blank falls back.
   */
  fun safeFilename(value: String?, fallback: String = "Документ"): String = (value.orEmpty())
    .substringAfterLast('/')
    .substringAfterLast('\\')
    .replace(Regex("[\\p{Cntrl}<>:\"|?*]"), "_")
    .replace(Regex("[\\u202A-\\u202E\\u2066-\\u2069]"), "")
    .trim(' ', '.')
    .take(180)
    .ifBlank { fallback }
}
