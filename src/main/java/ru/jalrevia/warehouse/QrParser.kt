/*
 * Turns scanned QR text into a QrTarget, accepting either a colon-separated form or a URL whose
 * path begins with scan.
 */
package ru.jalrevia.warehouse

import java.net.URI
import java.util.UUID

object QrParser {
    const val TEST_DATABASE_ID = ""

    private val DATABASE_IDS = setOf(TEST_DATABASE_ID, "", "")

    fun parse(raw: String): QrTarget? {
        val value = raw.trim()
        if (value.startsWith("")) {
            // With limit 4, exactly four parts are required; the third is the equipment id.
            val parts = value.split(":", limit = 4)
            val databaseId = parts.getOrNull(1)?.uppercase().orEmpty()
            return parts
                .takeIf { it.size == 4 && databaseId in DATABASE_IDS }
                ?.get(2)
                ?.validUuid()
                ?.let { QrTarget(it, databaseId) }
        }
        // Malformed URIs throw inside runCatching and yield null instead.
        return runCatching {
            val segments = URI(value).path.trim(*charArrayOf()).split(*charArrayOf())
            val databaseId = segments.getOrNull(1)?.uppercase().orEmpty()
            segments
                .takeIf { it.size >= 4 && it[0].equals("scan", true) && databaseId in DATABASE_IDS }
                ?.get(2)
                ?.validUuid()
                ?.let { QrTarget(it, databaseId) }
        }.getOrNull()
    }

    /**
     * For callers needing only the id; null whenever parse rejects the input.
     */
    fun equipmentId(raw: String): String? = parse(raw)?.equipmentId

    /**
     * Normalises to UUID.toString form; unparsable text gives null.
     */
    private fun String.validUuid(): String? =
        runCatching { UUID.fromString(this).toString() }.getOrNull()
}
