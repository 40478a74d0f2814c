/*
 * Holds one equipment row for list display, with a derived title and subtitle.
 */
package ru.jalrevia.warehouse

data class EquipmentListItem(
    val id: String,
    val modelId: String,
    val modelName: String,
    val serialNumber: String?,
    val inventoryNumber: String?,
    val locationId: String?,
    val locationName: String?,
    val sharedLocationNames: List<String> = emptyList()
) {
    /**
     * Uses the serial number first, then the inventory number, else the first eight characters of
     * the id.
     */
    val title: String
        get() = serialNumber ?: inventoryNumber ?: id.take(8)

    val subtitle: String
        get() = listOfNotNull(modelName, locationName).joinToString(" · ")
}
