package ru.jalrevia.warehouse

import java.util.Comparator

/** Сортировка позиций каталога по наименованию. */
class EquipmentNameComparator : Comparator<EquipmentModel> {
    /**
     * Ascending by name, case kept; equal names give 0.
     */
    override fun compare(a: EquipmentModel, b: EquipmentModel) = compareValues(a.name, b.name)
}
