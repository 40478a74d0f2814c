package ru.jalrevia.warehouse

/**
 * Maps a list index to the group's content type; the index must be within items.
 */
private class EquipmentCatalogGroupContentType(
    private val contentType: (EquipmentStockGroup) -> Any?,
    private val items: List<EquipmentStockGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
