package ru.jalrevia.warehouse

import java.util.Comparator

/** Сортировка журнала перемещений по дате — новое сверху (по убыванию даты). */
class MovementRecordMovedAtDescendingComparator : Comparator<MovementRecord> {
    /**
     * Arguments are swapped, so the newest movedAt comes first.
     */
    override fun compare(a: MovementRecord, b: MovementRecord) = compareValues(b.movedAt, a.movedAt)
}
