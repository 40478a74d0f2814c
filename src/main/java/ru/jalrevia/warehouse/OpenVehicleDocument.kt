package ru.jalrevia.warehouse

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Any exception from fetching the bytes, including a missing "id", is caught and shown through
 * error, but a cancellation goes on to the caller; the PDF opens only after a successful fetch,
 * named "vehicle-document.pdf" when the record has no document_name.
 */
internal suspend fun openVehicleDocument(
    api: WarehouseApi,
    session: Session,
    vehicle: JSONObject,
    record: JSONObject,
    activity: ComponentActivity,
    error: MutableState<String?>
) = runCatching {
    api.vehicleRecordDocument(session, vehicle.getString("id"), record.getString("id"))
}.onSuccess { bytes ->
    openVehiclePdf(activity, bytes, record.optString("document_name", "vehicle-document.pdf"))
}.onFailure { if (it is CancellationException) throw it; error.value = it.message }
