package ru.jalrevia.warehouse

import java.util.Comparator

/** Сортировка приёмок/отгрузок по номеру — новый сверху (по убыванию). */
class OperationRecordNumberDescendingComparator : Comparator<OperationRecord> {
    /**
     * Arguments are swapped for descending order, so the highest number comes first.
     */
    override fun compare(a: OperationRecord, b: OperationRecord) = compareValues(b.number, a.number)
}
