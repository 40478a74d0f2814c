package ru.jalrevia.warehouse

import android.app.Application
import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// Actions that upload and open photos, undo recorded changes, commit pending edits,
// go back, and record a new undo step. Members used here but declared elsewhere in the class:
//   suspend fun loadEquipment(id: String, change: ValueChange?, successMessage: String)
//   fun photoFile(id: String, thumbnail: Boolean): File
//   fun makeCard(json: JSONObject): EquipmentCard
//   fun currentScope(): String
//   fun requireSession(): Session
//   fun requireCard(): EquipmentCard
//   fun requireOnlineSession(): Session
//   private fun action(block: suspend () -> Unit)
//   private fun launchBusy(block: suspend () -> Unit)
class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    private val api = WarehouseApi()
    private val cache: CacheDatabase

    private val _state: MutableStateFlow<WarehouseUiState>

    fun uploadPhoto(uri: Uri, resolver: ContentResolver) = action {
        val equipmentId = requireCard().equipment.id
        val photoId = api.uploadPhoto(requireOnlineSession(), equipmentId, uri, resolver)
        // The step is recorded only after the upload succeeds, so a failed upload leaves nothing
        // to undo.
        pushUndo(UndoAction.Photo(photoId))
        loadEquipment(
            equipmentId,
            ValueChange("Фотография", "", "Добавлена новая фотография"),
            "Фотография добавлена",
        )
    }

    fun openPhoto(photoId: String) = launchBusy {
        val session = requireSession()
        val file = photoFile(photoId, thumbnail = false)
        // A full-size photo already on disk is read from there. Otherwise it is downloaded into
        // the same file and its bytes are decoded.
        val bytes = withContext(Dispatchers.IO) {
            if (file.exists()) {
                file.readBytes()
            } else {
                api.downloadPhoto(session, photoId, file, thumbnail = false)
            }
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        _state.value = _state.value.copy(photo = bitmap)
    }

    fun closePhoto() {
        _state.value = _state.value.copy(photo = null)
    }

    fun undoAll() = launchBusy {
        val session = requireOnlineSession()
        // The session is required before this check, so being offline fails first even with
        // nothing to undo.
        if (_state.value.undoActions.isEmpty()) {
            throw IllegalArgumentException("Нет изменений для отмены")
        }
        var remaining = _state.value.undoActions
        // Undo runs newest first, so each server change is reverted before the ones recorded
        // earlier. A failing call stops the loop, and the steps after it stay in undoActions.
        remaining.asReversed().forEach { action ->
            when (action) {
                is UndoAction.Movement -> api.cancelMovement(session, action.movementId)
                is UndoAction.Photo -> api.deletePhoto(session, action.photoId)
                is UndoAction.Serial -> {
                    val equipment = requireCard().equipment
                    // A serial change is reverted against the open card's version. If another card
                    // is open, the loop stops here and the earlier steps stay undone.
                    if (equipment.id != action.equipmentId) {
                        throw IllegalStateException("Обновите открытую карточку перед отменой")
                    }
                    val updated = api.updateSerial(
                        session,
                        action.equipmentId,
                        action.oldValue,
                        equipment.version,
                    )
                    // The cache and the card take the server's reply, so the next serial update
                    // sends the new version.
                    cache.put(currentScope(), "equipment", updated)
                    _state.value = _state.value.copy(card = makeCard(updated))
                }
            }
            // The list shrinks one step at a time, so after a failure only the steps not yet
            // reverted remain. List minus removes only the first equal element, so a duplicate
            // entry is undone twice but removed one at a time.
            remaining = remaining - action
            _state.value = _state.value.copy(undoActions = remaining)
        }
        val equipmentId = requireCard().equipment.id
        _state.value = _state.value.copy(commitPlan = emptyList())
        loadEquipment(equipmentId, successMessage = "Все изменения текущей карточки отменены")
    }

    fun commitChanges() {
        // Committing makes no server call. It only drops the undo list and the commit plan, so the
        // recorded changes can no longer be reverted.
        val actionCount = _state.value.undoActions.size
        _state.value = if (actionCount == 0) {
            _state.value.copy(notice = "Нет изменений для применения")
        } else {
            _state.value.copy(
                notice = "Изменения применены: $actionCount",
                undoActions = emptyList(),
                commitPlan = emptyList(),
            )
        }
    }

    /**
     * Going home drops the card, photos and any changes not yet undone or committed.
     */
    fun back() {
        _state.value = _state.value.copy(
            screen = Screen.Home,
            card = null,
            photo = null,
            notice = null,
            error = null,
            history = emptyList(),
            undoActions = emptyList(),
            commitPlan = emptyList(),
            photos = emptyList(),
        )
    }

    private fun pushUndo(action: UndoAction) {
        _state.value = _state.value.copy(undoActions = _state.value.undoActions + action)
    }

}
