/*
 * Copies a downloaded file's bytes into the given content URI on the IO dispatcher, failing when
 * no output stream opens.
 */
package ru.jalrevia.warehouse

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FullWebsiteActivity.copyFileToUri(
    uri: Uri,
    file: FullWebsiteActivity.DownloadedFile
) = withContext(Dispatchers.IO) {
    (contentResolver.openOutputStream(uri) ?: error("No output stream")).use { out -> file.file.inputStream().use { it.copyTo(out) } }
}
