package ru.jalrevia.warehouse

/**
 * Maps a list index to the content type of that item, for rows that share a layout.
 */
private class SearchableSelectItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
