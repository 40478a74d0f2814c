package ru.jalrevia.warehouse

import java.util.Comparator

/** Сортировка складов/мест хранения по названию. */
class LocationNameComparator : Comparator<Location> {
    /**
     * Ascending by name, case kept; equal names give 0.
     */
    override fun compare(a: Location, b: Location) = compareValues(a.name, b.name)
}
