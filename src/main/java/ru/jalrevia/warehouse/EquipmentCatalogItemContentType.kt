package ru.jalrevia.warehouse

/**
 * Maps a list index to the item's content type; the index must be within items.
 */
private class EquipmentCatalogItemContentType(
    private val contentType: (EquipmentListItem) -> Any?,
    private val items: List<EquipmentListItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
