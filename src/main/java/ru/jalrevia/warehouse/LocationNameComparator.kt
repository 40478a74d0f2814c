package ru.jalrevia.warehouse

import java.util.Comparator

/** Сортировка складов/мест хранения по названию. */
class LocationNameComparator : Comparator<Location> {
    /**
     * Null names sort first because compareValues ranks null lowest; equal names give 0.
     */
    override fun compare(a: Location, b: Location) = compareValues(a.name, b.name)
}
