/*
 * Shows the vehicle fleet as one Compose page: a searchable list loaded through WarehouseApi, a
 * detail section for the selected vehicle with its service records, and dialogs to create, edit or
 * delete a vehicle, set its maintenance schedule, add a record and view statistics. All screen
 * state lives in remembered MutableState values inside VehiclesScreen. Those values are passed
 * into top-level helpers that run requests on Dispatchers.IO and write results back into the same
 * states. Each dialog opens when its own flag or object is set and closes when it is reset, and a
 * successful write is followed by a reload of the list and of the selected vehicle.
 */
package ru.jalrevia.warehouse

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.time.LocalDate

/**
 * Which dialog shows depends on creating, editing, maintenance, addingRecord and statistics. The
 * vehicle that the detail section, the photo picker, the add-record dialog and the statistics
 * dialog work on is the one held in selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VehiclesScreen(
    state: WarehouseUiState,
    vm: WarehouseViewModel,
    activity: ComponentActivity,
    openProfile: () -> Unit
) {
    // A null session disables every request path on this screen: the initial load, the refresh
    // button, the selection refresh and launchAction all check it first.
    val session = state.session
    // One WarehouseApi instance is kept for as long as the screen stays in composition.
    val api = remember { WarehouseApi() }
    val scope = rememberCoroutineScope()
    // The list is replaced as a whole list on each load or refresh and is never changed in place,
    // so Compose sees every change.
    val vehicles = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // editing non-null opens the edit form for that vehicle, creating true opens an empty create
    // form, and maintenance non-null opens the schedule dialog for that vehicle.
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val creating = remember { mutableStateOf(false) }
    val maintenance = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    // Both dialog flags take effect only while a vehicle is selected, because their dialogs also
    // require selected to be non-null.
    val addingRecord = remember { mutableStateOf(false) }
    val statistics = remember { mutableStateOf(false) }
    // Every vehicle action runs on Dispatchers.IO; without a session nothing runs.
    val launchAction: (suspend (Session) -> Unit) -> Unit = { action ->
        if (session != null) scope.launch(Dispatchers.IO) { action(session) }
    }
    // The target vehicle is read from selected when the picker returns, not when it was opened. A
    // cancelled pick gives a null uri, and then nothing is uploaded.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val vehicle = selected.value
        if (uri != null && vehicle != null) launchAction {
            uploadVehiclePhoto(api, it, vehicle.getString("id"), uri, WarehouseContracts.version(vehicle), activity, selected, it, state, scope, loading, error, vehicles)
        }
    }

    // Keyed on the server address and connectivity, so the list reloads when either changes. Going
    // offline restarts the effect too, but loadVehicles then returns at once and the old list
    // stays.
    LaunchedEffect(session?.baseUrl, state.online) {
        if (session != null) loadVehicles(session, state, scope, loading, error, api, vehicles)
    }

    // While a dialog is open its error shows there instead of on the page.
    val dialogOpen = creating.value || editing.value != null || maintenance.value != null || addingRecord.value

    FullPage(
        title = "Автомобили",
        subtitle = "Парк, ТО и ремонты",
        state = state,
        onBack = { vm.back() },
        openProfile = openProfile
    ) {
        // For example, a failed add-record request shows its message inside the open dialog and
        // not here, because dialogOpen is true.
        if (!dialogOpen) error.value?.let { Text(it, color = WarningRed) }
        selected.value?.let { vehicle ->
            // A new vehicle carries an empty maintenance object until its schedule is set.
            val schedule = vehicle.optJSONObject("maintenance")?.takeIf { it.has("interval_km") }
            Section(
                title = vehicle.optString("name"),
                subtitle = vehicleSubtitle(vehicle),
                action = {
                    TextButton(
                        onClick = {
                            selected.value = null
                            statistics.value = false
                        },
                        content = ComposableSingletonsVehiclesScreenKt.closeButtonContent
                    )
                }
            ) {
                // optLong gives 0 for a vehicle without mileage. The photo state depends only on
                // whether photo_url is null or missing.
                Text(
                    text = "Пробег: ${vehicle.optLong("mileage")} км · " + if (vehicle.isNull("photo_url")) "фото нет" else "фото загружено",
                    color = Muted,
                    fontSize = 13.sp
                )
                Text(
                    text = if (schedule == null) "Регламент ТО не задан" else "ТО каждые ${schedule.optInt("interval_km")} км или ${schedule.optInt("interval_days")} дн.",
                    color = Muted,
                    fontSize = 13.sp
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            error.value = null
                            editing.value = vehicle
                        },
                        content = ComposableSingletonsVehiclesScreenKt.editButtonContent
                    )
                    OutlinedButton(
                        onClick = { photoPicker.launch("image/*") },
                        content = ComposableSingletonsVehiclesScreenKt.photosButtonContent
                    )
                    OutlinedButton(
                        onClick = {
                            error.value = null
                            maintenance.value = vehicle
                        },
                        content = ComposableSingletonsVehiclesScreenKt.maintenanceScheduleButtonContent
                    )
                    OutlinedButton(
                        onClick = { statistics.value = true },
                        content = ComposableSingletonsVehiclesScreenKt.statisticsButtonContent
                    )
                    OutlinedButton(
                        onClick = {
                            error.value = null
                            addingRecord.value = true
                        },
                        content = ComposableSingletonsVehiclesScreenKt.addRecordButtonContent
                    )
                }
                // Dates are compared as strings, which matches chronological order for yyyy-MM-dd
                // values. A record without a date sorts as an empty string and so lands last.
                vehicleRecords(vehicle).sortedByDescending { it.optString("date") }.forEach { record ->
                    HorizontalDivider()
                    Text(
                        text = "${record.optString("date")} · ${recordKindLabel(record)} · ${record.optInt("mileage")} км · ${"%.2f".format(record.optDouble("cost", 0.0))} ₽",
                        fontWeight = FontWeight.SemiBold
                    )
                    record.optString("description").takeIf { it.isNotBlank() }?.let { Text(it, color = Muted, fontSize = 13.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            onClick = { launchAction { openVehicleDocument(api, it, vehicle, record, activity, error) } },
                            content = ComposableSingletonsVehiclesScreenKt.openPdfButtonContent
                        )
                        TextButton(
                            onClick = { launchAction { deleteVehicleRecord(api, it, vehicle, record, it, scope, vehicles, selected, error, loading, state) } },
                            content = ComposableSingletonsVehiclesScreenKt.deleteButtonContent
                        )
                    }
                }
            }
        }

        // Filtering is redone on every recomposition from the full list, so a reload or an edit to
        // the search text updates the view without any extra step.
        val filtered = vehicles.value.filter {
            SearchMatcher.matches(search.value, it.optString("name"), it.optString("plate_number"), it.optString("vin"))
        }
        Section(
            title = "Список автомобилей",
            subtitle = "${filtered.size} записей",
            action = {
                IconButton(
                    onClick = { if (session != null) loadVehicles(session, state, scope, loading, error, api, vehicles) },
                    content = ComposableSingletonsVehiclesScreenKt.refreshIcon
                )
            }
        ) {
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                label = ComposableSingletonsVehiclesScreenKt.searchLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Clearing editing makes VehicleForm get a null vehicle, so the form opens empty and
            // without a delete button.
            Button(
                onClick = {
                    error.value = null
                    editing.value = null
                    creating.value = true
                },
                content = ComposableSingletonsVehiclesScreenKt.addVehicleButtonContent
            )
            if (loading.value) Text("Загружаем автомобили...", color = Muted, fontSize = 13.sp)
            // The empty message also shows when the search hides every vehicle, or when the list
            // has never loaded because the app is offline.
            if (filtered.isEmpty() && !loading.value) Text("Автомобилей пока нет.", color = Muted, fontSize = 13.sp)
            filtered.forEach { vehicle ->
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Canvas,
                    border = BorderStroke(1.dp, Border),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The list entry shows at once; the full vehicle with its records replaces it.
                            selected.value = vehicle
                            statistics.value = false
                            // The fetched copy also replaces this vehicle's entry in the list, so
                            // list and detail stay the same object.
                            if (session != null) refreshSelected(session, scope, api, vehicles, selected, error, vehicle.getString("id"))
                        }
                ) {
                    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(vehicle.optString("name"), fontWeight = FontWeight.SemiBold)
                        Text(vehicleSubtitle(vehicle), color = Muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }

    // If editing is set, the form opens in edit mode even when creating is also true. The dismiss
    // action clears both.
    if (creating.value || editing.value != null) {
        val vehicle = editing.value
        VehicleForm(
            vehicle = vehicle,
            error = error.value,
            onSave = { payload ->
                launchAction { saveVehicle(it, it, scope, api, vehicles, editing, selected, creating, loading, error, state, payload) }
            },
            onDelete = vehicle?.let {
                { launchAction { s -> deleteVehicle(api, s, it, s, scope, vehicles, selected, error, loading, editing, state) } }
            },
            onDismiss = {
                creating.value = false
                editing.value = null
            }
        )
    }

    maintenance.value?.let { vehicle ->
        val schedule = vehicle.optJSONObject("maintenance") ?: JSONObject()
        // Keyed on the vehicle, so opening the dialog for another vehicle resets both fields.
        // optString returns "" for a missing interval.
        val km = remember(vehicle) { mutableStateOf(schedule.optString("interval_km")) }
        val days = remember(vehicle) { mutableStateOf(schedule.optString("interval_days")) }
        AlertDialog(
            onDismissRequest = { maintenance.value = null },
            title = { Text(vehicle.optString("name")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LabeledTextField(km.value, { km.value = it }, "Интервал, км", keyboard = KeyboardType.Number)
                    LabeledTextField(days.value, { days.value = it }, "Интервал, дней", keyboard = KeyboardType.Number)
                    error.value?.let { Text(it, color = WarningRed) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The other schedule fields (last service) go back unchanged.
                        val data = JSONObject(schedule.toString())
                            .put("interval_km", km.value.trim().toIntOrNull() ?: 0)
                            .put("interval_days", days.value.trim().toIntOrNull() ?: 0)
                        launchAction { updateVehicleMaintenance(api, it, vehicle, data, maintenance, selected, it, state, scope, loading, error, vehicles) }
                    },
                    content = ComposableSingletonsVehiclesScreenKt.saveButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { maintenance.value = null }, content = ComposableSingletonsVehiclesScreenKt.cancelButtonContent)
            }
        )
    }

    // Read once per composition. Both the add-record dialog and the statistics dialog work on this
    // vehicle, so after refreshSelected replaces it, the statistics show the new records.
    val current = selected.value
    if (addingRecord.value && current != null) {
        VehicleRecordDialog(
            error = error.value,
            onAdd = { data ->
                launchAction { s ->
                    val vehicleId = current.getString("id")
                    runCatching {
                        api.addVehicleRecord(s, vehicleId, data, WarehouseContracts.version(current))
                    }.onSuccess {
                        addingRecord.value = false
                        refreshSelected(s, scope, api, vehicles, selected, error, vehicleId)
                        loadVehicles(s, state, scope, loading, error, api, vehicles)
                    }.onFailure { error.value = it.message }
                }
            },
            onDismiss = { addingRecord.value = false }
        )
    }

    if (statistics.value && current != null) {
        VehicleStatisticsDialog(current, onDismiss = { statistics.value = false })
    }
}

/**
 * Launches the list request; offline nothing is requested and the list stays as it was.
 */
internal fun loadVehicles(
    current: Session,
    state: WarehouseUiState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: WarehouseApi,
    vehicles: MutableState<List<JSONObject>>
) {
    // Offline, neither loading nor error is touched, so an earlier error message stays visible.
    if (!state.online) return
    scope.launch(Dispatchers.IO) {
        // runCatching catches the request failure, so loading always returns to false and the
        // spinner text disappears whether the load succeeds or fails.
        loading.value = true
        error.value = null
        runCatching { api.listVehicles(current) }
            .onSuccess { vehicles.value = it }
            .onFailure { error.value = it.message }
        loading.value = false
    }
}

/**
 * Reloads one vehicle into selected and into its place in the list.
 */
internal fun refreshSelected(
    current: Session,
    scope: CoroutineScope,
    api: WarehouseApi,
    vehicles: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    error: MutableState<String?>,
    vehicleId: String
) {
    scope.launch(Dispatchers.IO) {
        runCatching { api.getVehicle(current, vehicleId) }
            .onSuccess { fresh ->
                selected.value = fresh
                // Entries are matched by their id string. If the vehicle is not in the list, the
                // list keeps the same entries and the fresh copy appears only in selected.
                vehicles.value = vehicles.value.map { if (it.optString("id") == vehicleId) fresh else it }
            }
            .onFailure { error.value = it.message }
    }
}

/**
 * Writes the PDF into cache/documents and opens it through a content URI from FileProvider. mkdirs
 * does nothing if the directory exists, and a file with the same name is overwritten.
 */
internal fun openVehiclePdf(activity: ComponentActivity, bytes: ByteArray, name: String) {
    val directory = File(activity.cacheDir, "documents").apply { mkdirs() }
    // Replacing slashes keeps the file inside the documents directory. For example, "act/12.pdf"
    // becomes "act-12.pdf".
    val file = File(directory, name.replace('/', '-'))
    file.writeBytes(bytes)
    // The authority must match a FileProvider declared for the app, with paths that cover this
    // cache directory, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
    // Called from the IO coroutine, so the viewer is started on the main thread; a phone with no
    // PDF viewer leaves the screen as it is.
    activity.runOnUiThread {
        // The read-permission flag lets the external viewer open the content URI of the cached
        // file.
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }
}

/**
 * Blank parts are dropped before joining. For example, plate "A1" and VIN "X9" give "A1 · VIN X9",
 * a blank VIN gives "A1", and both blank give "".
 */
private fun vehicleSubtitle(vehicle: JSONObject): String =
    listOf(vehicle.optString("plate_number"), vehicle.optString("vin").takeIf { it.isNotBlank() }?.let { "VIN $it" })
        .filter { !it.isNullOrBlank() }
        .joinToString(" · ")

/**
 * A vehicle without a records array gives an empty list, and array entries that are not objects
 * are skipped.
 */
private fun vehicleRecords(vehicle: JSONObject): List<JSONObject> {
    val records = vehicle.optJSONArray("records") ?: return emptyList()
    return (0 until records.length()).mapNotNull { records.optJSONObject(it) }
}

/**
 * Any kind other than "repair", including a missing kind, is shown as maintenance. The statistics
 * counts follow the same rule.
 */
private fun recordKindLabel(record: JSONObject): String =
    if (record.optString("kind") == "repair") "Ремонт" else "ТО"

/**
 * Create form when vehicle is null, edit form otherwise; only the edit form offers deletion.
 */
@Composable
private fun VehicleForm(
    vehicle: JSONObject?,
    error: String?,
    onSave: (JSONObject) -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Keyed on the vehicle, so switching to another vehicle refills the fields. In create mode all
    // three fields start empty.
    val name = remember(vehicle) { mutableStateOf(vehicle?.optString("name").orEmpty()) }
    val plate = remember(vehicle) { mutableStateOf(vehicle?.optString("plate_number").orEmpty()) }
    val vin = remember(vehicle) { mutableStateOf(vehicle?.optString("vin").orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(vehicle?.optString("name") ?: "Новый автомобиль") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledTextField(name.value, { name.value = it }, "Название")
                LabeledTextField(plate.value, { plate.value = it }, "Госномер", monospace = true)
                LabeledTextField(vin.value, { vin.value = it }, "VIN", monospace = true)
                error?.let { Text(it, color = WarningRed) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        JSONObject()
                            .put("name", name.value.trim())
                            .put("plate_number", plate.value.trim())
                            .put("vin", vin.value.trim())
                    )
                },
                content = ComposableSingletonsVehiclesScreenKt.saveEditButtonContent
            )
        },
        dismissButton = {
            Row {
                if (onDelete != null) TextButton(onClick = onDelete, content = ComposableSingletonsVehiclesScreenKt.deleteEditButtonContent)
                TextButton(onClick = onDismiss, content = ComposableSingletonsVehiclesScreenKt.cancelEditButtonContent)
            }
        }
    )
}

@Composable
private fun VehicleRecordDialog(
    error: String?,
    onAdd: (JSONObject) -> Unit,
    onDismiss: () -> Unit
) {
    // Not keyed: the values persist while the dialog is shown. Closing it removes it from
    // composition, so reopening starts again from today's date in yyyy-MM-dd form and empty
    // fields.
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val kind = remember { mutableStateOf("maintenance") }
    val mileage = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val cost = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsVehiclesScreenKt.newRecordDialogTitle,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two chips keep kind at exactly one of the two values the rest of the
                    // file checks for.
                    FilterChip(kind.value == "maintenance", { kind.value = "maintenance" }, { Text("ТО") })
                    FilterChip(kind.value == "repair", { kind.value = "repair" }, { Text("Ремонт") })
                }
                // The date is free text. It is sent trimmed but not validated, and an unparseable
                // date later drops out of the daily journal.
                LabeledTextField(date.value, { date.value = it }, "Дата")
                LabeledTextField(mileage.value, { mileage.value = it }, "Пробег, км", keyboard = KeyboardType.Number)
                LabeledTextField(description.value, { description.value = it }, "Описание работ", minLines = 2)
                LabeledTextField(cost.value, { cost.value = it }, "Стоимость, ₽", keyboard = KeyboardType.Decimal)
                error?.let { Text(it, color = WarningRed) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onAdd(
                        JSONObject()
                            .put("date", date.value.trim())
                            .put("kind", kind.value)
                            .put("mileage", mileage.value.trim().toIntOrNull() ?: 0)
                            .put("description", description.value.trim())
                            .put("cost", cost.value.trim().replace(',', '.').toDoubleOrNull() ?: 0.0)
                    )
                },
                content = ComposableSingletonsVehiclesScreenKt.addButtonContent
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsVehiclesScreenKt.cancelAddButtonContent)
        }
    )
}

/**
 * Totals over all the vehicle's records; the journal groups the last 30 days' records by date.
 */
@Composable
private fun VehicleStatisticsDialog(vehicle: JSONObject, onDismiss: () -> Unit) {
    // Recomputed from the vehicle on each composition, so the figures follow any refresh of
    // selected while the dialog is open.
    val records = vehicleRecords(vehicle)
    val journal = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(vehicle.optString("name")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Maintenance is counted as the total minus repairs, so records of any other kind
                // count as maintenance, as in recordKindLabel.
                val repairs = records.count { it.optString("kind") == "repair" }
                Text("Записей: ${records.size} · ТО: ${records.size - repairs} · ремонтов: $repairs")
                Text("Затраты: ${"%.2f".format(records.sumOf { it.optDouble("cost", 0.0) })} ₽")
                // With no records maxOfOrNull is null and the line is hidden. A record without
                // mileage counts as 0.
                records.maxOfOrNull { it.optInt("mileage") }?.let { Text("Последний пробег: $it км") }
                TextButton(
                    onClick = { journal.value = !journal.value },
                    content = ComposableSingletonsVehiclesScreenKt.dailyJournalButtonContent
                )
                if (journal.value) {
                    // Subtracting 29 days makes a window of 30 calendar days that includes today.
                    // For example, on day 30 of a month, since is day 1.
                    val since = LocalDate.now().minusDays(29)
                    val days = records
                        .groupBy { it.optString("date").take(10) }
                        .filterKeys { day -> runCatching { !LocalDate.parse(day).isBefore(since) }.getOrDefault(false) }
                        .toSortedMap(reverseOrder())
                    if (days.isEmpty()) Text("За 30 дней записей нет.", color = Muted, fontSize = 13.sp)
                    days.forEach { (day, items) ->
                        Text("$day: ${items.size} зап. · ${"%.2f".format(items.sumOf { it.optDouble("cost", 0.0) })} ₽", fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsVehiclesScreenKt.closeStatisticsButtonContent)
        }
    )
}
