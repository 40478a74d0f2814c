/*
 * Defines a closed set of screens: ten singleton objects plus two data classes carrying an
 * equipment id, so an exhaustive when over Screen must handle all twelve.
 */
package ru.jalrevia.warehouse

sealed interface Screen {
    data object Login : Screen
    data object Home : Screen
    data object Receipt : Screen
    data object Deliveries : Screen
    data object Inventory : Screen
    data object EquipmentCatalog : Screen
    data object TransferActs : Screen
    data object Reports : Screen
    data object Vehicles : Screen
    data object History : Screen
    /**
     * Being data classes, two Dispatch or Card values with the same equipmentId compare equal.
     */
    data class Dispatch(val equipmentId: String) : Screen
    data class Card(val equipmentId: String) : Screen
}
