/*
 * Sends an inventory count for one location and equipment model to the server, resyncs local data,
 * then shows the history screen.
 */
package ru.jalrevia.warehouse

import java.time.LocalDate

internal suspend fun WarehouseViewModel.submitInventory(locationId: String, modelId: String, comment: String, presentIds: List<String>) {
    require(locationId.isNotBlank() && modelId.isNotBlank()) { "Выберите место и тип оборудования" }
    require(comment.isNotBlank()) { "Укажите комментарий к инвентаризации" }
    // Duplicate ids are dropped, so [a, a, b] sends two ids and reports 2.
    api.inventory(requireOnlineSession(), locationId, modelId, presentIds.distinct(), LocalDate.now().toString(), comment.trim())
    syncInternal(requireSession())
    _state.value = _state.value.copy(screen = Screen.History, message = "Инвентаризация проведена: отмечено ${presentIds.distinct().size}")
}
