/*
 * Pairs a photo's id and name with an optional thumbnail bitmap.
 */
package ru.jalrevia.warehouse

import android.graphics.Bitmap

data class EquipmentPhotoItem(
    val id: String,
    val name: String,
    val thumbnail: Bitmap?
)
