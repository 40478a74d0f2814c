package ru.jalrevia.warehouse

internal suspend fun WarehouseViewModel.confirmDelivery(movementId: String, destinationId: String, reason: String) {
    // Both checks run before the network call; either blank value throws IllegalArgumentException.
    require(destinationId.isNotBlank() && reason.isNotBlank()) { "Выберите место и укажите подтверждение доставки" }
    api.deliver(requireOnlineSession(), movementId, destinationId, reason.trim())
    // Sync after delivery, so the Deliveries list no longer holds this movement.
    syncInternal(requireSession())
    _state.value = _state.value.copy(screen = Screen.Deliveries, message = "Доставка подтверждена")
}
