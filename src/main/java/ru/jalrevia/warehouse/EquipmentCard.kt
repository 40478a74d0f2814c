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

/** One name/value line of the card's characteristics. */
data class Characteristic(val name: String, val value: String)
