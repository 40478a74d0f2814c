package ru.jalrevia.warehouse

internal suspend fun WarehouseViewModel.cancelTransit(movementId: String, reason: String) {
    // A blank reason fails here with IllegalArgumentException, before any server call.
    require(reason.isNotBlank()) { "Укажите причину отмены отправки" }
    api.cancelTransit(requireOnlineSession(), movementId, reason.trim())
    // Sync runs before the screen change, so Deliveries shows the returned stock.
    syncInternal(requireSession())
    _state.value = _state.value.copy(screen = Screen.Deliveries, message = "Отправка отменена, оборудование возвращено")
}
