package ru.jalrevia.warehouse

import java.util.Comparator

/** Сортировка позиций ТТ по дате обновления, самые свежие сверху. */
class TechnicalReportItemUpdatedAtDescendingComparator : Comparator<TechnicalReportItem> {
    /**
     * Arguments are swapped for newest-first; items without updatedAt drop to the end.
     */
    override fun compare(a: TechnicalReportItem, b: TechnicalReportItem) = compareValues(b.updatedAt, a.updatedAt)
}
