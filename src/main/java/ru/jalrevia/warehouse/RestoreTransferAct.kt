/*
 * Calls archiveTransferAct with false for the act's "id", where the archive call passes true. Any
 * failure message goes into the error state, and the act list is then reloaded.
 */
package ru.jalrevia.warehouse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun restoreTransferAct(
    api: WarehouseApi, current: Session, act: JSONObject, error: MutableState<String?>,
    session: Session, state: WarehouseUiState, scope: CoroutineScope, loading: MutableState<Boolean>,
    search: MutableState<String>, acts: MutableState<List<JSONObject>>
) {
    val result = runCatching { api.archiveTransferAct(current, act.getString("id"), false) }
    result.exceptionOrNull()?.let { error.setError(it.message) }
    // The reload runs even when the call above failed.
    loadTransferActs(session, state, scope, api, loading, error, search, acts)
}
