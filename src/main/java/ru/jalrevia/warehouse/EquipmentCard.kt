package ru.jalrevia.warehouse

/**
 * Characteristics default to empty, so cards can be built without them.
 */
data class EquipmentCard(
    val equipment: Equipment,
    val modelName: String,
    val modelSku: String?,
    val locationName: String?,
    val characteristics: List<Characteristic> = emptyList()
)
