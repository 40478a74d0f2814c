/*
 * Applies an action to a transfer act through the API and can finalize the updated act. The result
 * becomes the selected act and the act list is reloaded, with the loading and error states set
 * around the whole sequence.
 */
package ru.jalrevia.warehouse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun runTransferActUpdate(
    api: WarehouseApi, current: Session, act: JSONObject, action: String, destination: String?,
    data: JSONObject?, finalize: Boolean, loading: MutableState<Boolean>, error: MutableState<String?>,
    selected: MutableState<JSONObject?>, session: Session, state: WarehouseUiState, scope: CoroutineScope,
    search: MutableState<String>, acts: MutableState<List<JSONObject>>
) {
    loading.setLoading(true)
    error.setError(null)
    try {
        var updated = api.updateTransferAct(current, act.getString("id"), action, destination, data)
        // Finalizing uses the id from the update's response rather than the original act, so it
        // runs only after the update succeeds.
        if (finalize) updated = api.finalizeTransferAct(current, updated.getString("id"))
        selected.setSelected(updated)
        loadTransferActs(session, state, scope, api, loading, error, search, acts)
    } catch (exception: Exception) {
        // Any step that throws skips the later ones, so the selection and the list stay as they
        // were.
        error.setError(exception.message)
    } finally {
        loading.setLoading(false)
    }
}
