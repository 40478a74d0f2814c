package ru.jalrevia.warehouse

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// This file shows part 5 of 9 of the WarehouseViewModel class. This part holds the actions
// that refresh and confirm pending deliveries, update or cancel transit, and create, select,
// photograph and finalize technical reports. The members it uses from the other parts are:
//   suspend fun syncInternal(session: Session)
//   private fun parseMovement(j: JSONObject): MovementRecord
//   fun parseReport(j: JSONObject): TechnicalReportItem
//   fun currentScope(): String
//   fun requireSession(): Session
//   fun requireOnlineSession(): Session
//   private fun action(block: suspend () -> Unit)
//   private fun launchBusy(block: suspend () -> Unit)
class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    private val api = WarehouseApi()
    private val cache: CacheDatabase
    private val _state = MutableStateFlow(WarehouseUiState())
    val state: StateFlow<WarehouseUiState> = _state.asStateFlow()

    fun refreshDeliveries() = launchBusy {
        val session = requireOnlineSession()
        val rows = api.pendingDeliveries(session)
        cache.replace(currentScope(), "pending-deliveries", rows)
        // Only deliveries change here; other screens keep their last loaded data.
        _state.value = _state.value.copy(online = true, deliveries = rows.map(::parseMovement))
    }

    fun confirmDelivery(movementId: String, destinationId: String, reason: String) = action {
        val session = requireOnlineSession()
        api.confirmDelivery(session, movementId, destinationId, reason)
        // The list is reloaded from the server instead of dropping the confirmed row locally, so
        // other users' changes also appear.
        val fresh = api.pendingDeliveries(session)
        // Uses the session scope here, whereas refreshDeliveries keys the cache by currentScope().
        cache.replace(session.scope, "pending-deliveries", fresh)
        _state.value = _state.value.copy(deliveries = fresh.map(::parseMovement), message = "Приход подтверждён")
    }

    fun updateTransit(movementId: String, destinationId: String?, dueAt: String, tracking: String, sender: String, reason: String) = action {
        api.updateTransitMovement(requireOnlineSession(), movementId, destinationId, dueAt, sender, tracking, reason)
        // A transit change can affect several lists, so everything is reloaded before the message
        // is shown.
        refreshAll()
        _state.value = _state.value.copy(message = "Транспорт обновлён")
    }

    fun cancelTransit(movementId: String, reason: String) = action {
        api.cancelTransitMovement(requireOnlineSession(), movementId, reason)
        refreshAll()
        _state.value = _state.value.copy(message = "Транзит отменён")
    }

    fun createTechnicalReport(locationId: String, workType: String, workSummary: String, completion: String) = action {
        val report = api.createReport(requireOnlineSession(), locationId, workType, workSummary, completion)
        val parsed = parseReport(report)
        _state.value = _state.value.copy(selectedReport = parsed, message = "Черновик отчёта создан")
    }

    fun selectReport(reportId: String) = launchBusy {
        // Offline, the report comes only from the cached list and may be null when the id is not
        // there; online, the server copy always replaces it.
        val report = if (_state.value.online) parseReport(api.getReport(requireOnlineSession(), reportId)) else _state.value.reports.firstOrNull { it.id == reportId }
        _state.value = _state.value.copy(selectedReport = report)
    }

    fun uploadReportPhoto(uri: Uri, resolver: ContentResolver, caption: String) = action {
        val report = _state.value.selectedReport ?: error("Сначала создайте или откройте черновик отчёта")
        // Photos and finalizing both require the status "draft"; a finalized report rejects them
        // before any network call.
        require(report.status == "draft") { "Фотографии добавляются только в черновик отчёта" }
        api.uploadReportPhoto(requireOnlineSession(), report.id, uri, resolver, caption)
        _state.value = _state.value.copy(
            message = "Фотография прикреплена к отчёту",
            selectedReport = parseReport(api.getReport(requireSession(), report.id))
        )
    }

    fun finalizeTechnicalReport() = action {
        val report = _state.value.selectedReport ?: error("Отчёт не открыт")
        require(report.status == "draft") { "Отчёт уже завершён" }
        // Finalizing happens before the full sync, so the synced report list already shows the
        // report as final; the sync failing after this leaves the server report final.
        val final = parseReport(api.finalizeReport(requireOnlineSession(), report.id))
        val session = requireSession()
        syncInternal(session)
        _state.value = _state.value.copy(selectedReport = final, screen = Screen.Reports, message = "Отчёт №${final.number} завершён, DOCX создан")
    }
}
