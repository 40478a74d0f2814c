package ru.jalrevia.warehouse

import java.util.Comparator

/** Сортировка свойств единицы учёта по порядку (sortOrder). */
class CustomFieldSortOrderComparator : Comparator<CustomField> {
    /**
     * Ascending sortOrder; a field with null sortOrder comes before any numbered one.
     */
    override fun compare(a: CustomField, b: CustomField) = compareValues(a.sortOrder, b.sortOrder)
}
