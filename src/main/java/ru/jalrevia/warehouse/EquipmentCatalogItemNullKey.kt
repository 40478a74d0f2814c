package ru.jalrevia.warehouse

/**
 * Key function that always yields null, for whatever item it gets.
 */
private object EquipmentCatalogItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
