/*
 * Sends one vehicle's maintenance update through the API, using its id and a version read from the
 * vehicle JSON. On success it clears the maintenance state, selects the vehicle the API returns
 * and reloads the vehicle list.
 */
package ru.jalrevia.warehouse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun updateVehicleMaintenance(
    api: WarehouseApi,
    current: Session,
    vehicle: JSONObject,
    data: JSONObject,
    maintenanceState: MutableState<JSONObject?>,
    selectedState: MutableState<JSONObject?>,
    session: Session,
    uiState: WarehouseUiState,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    vehiclesState: MutableState<List<JSONObject>>
) {
    runCatching {
        api.updateVehicleMaintenance(current, vehicle.getString("id"), data, WarehouseContracts.version(vehicle))
    }.onSuccess { updated ->
        maintenanceState.value = null
        selectedState.value = updated
        loadVehicles(session, uiState, scope, loadingState, errorState, api, vehiclesState)
    }.onFailure {
        // A failed call leaves the maintenance and selected states unchanged, and the stored
        // message can be null.
        errorState.value = it.message
    }
}
