package ru.jalrevia.warehouse

/**
 * Maps a list index to the item's key; the index must be within items.
 */
private class EquipmentCatalogItemKey(
    private val key: (EquipmentListItem) -> Any,
    private val items: List<EquipmentListItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
