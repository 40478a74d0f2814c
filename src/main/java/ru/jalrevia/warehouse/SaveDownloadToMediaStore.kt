/*
 * Publishes a downloaded file to the shared Downloads collection on the IO dispatcher. It inserts
 * a pending entry, copies the file's bytes into it, and then clears the pending flag. Insert or
 * stream failures throw.
 */
package ru.jalrevia.warehouse

import android.content.ContentValues
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FullWebsiteActivity.saveDownloadToMediaStore(
    file: FullWebsiteActivity.DownloadedFile
): Int = withContext(Dispatchers.IO) {
    val resolver = contentResolver
    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, file.name)
        put(MediaStore.Downloads.MIME_TYPE, file.mime)
        // Files land in a named subfolder of the public Download directory.
        put(MediaStore.Downloads.RELATIVE_PATH, "Download/Склад Магадан")
        // While pending, the entry stays hidden from other apps until the copy finishes.
        put(MediaStore.Downloads.IS_PENDING, 1)
    }
    val uri = resolver.insert(collection, values) ?: error("No download destination")
    (resolver.openOutputStream(uri) ?: error("No output stream")).use { out ->
        file.file.inputStream().use { it.copyTo(out) }
    }
    // Returns update's row count, expected to be 1 once the entry is published.
    resolver.update(
        uri,
        ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
        null,
        null
    )
}
