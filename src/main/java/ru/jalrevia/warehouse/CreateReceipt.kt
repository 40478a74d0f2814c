/*
 * Validates a stock receipt, sends it using the online session, resyncs, then returns to the home
 * screen with a confirmation. A failed require throws IllegalArgumentException before any API
 * call.
 */
package ru.jalrevia.warehouse

internal suspend fun WarehouseViewModel.createReceipt(modelId: String, locationId: String, quantity: Int, comment: String, serials: List<String>, inventories: List<String>) {
    require(modelId.isNotBlank() && locationId.isNotBlank()) { "Выберите оборудование и склад" }
    require(quantity > 0) { "Количество должно быть больше нуля" }
    require(comment.isNotBlank()) { "Укажите комментарий к приёмке" }
    api.createReceipt(requireOnlineSession(), modelId, locationId, quantity, serials, inventories, comment.trim())
    // Reached only if the API call did not throw.
    syncInternal(requireSession())
    _state.value = _state.value.copy(screen = Screen.Home, message = "Приёмка проведена")
}
