/*
 * Holds one equipment item's record: its model and identifiers, location, status flags with
 * optional reasons, stock designation, QR payload, custom values and shared locations.
 */
package ru.jalrevia.warehouse

/**
 * customValues, sharedLocationIds and version default to empty or null, so callers may leave them
 * out.
 */
data class Equipment(
    val id: String,
    val modelId: String,
    val serialNumber: String?,
    val inventoryNumber: String?,
    val locationId: String?,
    val active: Boolean,
    val defective: Boolean,
    val defectReason: String?,
    val requiresCheck: Boolean,
    val incomplete: Boolean,
    val incompleteDetails: String?,
    val reservedForTrip: Boolean,
    val stockDesignation: String,
    val stockDesignationNote: String?,
    val lastVerifiedOn: String?,
    val notes: String?,
    val qrPayload: String,
    val customValues: Map<String, String> = emptyMap(),
    val sharedLocationIds: List<String> = emptyList(),
    val version: Long? = null
)
