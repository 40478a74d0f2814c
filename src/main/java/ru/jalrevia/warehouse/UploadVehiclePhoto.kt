/*
 * Uploads a photo for one vehicle from a content Uri, read through the activity's contentResolver.
 * On success it selects the vehicle the API returns and reloads the list, and on failure it only
 * sets the error message.
 */
package ru.jalrevia.warehouse

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun uploadVehiclePhoto(
    api: WarehouseApi,
    current: Session,
    vehicleId: String,
    uri: Uri,
    version: Long?,
    activity: ComponentActivity,
    selectedState: MutableState<JSONObject?>,
    session: Session,
    uiState: WarehouseUiState,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    vehiclesState: MutableState<List<JSONObject>>
) {
    // Loading stays true through the upload and the reload call, and is cleared at the end whether
    // or not the upload failed.
    loadingState.value = true
    runCatching {
        api.uploadVehiclePhoto(current, vehicleId, uri, activity.contentResolver, version)
    }.onSuccess { updated ->
        selectedState.value = updated
        loadVehicles(session, uiState, scope, loadingState, errorState, api, vehiclesState)
    }.onFailure {
        errorState.value = it.message
    }
    loadingState.value = false
}
