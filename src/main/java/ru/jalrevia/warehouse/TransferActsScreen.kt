/*
 * Shows the warehouse's transfer acts, loaded from the test server, and opens an editor dialog for
 * the act the user picks. TransferActsScreen keeps all screen state in remembered MutableState
 * holders (acts, selection, search text, loading flag, error) and passes those holders to plain
 * helper functions, which launch work on the composition's coroutine scope and write results back
 * into them. The list loads when the session's base URL or the server option changes, and again on
 * refresh, on closing the editor and after a delete. The editor works on its own copy of the act's
 * data, and buildData turns its field states back into JSON for saving. Custom positions travel as
 * pipe-separated text lines, converted by toCustomLines and parseCustomLines. Documents arrive as
 * DOCX bytes, are written to the cache and handed to an outside viewer.
 */
package ru.jalrevia.warehouse

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Every holder below is remembered without keys, so it keeps its value across recompositions. The
 * helpers receive the same holder objects, which is how their coroutines update what this screen
 * draws.
 */
@Composable
fun TransferActsScreen(
    state: WarehouseUiState,
    model: WarehouseViewModel,
    activity: ComponentActivity,
    openProfile: () -> Unit
) {
    val session = state.session
    // One API client is kept for as long as this screen stays composed, and remember returns the
    // same instance on each recomposition.
    val api = remember { WarehouseApi() }
    val scope = rememberCoroutineScope()
    val acts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val search = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(false) }
    // A missing profile gives a null role, which is not in the set, so the user counts as not
    // admin; only the roles admin and manager enable the manager controls.
    val isAdmin = state.profile?.role in setOf("admin", "manager")

    // Keyed on the base URL and the server option, so switching to the test server or to another
    // session relaunches the load. loadActs does nothing unless a session exists, the server is
    // TEST and the app is online.
    LaunchedEffect(session?.baseUrl, state.serverOption) {
        loadActs(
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

    // Remembered per model, so FullPage receives the same lambda object across recompositions.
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
        // Off the test server the page shows only a notice and a switch button. return@FullPage
        // ends the content lambda there, so the list and the search field are never composed.
        if (state.serverOption != ServerOption.TEST) {
            FullPageNotice()
            Button(onClick = { model.switchServer(ServerOption.TEST) }) {
                testServerSwitchIcon()
                Spacer(Modifier.width(8.dp))
                testServerSwitchLabel()
            }
            return@FullPage
        }
        // Filtering is local and runs on every recomposition. The query is matched against the
        // whole JSON text of each act, keys and nested objects included, and a blank query keeps
        // every act.
        val query = search.value.lowercase()
        val filtered = acts.value.filter { item ->
            if (query.isBlank()) true else item.toString().lowercase().contains(query)
        }
        Section(
            title = "Список актов",
            subtitle = "${filtered.size} записей",
            action = {
                TextButton(
                    onClick = {
                        loadActs(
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
            // Typing changes only the local filter. The text is also sent to the server, but only
            // at the next load, for example after Обновить.
            LabeledTextField(
                value = search.value,
                onValueChange = { onSearchChanged(search, it) },
                label = "Поиск по номеру, оборудованию или участникам",
                monospace = false,
                keyboard = KeyboardType.Text
            )
            // Nothing happens without a session. Whatever the creation writes to loading, error
            // and selected is left to runCreateTransferAct.
            Button(onClick = { createAct(session, scope, api, loading, error, selected) }, content = newActButtonContent)
            error.value?.let { Text(it, color = WarningRed) }
            when {
                // While a load runs, this message takes the place of the main list, even when acts
                // still holds earlier results.
                loading.value -> Text(
                    "Загружаем акты...",
                    color = Muted,
                    fontSize = 13.sp
                )

                // The empty message depends on filtered as a whole, archived acts included. The
                // main list then draws only acts whose archived flag is false, and a missing flag
                // counts as false.
                filtered.isEmpty() -> Text(
                    "Актов передачи пока нет.",
                    color = Muted,
                    fontSize = 13.sp
                )

                else -> filtered.forEach { act ->
                    if (!act.optBoolean("archived")) TransferActCard(
                        act,
                        isAdmin,
                        open = { selectAct(act, selected) },
                        archive = { archiveAct(session, scope, api, act, search, state, loading, error, acts) }
                    )
                }
            }
            // Archived acts are listed apart, under a header that folds them away.
            val archivedActs = filtered.filter { it.optBoolean("archived") }
            // The archive block is hidden while loading and when no filtered act is archived. It
            // starts folded, because expanded begins as false.
            if (!loading.value && archivedActs.isNotEmpty()) {
                // The whole row is the click target. It flips the shared expanded flag, which
                // ArchiveHeader also reads to choose its icon.
                Row(Modifier.fillMaxWidth().clickable { toggleExpanded(expanded) }, verticalAlignment = Alignment.CenterVertically) {
                    ArchiveHeader(archivedActs, expanded)
                }
                // Archived cards open the same editor, but their card button calls restoreAct
                // instead of archiveAct.
                if (readExpanded(expanded)) archivedActs.forEach { act ->
                    TransferActCard(
                        act,
                        isAdmin,
                        open = { selectArchivedAct(act, selected) },
                        archive = { restoreAct(session, scope, api, act, search, state, loading, error, acts) }
                    )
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
            canManage = isAdmin,
            close = {
                selected.value = null
                loadActs(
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
            save = { action, destination, data, finalize ->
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
                    action,
                    destination,
                    data,
                    finalize
                )
            },
            delete = {
                deleteAct(
                    session,
                    scope,
                    api,
                    currentAct,
                    selected,
                    state,
                    loading,
                    error,
                    acts,
                    search,
                )
            },
            document = { problem ->
                openActDocument(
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

/**
 * Display fields come from a nested record object when the act has one, otherwise from the act
 * itself. Status and the archived flag are always read from the act.
 */
@Composable
private fun TransferActCard(
    act: JSONObject,
    canManage: Boolean,
    open: () -> Unit,
    archive: () -> Unit
) {
    val record = act.optJSONObject("record") ?: act
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = Canvas,
        border = BorderStroke(1.dp, Border),
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                open()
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
                // A missing or blank document_number falls back to a label with the record id,
                // e.g. id 17 gives Чистовик #17. optString returns an empty string for a missing
                // id, so that case gives Чистовик # with nothing after it.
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
                text = actScopeText(act),
                color = Muted,
                fontSize = 12.sp
            )
            // The date is read from the act's top level, not from record or data, and shows - when
            // blank. positions_count comes from record and is 0 when missing.
            Text(
                text = "${
                    act.optString("act_date").ifBlank { "-" }
                } · ${record.optInt("positions_count")} поз.",
                color = Muted,
                fontSize = 12.sp
            )
            // The archive or restore button appears only to managers and only when status is
            // exactly finalized; drafts and every other status show no button.
            if (canManage && act.optString("status") == "finalized") {
                TextButton(onClick = archive) {
                    Text(
                        if (act.optBoolean("archived")) {
                            "Восстановить"
                        } else {
                            "В архив"
                        }
                    )
                }
            }
        }
    }
}

/**
 * Only the exact status draft maps to the draft label. Every other value, a missing status
 * included, shows as conducted.
 */
private fun actStatusLabel(act: JSONObject): String =
    if (act.optString("status") == "draft") "Черновик" else "Проведён"

private fun actScopeText(act: JSONObject): String = run {
    // Number, status and archive flag live on the act itself; recipient and date come from its "data" payload.
    val data = act.optJSONObject("data") ?: JSONObject()
    // The fallback of optString applies only when the key is absent. An empty organization with no
    // recipient_name key gives the placeholder; an empty organization with an empty recipient_name
    // gives an empty line.
    data.optString("recipient_organization").ifBlank {
        data.optString("recipient_name", "Получатель не указан")
    }
}

@Composable
private fun TransferActEditor(
    act: JSONObject,
    equipment: List<EquipmentListItem>,
    locations: List<Location>,
    canManage: Boolean,
    close: () -> Unit,
    save: (String, String?, JSONObject, Boolean) -> Unit,
    delete: () -> Unit,
    document: (Boolean) -> Unit
) {
    // Work on a copy of the act's data so edits don't touch the original object
    val data = remember(act) { JSONObject((act.optJSONObject("data") ?: JSONObject()).toString()) }
    // Only a draft is editable. Any other status makes the form read-only and replaces the save
    // buttons with the DOCX button.
    val isDraft = act.optString("status") == "draft"
    // external_number wins whenever the key exists, even when it is empty; without the key, the
    // act's numeric number is used, and an act without a number shows 0. The dialog title goes
    // through actExternalNumber, which also falls back on a blank value.
    val number = remember(act) { mutableStateOf(data.optString("external_number", act.optInt("number").toString())) }
    val date = remember(act) { mutableStateOf(data.optString("act_date")) }
    // The city default applies only when data has no city key.
    val city = remember(act) { mutableStateOf(data.optString("city", "г. Магадан")) }
    val recipientOrg = remember(act) { mutableStateOf(data.optString("recipient_organization")) }
    val recipientPosition = remember(act) { mutableStateOf(data.optString("recipient_position")) }
    val recipientName = remember(act) { mutableStateOf(data.optString("recipient_name")) }
    val senderOrg = remember(act) { mutableStateOf(data.optString("sender_organization")) }
    val senderPosition = remember(act) { mutableStateOf(data.optString("sender_position")) }
    val senderName = remember(act) { mutableStateOf(data.optString("sender_name")) }
    val comment = remember(act) { mutableStateOf(data.optString("comment")) }
    // action and destination_location_id are read from the act's top level, not from data. A
    // missing action means movement.
    val movementAction = remember(act) { mutableStateOf(act.optString("action", "movement")) }
    val destinationState = remember(act) {
        val value = act.optString("destination_location_id")
        // A blank value or the text null both count as no destination, since optString can render
        // a JSON null as the string null.
        mutableStateOf(if (value.isBlank() || value == "null") null else value)
    }
    val error = remember { mutableStateOf("") }
    // The checked ids come from data.equipment_ids and the custom positions from
    // data.custom_items. They become an editable set and a block of text, and buildData converts
    // both back.
    val selectedIds = remember(act) { mutableStateOf(data.optJSONArray("equipment_ids").toStringSet()) }
    val customItems = remember(act) { mutableStateOf(data.optJSONArray("custom_items").toCustomLines()) }
    val showSaveConfirm = remember { mutableStateOf(false) }

    // Dismissing the dialog outside its buttons calls close, which clears the selection and
    // reloads the list.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TransferActEditorButtons(isDraft, canManage, save, movementAction, destinationState, data, number, date, city, recipientOrg, recipientPosition, recipientName, senderOrg, senderPosition, senderName, comment, selectedIds, customItems, document, showSaveConfirm) },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Delete appears only for drafts and only to managers; the preview,
                // document(true), appears for any draft.
                if (isDraft && canManage) TextButton(onClick = delete) { deleteButtonContent() }
                // remember(document) keeps one click lambda for as long as the same document
                // callback is passed in.
                if (isDraft) TextButton(onClick = remember(document) { { document(true) } }) { previewButtonContent() }
                TextButton(onClick = close) { closeButtonContent() }
            }
        },
        title = { Text("Акт № ${actExternalNumber(act)}") },
        text = { TransferActEditorForm(isDraft, number, date, city, recipientOrg, recipientPosition, recipientName, senderOrg, senderPosition, senderName, comment, equipment, customItems, canManage, error, selectedIds, movementAction, locations, destinationState, showSaveConfirm) },
    )
}

/**
 * The confirmation row: a draft is saved, or conducted once the confirmation is ticked; a
 * conducted act offers its DOCX.
 */
@Composable
private fun TransferActEditorButtons(
    isDraft: Boolean,
    canManage: Boolean,
    save: (String, String?, JSONObject, Boolean) -> Unit,
    movementAction: MutableState<String>,
    destinationState: MutableState<String?>,
    data: JSONObject,
    number: MutableState<String>,
    date: MutableState<String>,
    city: MutableState<String>,
    recipientOrg: MutableState<String>,
    recipientPosition: MutableState<String>,
    recipientName: MutableState<String>,
    senderOrg: MutableState<String>,
    senderPosition: MutableState<String>,
    senderName: MutableState<String>,
    comment: MutableState<String>,
    selectedIds: MutableState<Set<String>>,
    customItems: MutableState<String>,
    document: (Boolean) -> Unit,
    showSaveConfirm: MutableState<Boolean>
) {
    // build is a lambda, so the field states are read at click time. Each click produces a fresh
    // copy of data carrying the current edits.
    val build = { buildData(data, number, date, city, recipientOrg, recipientPosition, recipientName, senderOrg, senderPosition, senderName, comment, selectedIds, customItems) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (isDraft) {
            // A plain save sends finalize false, together with the current movement action and
            // destination.
            TextButton(onClick = { save(readText(movementAction), destinationState.value, build(), false) }, content = saveButtonContent)
            // Conducting needs a manager and a ticked confirmation box. The flag is cleared before
            // save is called, so the button is disabled again whatever the save's outcome.
            if (canManage) TextButton(
                onClick = {
                    setFlag(showSaveConfirm, false)
                    save(readText(movementAction), destinationState.value, build(), true)
                },
                enabled = readFlag(showSaveConfirm),
                content = conductButtonContent
            )
        } else {
            // Non-draft acts offer only the final document, requested with preview false.
            TextButton(onClick = { document(false) }, content = docxButtonContent)
        }
    }
}

// Transfer act editor: the act header fields, the equipment picker with its search and
// checkboxes, the movement and write-off filter chips, the destination dropdown and the
// confirmation row.
@Composable private fun TransferActEditorForm(
    editable: Boolean,
    actNumber: MutableState<String>,
    actDate: MutableState<String>,
    city: MutableState<String>,
    receivingOrg: MutableState<String>,
    recipientPosition: MutableState<String>,
    recipientName: MutableState<String>,
    transferOrg: MutableState<String>,
    transferPosition: MutableState<String>,
    transferName: MutableState<String>,
    basis: MutableState<String>,
    equipment: List<EquipmentListItem>,
    sidePositions: MutableState<String>,
    canConfirm: Boolean,
    error: MutableState<String>,
    selectedIds: MutableState<Set<String>>,
    movementMode: MutableState<String>,
    locations: List<Location>,
    locationId: MutableState<String?>,
    confirmed: MutableState<Boolean>,
) {
    // The equipment filter text belongs to the form alone and is never written into the act.
    val equipmentSearch = remember { mutableStateOf("") }
    Section("Параметры акта") {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Non-editable acts get a disabled chip as a conducted marker; its click does nothing.
            if (!editable) AssistChip(onClick = {}, label = conductedLabel, enabled = false)
            if (error.value.isNotBlank()) Text(error.value, color = WarningRed)
            // Each field writes straight into the state owned by TransferActEditor, and all fields
            // become read-only when editable is false.
            ActField("Номер акта", actNumber.value, { actNumber.value = it }, editable)
            ActField("Дата", actDate.value, { actDate.value = it }, editable)
            ActField("Город", city.value, { city.value = it }, editable)
            ActField("Принимающая организация", receivingOrg.value, { receivingOrg.value = it }, editable)
            ActField("Должность получателя", recipientPosition.value, { recipientPosition.value = it }, editable)
            ActField("Получатель (ФИО)", recipientName.value, { recipientName.value = it }, editable)
            ActField("Передающая организация", transferOrg.value, { transferOrg.value = it }, editable)
            ActField("Должность передающего", transferPosition.value, { transferPosition.value = it }, editable)
            ActField("ФИО передающего", transferName.value, { transferName.value = it }, editable)
            ActField("Основание или комментарий", basis.value, { basis.value = it }, editable, minLines = 3)
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            Text("Оборудование из синхронизированной базы", fontWeight = FontWeight.Bold)
            OutlinedTextField(
                equipmentSearch.value,
                { equipmentSearch.value = it },
                Modifier.fillMaxWidth(),
                enabled = editable,
                label = equipmentSearchLabel,
            )
            // Matching is a case-insensitive substring test over model, serial and inventory
            // number joined by spaces, and an empty query matches everything. At most the first 60
            // matches are drawn, but checked ids outside those 60 stay in selectedIds.
            val query = equipmentSearch.value
            equipment
                .filter {
                    (it.modelName + " " + it.serialNumber + " " + it.inventoryNumber)
                        .contains(query, ignoreCase = true)
                }
                .take(60)
                .forEach { item ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = editable) {
                                // A new set is assigned rather than changing the current one, so
                                // the state sees a new value and recomposes. add returns false
                                // when the id is already present, which turns the row click into a
                                // toggle.
                                selectedIds.value = selectedIds.value.toMutableSet().also { ids ->
                                    if (!ids.add(item.id)) ids.remove(item.id)
                                }
                            }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox sets membership from its checked value instead of toggling,
                        // and builds a fresh set in the same way.
                        Checkbox(
                            selectedIds.value.contains(item.id),
                            { checked ->
                                selectedIds.value = selectedIds.value.toMutableSet().also { ids ->
                                    if (checked) ids += item.id else ids -= item.id
                                }
                            },
                            enabled = editable,
                        )
                        Column {
                            Text(item.modelName)
                            // Missing serial or inventory numbers are dropped, so a single present
                            // value shows alone, without the separator.
                            Text(
                                listOfNotNull(item.serialNumber, item.inventoryNumber).joinToString(" · "),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            // Each non-blank line becomes one custom item through parseCustomLines when the act is
            // built.
            ActField(
                "Сторонние позиции",
                sidePositions.value,
                { sidePositions.value = it },
                editable,
                minLines = 3,
                hint = "Одна строка: наименование | единица | количество",
            )
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            Text("Складское действие", fontWeight = FontWeight.Bold)
            // The two chips form a single choice between movement and writeoff, and the chosen
            // value is sent as the action on save.
            Row {
                FilterChip(
                    movementMode.value == "movement",
                    { movementMode.value = "movement" },
                    transferLabel,
                    enabled = editable,
                )
                Spacer(Modifier.width(8.dp))
                FilterChip(
                    movementMode.value == "writeoff",
                    { movementMode.value = "writeoff" },
                    writeOffLabel,
                    enabled = editable,
                )
            }
            // The destination picker shows only for movement with at least one checked item.
            // Switching to writeoff hides it but leaves locationId unchanged, and that value still
            // reaches save.
            if (movementMode.value == "movement" && selectedIds.value.isNotEmpty()) {
                // locationOpen is remembered inside the condition, so it starts closed each time
                // the picker comes back into composition.
                val locationOpen = remember { mutableStateOf(false) }
                Box {
                    OutlinedButton(
                        { locationOpen.value = true },
                        Modifier.fillMaxWidth(),
                        enabled = editable,
                    ) {
                        // Shows the chosen location's name, or the placeholder when no id is set
                        // or the stored id matches no location in the list.
                        Text(
                            locations.firstOrNull { it.id == locationId.value }?.name
                                ?: "Место назначения",
                        )
                    }
                    DropdownMenu(locationOpen.value, { locationOpen.value = false }) {
                        locations.forEach { location ->
                            DropdownMenuItem(
                                text = { Text(location.name) },
                                onClick = {
                                    locationId.value = location.id
                                    locationOpen.value = false
                                },
                            )
                        }
                    }
                }
            }
            // canConfirm receives canManage and confirmed receives the editor's showSaveConfirm,
            // so ticking here enables the conduct button in TransferActEditorButtons.
            if (editable && canConfirm) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(confirmed.value, { confirmed.value = it })
                    Text("Подтверждаю проведение акта")
                }
            }
        }
    }
}

// Small state readers and writers, and buildData, which copies a transfer act JSON and fills it from the editor's state.
private fun readExternalNumber(state: MutableState<String>): String = state.value
private fun readActDate(state: MutableState<String>): String = state.value
private fun readCity(state: MutableState<String>): String = state.value

private fun readRecipientOrganization(state: MutableState<String>): String = state.value
private fun readRecipientPosition(state: MutableState<String>): String = state.value
private fun readRecipientName(state: MutableState<String>): String = state.value
private fun readSenderOrganization(state: MutableState<String>): String = state.value
private fun readSenderPosition(state: MutableState<String>): String = state.value
private fun readSenderName(state: MutableState<String>): String = state.value
private fun readComment(state: MutableState<String>): String = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readEquipmentIds(state: MutableState<Set<String>>): Set<String> = state.value
private fun readCustomLines(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Starts from a deep copy, made by serialising and reparsing json, so the editor's data object
 * stays unchanged and keys not written here pass through as they were. Every text field is trimmed
 * except act_date, and equipment_ids follows the set's iteration order.
 */
internal fun buildData(
    json: JSONObject,
    externalNumber: MutableState<String>,
    actDate: MutableState<String>,
    city: MutableState<String>,
    recipientOrganization: MutableState<String>,
    recipientPosition: MutableState<String>,
    recipientName: MutableState<String>,
    senderOrganization: MutableState<String>,
    senderPosition: MutableState<String>,
    senderName: MutableState<String>,
    comment: MutableState<String>,
    equipmentIds: MutableState<Set<String>>,
    customLines: MutableState<String>
): JSONObject =
    JSONObject(json.toString()).apply {
        put("external_number", readExternalNumber(externalNumber).trim())
        put("act_date", readActDate(actDate))
        put("city", readCity(city).trim())
        put("recipient_organization", readRecipientOrganization(recipientOrganization).trim())
        put("recipient_position", readRecipientPosition(recipientPosition).trim())
        put("recipient_name", readRecipientName(recipientName).trim())
        put("sender_organization", readSenderOrganization(senderOrganization).trim())
        put("sender_position", readSenderPosition(senderPosition).trim())
        put("sender_name", readSenderName(senderName).trim())
        put("comment", readComment(comment).trim())
        put("equipment_ids", JSONArray(readEquipmentIds(equipmentIds).toList()))
        // Example: the text Кабель | м | 15 plus a blank line gives custom_items [{name: Кабель,
        // unit: м, quantity: 15}].
        put("custom_items", JSONArray(parseCustomLines(readCustomLines(customLines))))
    }

/**
 * The single text field used across the act form; a minLines above 1 makes the comment and
 * custom-position fields multi-line.
 */
@Composable
private fun ActField(
    label: String,
    value: String,
    change: (String) -> Unit,
    enabled: Boolean,
    minLines: Int = 1,
    hint: String? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        label = { Text(label) },
        // The hint is shown as supporting text below the field
        supportingText = hint?.let { { Text(it) } },
        minLines = minLines
    )
}

/**
 * A null array gives an empty set. Entries are read with optString, so numbers become text; blank
 * entries are dropped and duplicates collapse.
 */
private fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    return (0 until length()).mapNotNull { position ->
        optString(position).takeIf { it.isNotBlank() }
    }.toSet()
}

/**
 * Entries that are not objects are skipped. Each object becomes one line name | unit | quantity,
 * with шт and 1 filling a missing unit or quantity, e.g. {name: Кабель, quantity: 3} gives Кабель
 * | шт | 3, the text parseCustomLines reads back.
 */
private fun JSONArray?.toCustomLines(): String {
    if (this == null) return ""
    return (0 until length()).mapNotNull { position -> optJSONObject(position) }
        .joinToString("\n") { item ->
            listOf(
                item.optString("name"),
                item.optString("unit", "шт"),
                item.optInt("quantity", 1).toString()
            ).joinToString(" | ")
        }
}

/**
 * Lines are trimmed and blank ones skipped, and parts beyond the third are ignored. A blank unit
 * becomes шт and a missing or non-integer quantity becomes 1, so both Кабель and Кабель | | x give
 * unit шт and quantity 1. A name containing | is split at that character.
 */
internal fun parseCustomLines(value: String): List<JSONObject> {
    return value.lineSequence()
        .mapNotNull { line -> line.trim().takeIf { it.isNotBlank() } }
        .map { line ->
            val parts = line.split('|').map { it.trim() }
            JSONObject()
                .put("name", parts.getOrElse(0) { "" })
                .put("unit", parts.getOrElse(1) { "шт" }.ifBlank { "шт" })
                .put("quantity", parts.getOrElse(2) { "1" }.toIntOrNull() ?: 1)
        }
        .toList()
}

/**
 * A blank or missing external_number falls back to the numeric number, e.g. data {external_number:
 * ""} with number 12 gives 12. An act with neither gives 0.
 */
internal fun actExternalNumber(act: JSONObject): String {
    return act.optJSONObject("data")?.optString("external_number")?.takeIf { it.isNotBlank() }
        ?: act.optInt("number").toString()
}

/**
 * Called when openActDocument has fetched the bytes. It writes them into the app cache and asks
 * another app to display the file.
 */
internal fun openTransferActDocument(
    activity: ComponentActivity,
    bytes: ByteArray,
    number: String,
    preview: Boolean
) {
    // mkdirs does nothing when the folder already exists.
    val directory = File(activity.cacheDir, "documents").apply { mkdirs() }
    val suffix = if (preview) "preview-" else ""
    // Slashes are replaced so the number cannot add path segments: number 12/3 gives
    // transfer-act-12-3.docx, or preview-transfer-act-12-3.docx for a preview. The same number
    // reuses and overwrites the same file.
    val file = File(directory, "${suffix}transfer-act-${number.replace('/', '-')}.docx")
    file.writeBytes(bytes)
    // The authority has to match the one the app declares for its FileProvider. getUriForFile
    // throws when the file lies outside the provider's configured paths, and this call sits
    // outside runCatching.
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
    // The read grant lets the viewing app open the content URI; a phone with no DOCX viewer
    // leaves the screen as it is.
    runCatching {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}

// State readers and writers for the transfer acts list, the loader that fetches the acts,
// and the click and composable lambdas that update that state.

private fun readSearch(search: MutableState<String>): String = search.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

/**
 * Does nothing, and leaves loading false, unless a session exists, the server is TEST and the app
 * is online. Otherwise it clears the old error, fetches with the current search text and replaces
 * the whole list. On failure the previous list stays and the exception message, or a fallback
 * text, is shown; finally clears loading on both paths.
 */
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
    if (session != null && state.serverOption == ServerOption.TEST && state.online) {
        scope.launch {
            writeLoading(loading, true)
            storeError(error, null)
            try {
                storeActs(acts, api.listTransferActs(session, readSearch(search)))
            } catch (e: Exception) {
                storeError(error, e.message ?: "Не удалось загрузить акты")
            } finally {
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
 * Performs the same load under an internal name, with the same preconditions and the same holders.
 */
internal fun loadTransferActs(
    session: Session?,
    state: WarehouseUiState,
    scope: CoroutineScope,
    api: WarehouseApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    search: MutableState<String>,
    acts: MutableState<List<JSONObject>>
) = loadActs(session, state, scope, api, loading, error, search, acts)

/**
 * Nothing happens without a session; the work after the launch is done by runCreateTransferAct
 * using the screen's holders.
 */
private fun createAct(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selected: MutableState<JSONObject?>
) {
    if (session == null) return
    scope.launch {
        runCreateTransferAct(api, session, loading, error, selected)
    }
}

/**
 * Setting selected makes TransferActsScreen compose TransferActEditor for that act.
 */
private fun selectAct(act: JSONObject, selected: MutableState<JSONObject?>) {
    storeAct(selected, act)
}

/**
 * Nothing happens without a session. Otherwise archiveTransferAct runs on the screen's scope and
 * receives the holders it may update.
 */
private fun archiveAct(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    act: JSONObject,
    search: MutableState<String>,
    state: WarehouseUiState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    acts: MutableState<List<JSONObject>>
) {
    if (session == null) return
    scope.launch {
        archiveTransferAct(api, session, act, error, session, state, scope, loading, search, acts)
    }
}

private fun readExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun writeExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * Flips the archive fold between open and shut; ArchiveHeader and the list below it both read the
 * same flag.
 */
private fun toggleExpanded(expanded: MutableState<Boolean>) {
    writeExpanded(expanded, !readExpanded(expanded))
}

/**
 * Shows the archived count, e.g. three archived acts give Архив актов (3), followed by an icon
 * that follows expanded.
 */
@Composable
private fun RowScope.ArchiveHeader(
    archivedActs: List<JSONObject>,
    expanded: MutableState<Boolean>
) {
    Text("Архив актов (${archivedActs.size})")
    Icon(if (readExpanded(expanded)) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
}

/**
 * Works the same way as selectAct, because archived acts open in the same editor.
 */
private fun selectArchivedAct(act: JSONObject, selected: MutableState<JSONObject?>) {
    storeAct(selected, act)
}

/**
 * Follows the same pattern as archiveAct, but calls restoreTransferAct.
 */
private fun restoreAct(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    act: JSONObject,
    search: MutableState<String>,
    state: WarehouseUiState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    acts: MutableState<List<JSONObject>>
) {
    if (session == null) return
    scope.launch {
        restoreTransferAct(api, session, act, error, session, state, scope, loading, search, acts)
    }
}

/**
 * action is movement or writeoff from the chips, and destination is the chosen location id or
 * null. data is the output of buildData, and finalize is true only from the conduct button.
 */
private fun saveAct(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    act: JSONObject,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selected: MutableState<JSONObject?>,
    state: WarehouseUiState,
    search: MutableState<String>,
    acts: MutableState<List<JSONObject>>,
    action: String,
    destination: String?,
    data: JSONObject,
    finalize: Boolean
) {
    if (session == null) return
    scope.launch {
        runTransferActUpdate(api, session, act, action, destination, data, finalize, loading, error, selected, session, state, scope, search, acts)
    }
}

/**
 * A missing id makes getString throw inside runCatching, so it is reported like any failed call.
 * loading is not set here; the reload after a successful delete sets it.
 */
private fun deleteAct(
    session: Session?,
    scope: CoroutineScope,
    api: WarehouseApi,
    act: JSONObject,
    selected: MutableState<JSONObject?>,
    state: WarehouseUiState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    acts: MutableState<List<JSONObject>>,
    search: MutableState<String>
) {
    if (session == null) return
    scope.launch {
        // A deleted draft closes the editor and the list is reloaded; a failure only records its message.
        runCatching { api.deleteTransferAct(session, act.getString("id")) }
            .onSuccess {
                selected.setSelected(null)
                loadActs(session, state, scope, api, loading, error, search, acts)
            }
            .onFailure { storeError(error, it.message) }
    }
}

/**
 * preview is true from the draft preview button and false from the DOCX button of a conducted act.
 * The act's external number names the file.
 */
private fun openActDocument(
    session: Session?,
    scope: CoroutineScope,
    activity: ComponentActivity,
    api: WarehouseApi,
    act: JSONObject,
    error: MutableState<String?>,
    preview: Boolean
) {
    if (session == null) return
    scope.launch {
        // Cancellation is rethrown, so a cancelled coroutine ends instead of showing an error; any
        // other failure only sets the message.
        runCatching { api.transferActDocument(session, act.getString("id"), preview) }
            .onSuccess { openTransferActDocument(activity, it, actExternalNumber(act), preview) }
            .onFailure { if (it is CancellationException) throw it; storeError(error, it.message) }
    }
}

private fun storeActs(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

internal fun storeAct(state: MutableState<JSONObject?>, act: JSONObject) {
    state.value = act
}

private fun storeSearch(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Passing null clears the message shown under the list.
 */
internal fun storeError(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * These internal extension setters have the same effect as assigning value directly.
 */
internal fun MutableState<Boolean>.setLoading(value: Boolean) {
    this.value = value
}

internal fun MutableState<String?>.setError(value: String?) {
    this.value = value
}

internal fun MutableState<JSONObject?>.setSelected(value: JSONObject?) {
    this.value = value
}
