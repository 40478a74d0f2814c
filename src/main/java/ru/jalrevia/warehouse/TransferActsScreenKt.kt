package ru.jalrevia.warehouse

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State readers and writers for the transfer acts list, the loader that fetches the acts,
// and the click and composable lambdas that update that state.
//
// Helpers used here and declared elsewhere in this file:
//   private fun storeActs(state: MutableState<List<JSONObject>>, list: List<JSONObject>)
//   internal fun storeAct(state: MutableState<JSONObject?>, act: JSONObject)
//   private fun storeSearch(state: MutableState<String>, s: String)
//   internal fun storeError(state: MutableState<String?>, s: String?)

private fun readActs(acts: MutableState<List<JSONObject>>): List<JSONObject> = acts.value

private fun readSelected(selected: MutableState<JSONObject?>): JSONObject? = selected.value

private fun readSearch(search: MutableState<String>): String = search.value

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readError(error: MutableState<String?>): String? = error.value

private fun loadActs(
    session: Session?,
    state: WarehouseUiState,
    scope: CoroutineScope,
    api: WarehouseApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    search: MutableState<String>,
    acts: MutableState<List<JSONObject>>
) {
    // Loads only with a session, the TEST server option and an online state; in any other case
    // nothing is launched and loading, error and the list stay as they were.
    if (session != null && state.serverOption == ServerOption.TEST && state.online) {
        scope.launch {
            // Loading is raised and any earlier error cleared before the request, so a stale
            // message is not shown next to the fetch in progress.
            writeLoading(loading, true)
            storeError(error, null)
            try {
                // The search text is read inside the coroutine, so the value at the moment it runs
                // is used, not the one at the click.
                storeActs(acts, api.listTransferActs(session, readSearch(search)))
            } catch (e: Exception) {
                // An exception without a message still leaves a readable error instead of null,
                // which would read as "no error".
                storeError(error, e.message ?: "Не удалось загрузить акты")
            } finally {
                // Runs on success and on failure alike, so loading never stays true after the
                // request ends.
                writeLoading(loading, false)
            }
        }
    }
}

@Composable
private fun ColumnScope.FullPageNotice() {
    Text("Модуль доступен только в beta-версии приложения.")
}

private fun onSearchChanged(search: MutableState<String>, value: String) {
    storeSearch(search, value)
}

/**
 * Same gating as loadActs: a reload outside TEST, offline or without a session does nothing.
 */
private fun reloadActs(
    session: Session?,
    state: WarehouseUiState,
    scope: CoroutineScope,
    api: WarehouseApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    search: MutableState<String>,
    acts: MutableState<List<JSONObject>>
) = loadActs(session, state, scope, api, loading, error, search, acts)

private fun openSearchResult(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    search: MutableState<String>
) {
    // Without a session nothing is launched and no error is set, so the click has no visible
    // effect.
    if (session == null) return
    scope.launch {
        openSearchResultTask(api, session, loading, error, search)
    }
}

private fun selectAct(act: JSONObject, selected: MutableState<JSONObject?>) {
    storeAct(selected, act)
}

private fun openAct(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    act: JSONObject,
    selected: MutableState<JSONObject?>,
    state: WarehouseUiState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    acts: MutableState<List<JSONObject>>
) {
    if (session == null) return
    scope.launch {
        openActTask(api, session, act, selected, session, state, scope, loading, error, acts)
    }
}

private fun readExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun writeExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun toggleExpanded(expanded: MutableState<Boolean>) {
    // Flips the current value, so two calls in a row restore the original state.
    writeExpanded(expanded, !readExpanded(expanded))
}

@Composable
private fun RowScope.ArchiveHeader(
    archivedActs: List<JSONObject>,
    expanded: MutableState<Boolean>
) {
    Text("Архив актов (${archivedActs.size})")
    // The arrow follows the expanded flag; with a null description it is skipped by accessibility
    // services, and the header text carries the count.
    Icon(if (readExpanded(expanded)) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
}

private fun selectArchivedAct(act: JSONObject, selected: MutableState<JSONObject?>) {
    storeAct(selected, act)
}

private fun openArchivedAct(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    act: JSONObject,
    selected: MutableState<JSONObject?>,
    state: WarehouseUiState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    acts: MutableState<List<JSONObject>>
) {
    if (session == null) return
    scope.launch {
        openArchivedActTask(api, session, act, selected, session, state, scope, loading, error, acts)
    }
}

private fun runAction(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    act: JSONObject,
    selected: MutableState<JSONObject?>,
    editMode: MutableState<Boolean>,
    error: MutableState<String?>,
    state: WarehouseUiState,
    loading: MutableState<Boolean>,
    acts: MutableState<List<JSONObject>>,
    action: String,
    oldFactoryWarehouseKey: String?,
    data: JSONObject,
    oldCellWasWritten: Boolean
) {
    if (session == null) return
    scope.launch {
        runActionTask(api, session, act, action, oldFactoryWarehouseKey, data, oldCellWasWritten, selected, editMode, error, session, state, scope, loading, acts)
    }
}

private fun runSecondAction(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    act: JSONObject,
    selected: MutableState<JSONObject?>,
    state: WarehouseUiState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    acts: MutableState<List<JSONObject>>,
    editMode: MutableState<Boolean>
) {
    if (session == null) return
    scope.launch {
        runSecondActionTask(api, session, act, selected, session, state, scope, loading, error, acts, editMode)
    }
}

private fun runActivityAction(
    session: Session?,
    scope: CoroutineScope,
    activity: ComponentActivity,
    api: WarehouseApi,
    act: JSONObject,
    selected: MutableState<JSONObject?>,
    factoryItems: Boolean
) {
    if (session == null) return
    scope.launch {
        runActivityActionTask(activity, api, session, act, factoryItems, selected)
    }
}
