package ru.jalrevia.warehouse

/**
 * Gives every item a null content type, so all rows share one type.
 */
private object SearchableSelectNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
