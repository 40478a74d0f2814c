package ru.jalrevia.warehouse

import java.util.Comparator

/** Сортировка свойств единицы учёта по порядку (sortOrder). */
class CustomFieldSortOrderComparator : Comparator<CustomField> {
    /**
     * Ascending sortOrder; equal orders give 0.
     */
    override fun compare(a: CustomField, b: CustomField) = compareValues(a.sortOrder, b.sortOrder)
}
