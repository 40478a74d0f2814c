package ru.jalrevia.warehouse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part 4 of 9 of the WarehouseViewModel class. This part loads equipment
// cards with their offline fallback and runs the move, dispatch, receipt, write-off and
// inventory actions. The members it uses from other parts are:
//   fun pushUndo(action: UndoAction)
//   private suspend fun loadPhotos(equipmentId: String, session: Session?, online: Boolean)
//   suspend fun syncInternal(session: Session)
//   fun makeCard(json: JSONObject): EquipmentCard
//   fun currentScope(): String
//   fun requireSession(): Session
//   fun requireCard(): EquipmentCard
//   fun requireOnlineSession(): Session
//   private fun action(block: suspend () -> Unit)
class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    private val api = WarehouseApi()
    private val cache = CacheDatabase(application)
    private val _state = MutableStateFlow(WarehouseUiState())
    private suspend fun loadEquipment(id: String, change: ValueChange? = null, successMessage: String? = null) {
        val session = _state.value.session
        // The server is asked only when a session exists and the state is online. Any request
        // failure becomes null, so the cached copy is used instead. A fresh copy is cached under
        // the current scope.
        val remote = if (session != null && _state.value.online) runCatching { api.getEquipment(session, id) }.getOrNull() else null; val scope = currentScope(); if (remote != null) cache.put(scope, "equipment", remote)
        // If neither the server nor the cache has the card, loading stops with this error.
        val json = remote ?: cache.get(scope, "equipment", id) ?: error("Карточка не найдена в офлайн-базе. Подключитесь к серверу и выполните синхронизацию.")
        val card = makeCard(json)
        // An explicit success message takes priority. Otherwise the offline notice appears only
        // when the card came from the cache. A given change is appended to the existing list.
        _state.value = _state.value.copy(screen = Screen.Card(id), card = card, online = remote != null || _state.value.online, message = successMessage ?: if (remote == null) "Офлайн: показаны сохранённые данные" else null, changes = if (change == null) _state.value.changes else _state.value.changes + change)
        // Photos load after the card is shown. They go online only if this fetch reached the
        // server.
        loadPhotos(id, session, remote != null)
    }

    fun updateSerial(value: String) = action {
        val card = requireCard()
        val onlySn = value.trim()
        val json = requireOnlineSession().let { s ->
            api.save(
                session = s,
                entityType = "equipment",
                entityId = card.equipment.id,
                payload = card.equipment.toPayload(),
                changeReason = null
            )
        }
        cache.markClean("equipment", card.equipment.id, json)
        cache.remove("equipment", card.equipment.id)
        val oldValue = card.equipment.serialNumber ?: ""
        loadEquipment(
            card.equipment.id,
            ValueChange("Серийный номер", oldValue, onlySn),
            "Серийный номер обновлён"
        )
    }

    fun move(locationId: String, reason: String) = action {
        val card = requireCard()
        // Both checks run before any network call, so blank input never reaches the server.
        require(locationId.isNotBlank()) { "Выберите объект" }
        require(reason.isNotBlank()) { "Укажите причину перемещения" }
        val json = api.move(requireOnlineSession(), card.equipment.id, locationId, reason.trim())
        // The server's movement id is stored so this move can be undone.
        pushUndo(UndoAction.Movement(json.getString("id")))
        val oldValue = card.locationName ?: ""
        // If the location is missing from the loaded list, a generic name goes into the change and
        // the message.
        val targetName = _state.value.locations.firstOrNull { it.id == locationId }?.name ?: "Новое местоположение"
        val id = card.equipment.id
        val change = ValueChange("Местоположение", oldValue, targetName)
        val successMessage = "Перемещение выполнено: $targetName"
        loadEquipment(id, change, successMessage)
    }

    fun dispatch(locationId: String, expectedDestinationId: String?, sender: String, tracking: String, reason: String) = action {
        // Dispatch works only from the Dispatch screen, which supplies the equipment id.
        val shipment = _state.value.screen as? Screen.Dispatch ?: error("Оборудование для выдачи не выбрано")
        require(locationId.isNotBlank()) { "Выберите место выдачи или статус «В пути»" }
        require(reason.isNotBlank()) { "Укажите основание выдачи" }
        api.move(
            requireOnlineSession(),
            shipment.equipmentId,
            locationId,
            reason.trim(),
            expectedDestinationId,
            sender,
            tracking
        )
        // Unlike receipt, a failed sync here propagates, and the screen stays unchanged.
        syncInternal(requireSession())
        _state.value = _state.value.copy(
            screen = Screen.Home,
            card = null,
            message = "Выдача/отправка зарегистрирована"
        )
    }

    fun createReceipt(modelId: String, locationId: String, quantity: Int, serials: List<String>, inventories: List<String>, comment: String) = action {
        require(modelId.isNotBlank()) { "Выберите модель" }
        require(locationId.isNotBlank()) { "Выберите назначение" }
        val session = requireOnlineSession()
        val locationName = _state.value.locations.firstOrNull { it.id == locationId }?.name ?: "назначение"
        val model = _state.value.pickup.firstOrNull { it.id == modelId }?.displayName ?: "новая модель"
        if (modelId == plannedModelId) {
            api.addPlanned(session, plannedModelId, locationId, comment.trim().ifBlank { "Внесение запланированного оборудования из мобильного приложения" })
        } else {
            // The quantity is clamped to 1..100, so 0 still sends one receipt and 250 sends 100.
            // Each receipt takes the serial and inventory number at its own index. Missing entries
            // become empty strings.
            repeat(quantity.coerceIn(1, 100)) { index ->
                api.receipt(session, modelId, locationId, comment.trim().ifBlank { "Приёмка из мобильного приложения" }, serials.getOrNull(index).orEmpty(), inventories.getOrNull(index).orEmpty())
            }
        }
        // The pending count is read before the sync below runs.
        val pending = cache.pendingCount()
        // The summary applies the same clamp as the loop. Planned models show no count.
        _state.value = _state.value.copy(screen = Screen.Home, card = null, locationId = locationId, message = "Приёмка оформлена: $locationName, $model", changes = listOf(ValueChange("Оприходование", "—", "$model · ${locationName}${if (modelId == plannedModelId) "" else " · ${quantity.coerceIn(1, 100)} шт."}")), pendingCount = pending)
        // Sync failure is ignored here because the receipt is already reported as done.
        runCatching { syncInternal(requireSession()) }
    }

    fun writeOffCurrent(reason: String) = action {
        val card = requireCard()
        require(reason.isNotBlank()) { "Укажите причину или акт списания" }
        api.writeOff(requireOnlineSession(), card.equipment.id, reason.trim())
        loadEquipment(card.equipment.id, ValueChange("Статус", "В эксплуатации", "Списано"), "Оборудование списано")
    }

    fun submitInventory(locationId: String, modelId: String, presentIds: List<String>, comment: String) = action {
        require(locationId.isNotBlank()) { "Выберите объект" }
        require(comment.isNotBlank()) { "Укажите основание пересчёта" }
        // The model must be in the loaded inventory list before the server is called.
        val model = _state.value.inventory.firstOrNull { it.id == modelId } ?: error("Выберите модель")
        api.confirmInventory(requireOnlineSession(), locationId, modelId, presentIds, comment.trim(), _state.value.inventoryComplete)
        // The missing count comes from the current state when the request finishes, not from
        // presentIds.
        _state.value = _state.value.copy(screen = Screen.Pickup, card = null, message = "Пересчёт завершён: ${model.displayName}", changes = listOf(ValueChange("Пересчёт", "Требуется проверка", "Не обнаружено: ${_state.value.currentMissing.size} шт.")))
    }

}
