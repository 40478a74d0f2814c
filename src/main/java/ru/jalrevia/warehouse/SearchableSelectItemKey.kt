package ru.jalrevia.warehouse

/**
 * Maps a list index to the caller's key for that item; the index must be within items.
 */
private class SearchableSelectItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
