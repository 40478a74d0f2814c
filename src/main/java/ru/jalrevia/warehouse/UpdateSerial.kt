package ru.jalrevia.warehouse

internal suspend fun WarehouseViewModel.updateSerial(value: String) {
    require(value.isNotBlank()) { "Серийный номер не может быть пустым" }
    val eq = requireCard().equipment
    val oldValue = eq.serialNumber.orEmpty()
    // The card's version goes with the change; the undo entry keeps the old serial, or an empty
    // string when there was none.
    val updated = api.updateSerial(requireOnlineSession(), eq.id, value.trim(), eq.version)
    cache.put(currentScope(), "equipment", updated)
    _state.value = _state.value.copy(card = makeCard(updated))
    pushUndo(UndoAction.Serial(eq.id, oldValue))
    loadEquipment(eq.id, ValueChange("Серийный номер", oldValue, value.trim()), "Серийный номер изменён")
}
