/*
 * Deletes one vehicle through the API with session, and only after that call succeeds clears the
 * editing and selected vehicles and reloads the list with current; any failure, including a
 * missing "id", only sets error.
 */
package ru.jalrevia.warehouse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun deleteVehicle(
    api: WarehouseApi,
    session: Session,
    vehicle: JSONObject,
    current: Session,
    scope: CoroutineScope,
    vehicles: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    editing: MutableState<JSONObject?>,
    state: WarehouseUiState
) = runCatching {
    api.deleteVehicle(session, vehicle.getString("id"))
}.onSuccess {
    editing.value = null
    selected.value = null
    loadVehicles(current, state, scope, loading, error, api, vehicles)
}.onFailure { error.value = it.message }
