package ru.jalrevia.warehouse

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun TransferActsScreen(
    state: WarehouseUiState,
    model: WarehouseViewModel,
    activity: ComponentActivity,
    openProfile: () -> Unit
) {
    val session = state.session
    val api = remember { WarehouseApi() }
    val scope = rememberCoroutineScope()
    // These states use remember, not rememberSaveable, so they reset on configuration change and
    // the list is fetched again.
    val acts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val search = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // With no profile the role is null, which is in neither set, so the user is treated as
    // non-admin.
    val isAdmin = state.profile?.role in setOf("admin", "manager")

    // This runs on first composition and again whenever the base URL or the server option changes,
    // so switching servers reloads the list. Other session changes do not retrigger it.
    LaunchedEffect(session?.baseUrl, state.serverOption) {
        transferActsScreenLoad(
            session,
            state,
            scope,
            api,
            loading,
            error,
            search,
            acts,
        )
    }

    // Keying on model keeps the same lambda across recompositions until the view model itself
    // changes.
    val onBack = remember(model) {
        { model.back() }
    }

    FullPage(
        title = "Акты приёма-передачи",
        subtitle = "Beta · функция тестового сайта",
        state = state,
        onBack = onBack,
        openProfile = openProfile
    ) {
        val query = search.value.lowercase()
        // The search matches against the whole serialized JSON of each act, so key names count
        // too. A query equal to a key present in every act matches all of them, and a blank query
        // keeps every act.
        val filtered = acts.value.filter { item ->
            if (query.isBlank()) true else item.toString().lowercase().contains(query)
        }
        Section(
            title = "Список актов",
            subtitle = "${filtered.size} записей",
            action = {
                TextButton(
                    onClick = {
                        transferActsScreenLoad(
                            session,
                            state,
                            scope,
                            api,
                            loading,
                            error,
                            search,
                            acts
                        )
                    }
                ) { Text("Обновить") }
            }
        ) {
            LabeledTextField(
                value = search.value,
                onValueChange = { search.value = it },
                label = "Поиск по номеру, оборудованию или участникам",
                monospace = false,
                keyboard = KeyboardType.Text
            )
            // Any error stays visible above the list, including while a reload is in progress.
            error.value?.let { Text(it, color = WarningRed) }
            when {
                // The loading check comes first, so during any reload the list and the empty text
                // are both hidden, even if acts were already loaded.
                loading.value -> Text(
                    "Загружаем акты...",
                    color = Muted,
                    fontSize = 13.sp
                )

                filtered.isEmpty() -> Text(
                    "Актов передачи пока нет.",
                    color = Muted,
                    fontSize = 13.sp
                )

                else -> filtered.forEach { act ->
                    val record = act.optJSONObject("record") ?: act
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Canvas,
                        border = BorderStroke(1.dp, Border),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // This selects the outer act, not the nested record. The editor
                                // and the save, close and flag calls all receive that outer
                                // object.
                                selected.value = act
                            }
                    ) {
                        Column(
                            modifier = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // optString gives "" for a missing key, so acts with no document
                                // number fall back to the draft label built from the record id.
                                Text(
                                    text = record.optString("document_number")
                                        .ifBlank { "Чистовик #${record.optString("id")}" },
                                    modifier = Modifier.weight(1f),
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = actStatusLabel(act),
                                    color = PrimaryDark
                                )
                            }
                            Text(
                                text = actScopeText(act, state),
                                color = Muted,
                                fontSize = 12.sp
                            )
                            // The date is read from the outer act, not the nested record. A
                            // missing positions_count shows as 0 because optInt defaults to zero.
                            Text(
                                text = "${
                                    act.optString("act_date").ifBlank { "-" }
                                } · ${record.optInt("positions_count")} поз.",
                                color = Muted,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }

    // Editor for the selected act, composed after the page
    selected.value?.let { currentAct ->
        TransferActEditor(
            act = currentAct,
            equipment = state.equipment,
            locations = state.locations,
            isAdmin = isAdmin,
            onReload = {
                selected.value = null
                transferActsScreenLoad(
                    session,
                    state,
                    scope,
                    api,
                    loading,
                    error,
                    search,
                    acts,
                )
            },
            onSave = { destination, occurredAt, values, skipCheck ->
                saveAct(
                    session,
                    scope,
                    api,
                    currentAct,
                    loading,
                    error,
                    selected,
                    state,
                    search,
                    acts,
                    destination,
                    occurredAt,
                    values,
                    skipCheck
                )
            },
            onClose = {
                closeAct(
                    session,
                    scope,
                    api,
                    currentAct,
                    selected,
                    state,
                    loading,
                    error,
                    search,
                    acts,
                )
            },
            onFlag = { problem ->
                flagAct(
                    session,
                    scope,
                    activity,
                    api,
                    currentAct,
                    error,
                    problem
                )
            }
        )
    }
}
