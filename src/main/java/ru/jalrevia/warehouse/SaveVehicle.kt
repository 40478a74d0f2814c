/*
 * Creates or updates a vehicle from payload while loading is set, then on success closes the form,
 * selects the returned vehicle and reloads the list; on failure the form state stays and error
 * gets the message.
 */
package ru.jalrevia.warehouse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun saveVehicle(
    session: Session,
    current: Session,
    scope: CoroutineScope,
    api: WarehouseApi,
    vehicles: MutableState<List<JSONObject>>,
    editing: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    creating: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    state: WarehouseUiState,
    payload: JSONObject
) {
    loading.value = true
    runCatching {
        // With nothing in editing, both the id and the version passed are null.
        api.saveVehicle(session, editing.value?.optString("id"), payload, editing.value?.let(WarehouseContracts::version))
    }.onSuccess { saved ->
        creating.value = false
        editing.value = null
        selected.value = saved
        loadVehicles(current, state, scope, loading, error, api, vehicles)
    }.onFailure { error.value = it.message }
    loading.value = false
}
