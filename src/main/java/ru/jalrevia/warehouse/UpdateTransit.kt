/*
 * Builds a JSON update for a shipment in transit, sends it for the given movement, resyncs, then
 * opens the deliveries screen.
 */
package ru.jalrevia.warehouse

import org.json.JSONObject

internal suspend fun WarehouseViewModel.updateTransit(destinationId: String?, reason: String, dueAt: String, tracking: String, sender: String, movementId: String) {
    requireNotNull(destinationId) { "Выберите объект назначения" }
    require(reason.isNotBlank()) { "Укажите основание отправки" }
    // A bare date means the end of that day
    val payload = JSONObject()
        .put("expected_destination_location_id", destinationId)
        .put("delivery_due_at", dueAt.trim().ifBlank { null }?.let { if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(it)) "${it}T23:59:00+11:00" else it } ?: JSONObject.NULL)
        .put("tracking_number", tracking.trim().ifBlank { null } ?: JSONObject.NULL)
        .put("sender_name", sender.trim().ifBlank { null } ?: JSONObject.NULL)
        .put("reason", reason.trim())
    // Blank due date, tracking and sender are sent as JSON null; a due date exactly in yyyy-MM-dd
    // form gets T23:59:00+11:00 appended, and other text passes unchanged.
    api.updateTransit(requireOnlineSession(), movementId, payload)
    syncInternal(requireSession())
    _state.value = _state.value.copy(screen = Screen.Deliveries, message = "Отправка обновлена")
}
