/*
 * Returns photo bytes from the given file if it exists. Otherwise it downloads them, writes the
 * file and returns them, and any download error reaches the caller.
 */
package ru.jalrevia.warehouse

import java.io.File

internal suspend fun WarehouseViewModel.openPhotoBytesCoroutine(file: File, session: Session, photoId: String): ByteArray =
    if (file.isFile) file.readBytes() else {
        val bytes = api.getPhotoBytes(session, photoId, false)
        file.parentFile?.mkdirs(); file.writeBytes(bytes); bytes
    }
