/*
 * Turns photo metadata into display items, one per entry and in the same order. Each image is
 * taken from its cache file, or downloaded and cached when online.
 */
package ru.jalrevia.warehouse

import android.graphics.BitmapFactory

import org.json.JSONObject

internal suspend fun WarehouseViewModel.loadPhotoItemsCoroutine(metadata: List<JSONObject>, session: Session?, online: Boolean): List<EquipmentPhotoItem> = metadata.map { item ->
    val id = item.getString("id")
    val cacheFile = photoFile(id, true)
    // Cached copy first; otherwise download when online and cache it, ignoring download failures
    val bytes = when {
        cacheFile.isFile -> cacheFile.readBytes()
        session != null && online -> runCatching { api.getPhotoBytes(session, id, true) }.getOrNull()?.also { downloaded ->
            cacheFile.parentFile?.mkdirs(); cacheFile.writeBytes(downloaded)
        }
        else -> null
    }
    // If no bytes are available, or decodeByteArray cannot decode them, the item gets a null
    // bitmap. A missing original_name gets a default title.
    EquipmentPhotoItem(id, item.optString("original_name", "Фотография"), bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
}
