/*
 * Creates a new transfer act through the API and makes the returned object the selected act, with
 * the loading flag set around the call.
 */
package ru.jalrevia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun runCreateTransferAct(
    api: WarehouseApi, session: Session, loading: MutableState<Boolean>, error: MutableState<String?>,
    selected: MutableState<JSONObject?>
) {
    loading.setLoading(true)
    // Cleared first so that a message from an earlier attempt is not left showing.
    error.setError(null)
    try {
        selected.setSelected(api.createTransferAct(session))
    } catch (exception: Exception) {
        error.setError(exception.message)
    } finally {
        loading.setLoading(false)
    }
}
