/*
 * Describes an equipment model, with defaults for unit, serial tracking and serial input mode,
 * plus free-form custom values.
 */
package ru.jalrevia.warehouse

data class EquipmentModel(
    val id: String,
    val name: String,
    val sku: String?,
    val unit: String = "шт",
    val serialTrackingRequired: Boolean = true,
    val serialInputMode: String = "any",
    val connectorType: String? = null,
    val description: String? = null,
    val customValues: Map<String, String> = emptyMap()
)
