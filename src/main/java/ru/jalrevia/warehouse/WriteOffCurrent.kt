/*
 * Writes off the equipment on the open card with a trimmed reason, resyncs, then clears the card
 * and returns home.
 */
package ru.jalrevia.warehouse

internal suspend fun WarehouseViewModel.writeOffCurrent(reason: String) {
    require(reason.isNotBlank()) { "Укажите причину списания" }
    val equipmentId = requireCard().equipment.id
    api.writeOff(requireOnlineSession(), listOf(equipmentId), reason.trim())
    syncInternal(requireSession())
    _state.value = _state.value.copy(screen = Screen.Home, card = null, message = "Оборудование списано")
}
