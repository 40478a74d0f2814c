/*
 * Removes one record from a vehicle, then refreshes the selected vehicle by its id and reloads the
 * vehicle list, both with current; a failed delete leaves the state as it was and sets error to
 * its message.
 */
package ru.jalrevia.warehouse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun deleteVehicleRecord(
    api: WarehouseApi,
    session: Session,
    vehicle: JSONObject,
    record: JSONObject,
    current: Session,
    scope: CoroutineScope,
    vehicles: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    state: WarehouseUiState
) = runCatching {
    // The vehicle's version from WarehouseContracts goes along with both ids.
    api.deleteVehicleRecord(
        session,
        vehicle.getString("id"),
        record.getString("id"),
        WarehouseContracts.version(vehicle)
    )
}.onSuccess {
    val vehicleId = vehicle.getString("id")
    refreshSelected(current, scope, api, vehicles, selected, error, vehicleId)
    loadVehicles(current, state, scope, loading, error, api, vehicles)
}.onFailure { error.value = it.message }
