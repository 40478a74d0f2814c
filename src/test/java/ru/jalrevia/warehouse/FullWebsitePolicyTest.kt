/*
 * Pins FullWebsitePolicy's pure checks with fixed inputs: origin normalisation, trust of pages and
 * blobs against a site origin, allowed servers, chunk and file size bounds, file name cleaning and
 * session expiry clamping.
 */
package ru.jalrevia.warehouse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.jalrevia.warehouse.FullWebsitePolicy as P

class FullWebsitePolicyTest {
    private val site = "https://warehouse.example"

    @Test fun originNormalisesHttpsAndKeepsOnlyTheTestHttpOrigin() {
        assertEquals(site, P.origin("HTTPS://Warehouse.Example:443/a?b=1"))
        assertEquals("$site:8443", P.origin("https://warehouse.example:8443/x"))
        assertEquals("http://127.0.0.1:8081", P.origin("http://127.0.0.1:8081/documents"))
        listOf(
            "https://user@warehouse.example", "https:///path", "file:///etc/passwd", "http://warehouse.example",
            "http://127.0.0.1:8082", "http://127.0.0.1", "ftp://warehouse.example", "javascript:alert(1)", "ht tp://x",
        ).forEach { assertNull(it, P.origin(it)) }
    }

    /**
     * A blob URL counts only when its embedded origin equals the site; a bare https URL or
     * blob:null does not.
     */
    @Test fun trustedBlobAndAllowedServer() {
        assertTrue(P.trusted("$site/page", site))
        assertFalse(P.trusted(null, site))
        assertFalse(P.trusted("https://evil.example/page", site))
        assertTrue(P.trustedBlob("blob:$site/0c1d", site))
        assertFalse(P.trustedBlob("blob:https://evil.example/0c1d", site))
        assertFalse(P.trustedBlob("$site/0c1d", site))
        assertFalse(P.trustedBlob("blob:null/0c1d", site))
        assertTrue(P.allowedServer("$site/") && P.allowedServer(P.TEST_ORIGIN))
        assertFalse(P.allowedServer("https://other.example") || P.allowedServer("http://warehouse.example"))
    }

    @Test fun chunkAndFileSizeEdges() {
        // 50_848 + 49_152 is exactly 100_000, so the chunk fits; one byte more does not. A
        // zero-length chunk, an oversized chunk, a negative offset and an offset whose sum
        // overflows are all rejected.
        assertTrue(P.validChunk(50_848, 49_152, 100_000))
        assertFalse(P.validChunk(50_849, 49_152, 100_000))
        assertTrue(P.validChunk(0, 1, 1))
        assertFalse(P.validChunk(0, 0, 10))
        assertFalse(P.validChunk(0, P.CHUNK_BYTES + 1, P.MAX_FILE_BYTES))
        assertFalse(P.validChunk(-1, 1, 10))
        assertFalse(P.validChunk(Long.MAX_VALUE, P.CHUNK_BYTES, P.MAX_FILE_BYTES))
        assertFalse(P.validChunk(0, 1, P.MAX_FILE_BYTES + 1))
        assertTrue(P.validFileSize(0) && P.validFileSize(P.MAX_FILE_BYTES))
        assertFalse(P.validFileSize(-1) || P.validFileSize(P.MAX_FILE_BYTES + 1))
    }

    @Test fun safeFilename() {
        // Path parts are dropped and ':' and '?' become '_'. A right-to-left override is removed,
        // a newline becomes '_', surrounding spaces and dots are stripped, null or nothing left
        // gives the fallback, and long names are cut to 180 characters.
        assertEquals("a_b_.docx", P.safeFilename("../dir/a:b?.docx"))
        assertEquals("y.pdf", P.safeFilename("C:\\x\\y.pdf"))
        assertEquals("evilcod.exe", P.safeFilename("\u202Eevilcod.exe"))
        assertEquals("act_1", P.safeFilename(" .act\n1. "))
        assertEquals("Документ", P.safeFilename(null))
        assertEquals("x", P.safeFilename("...", "x"))
        assertEquals(180, P.safeFilename("a".repeat(300)).length)
    }

    @Test fun sessionExpiryMillis() {
        val now = 1_700_000_000_000L
        val day = now + 86_400_000L
        // Expiry seconds become milliseconds: now/1000 + 60 gives now + 60 000.
        assertEquals(now + 60_000, P.sessionExpiryMillis(now / 1000 + 60, now))
        // A missing, negative, more-than-a-day-ahead or overflowing expiry is clamped to now plus
        // one day.
        assertEquals(day, P.sessionExpiryMillis(null, now))
        assertEquals(day, P.sessionExpiryMillis(now / 1000 + 2 * 86_400, now))
        assertEquals(day, P.sessionExpiryMillis(-5, now))
        assertEquals(day, P.sessionExpiryMillis(Long.MAX_VALUE, now))
    }
}
