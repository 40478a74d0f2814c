package ru.jalrevia.warehouse

/**
 * Private to this file; warehouses holds names already joined into one string.
 */
private data class EquipmentStockGroup(
    val model: EquipmentModel,
    val quantity: Int,
    val serialQuantity: Int,
    val warehouses: String
)
