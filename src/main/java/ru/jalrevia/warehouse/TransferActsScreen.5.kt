package ru.jalrevia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Transfer act editor: the act header fields, the equipment picker with its search and
// checkboxes, the movement and write-off filter chips, the destination dropdown and the
// confirmation row.
@Composable private fun TransferActEditor(
    repo: OfficeRepo,
    org: Organization,
    act: TransferAct?,
    forcedKind: String?,
    canConfirm: Boolean,
    onSaved: (String) -> Unit,
    onBack: () -> Unit,
) {
    val existing = act?.let { TransferDocumentSemantics.data(it) }
    // Only a new act or one still in "draft" can be edited. Every field, the picker, the chips and
    // the confirmation row follow this flag.
    val editable = act == null || act.status == "draft"
    val equipment by repo.equipmentFlow.collectAsState(initial = emptyList())
    val locations by repo.locationsFlow(org.id).collectAsState(initial = emptyList())
    // Keyed on org.id, so it runs again when the organization changes. It makes sure the
    // destination list has entries to choose from.
    LaunchedEffect(org.id) { repo.ensureDefaultLocations(org.id) }
    val equipmentSearch = remember { mutableStateOf("") }
    val actNumber = remember { mutableStateOf(existing?.actNumber ?: "") }
    // Defaults to today in LocalDate's ISO form (yyyy-MM-dd) when there is no saved act.
    val actDate = remember { mutableStateOf(existing?.date ?: LocalDate.now().toString()) }
    val city = remember { mutableStateOf(existing?.city ?: "Магадан") }
    val receivingOrg = remember { mutableStateOf(existing?.receivingOrg ?: "ООО «Образец»") }
    val recipientPosition = remember { mutableStateOf(existing?.recipientPosition ?: "") }
    val recipientName = remember { mutableStateOf(existing?.recipientName ?: "") }
    val transferOrg = remember { mutableStateOf(existing?.transferOrg ?: Release.ORG) }
    val transferPosition = remember { mutableStateOf(existing?.transferPosition ?: "") }
    val transferName = remember { mutableStateOf(existing?.transferName ?: "") }
    val basis = remember { mutableStateOf(existing?.basis ?: "") }
    val sidePositions = remember { mutableStateOf(existing?.sidePositions ?: "") }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val movementMode = remember { mutableStateOf("movement") }
    // Re-keyed on the locations list, so every new emission from the flow resets the choice. The
    // order is the act's saved location, then the default location, then the first one, then an
    // empty string while the list is still empty.
    val locationId = remember(locations) { mutableStateOf(existing?.locationId ?: locations.firstOrNull { it.isDefault }?.id ?: locations.firstOrNull()?.id.orEmpty()) }
    val confirmed = remember { mutableStateOf(existing?.confirmed ?: false) }
    ActSection("Параметры акта") {
        // The height cap gives the form its own scroll area, at most 620dp tall.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            if (!editable) AssistChip(onClick = {}, label = { Text("Завершён: редактирование запрещено") }, enabled = false)
            ActField("Номер акта", actNumber.value, { actNumber.value = it }, editable)
            ActField("Дата", actDate.value, { actDate.value = it }, editable)
            ActField("Город", city.value, { city.value = it }, editable)
            ActField("Принимающая организация", receivingOrg.value, { receivingOrg.value = it }, editable)
            ActField("Должность получателя", recipientPosition.value, { recipientPosition.value = it }, editable)
            ActField("Получатель (ФИО)", recipientName.value, { recipientName.value = it }, editable)
            ActField("Передающая организация", transferOrg.value, { transferOrg.value = it }, editable)
            ActField("Должность передающего", transferPosition.value, { transferPosition.value = it }, editable)
            ActField("ФИО передающего", transferName.value, { transferName.value = it }, editable)
            ActField("Основание или комментарий", basis.value, { basis.value = it }, editable, lines = 3)
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            Text("Оборудование из синхронизированной базы", fontWeight = FontWeight.Bold)
            OutlinedTextField(
                equipmentSearch.value,
                { equipmentSearch.value = it },
                Modifier.fillMaxWidth(),
                enabled = editable,
                label = { Text("Поиск по модели, серийному или инвентарному") },
            )
            // An empty query matches every item, because contains("") is always true. Model,
            // serial and inventory numbers are joined with spaces so one query searches all three.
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
                                // Builds a new set rather than mutating the current one, so the
                                // state change is seen and the row recomposes. add returns false
                                // when the id is already there, which turns a tap into a toggle.
                                selectedIds.value = selectedIds.value.toMutableSet().also { ids ->
                                    if (!ids.add(item.id)) ids.remove(item.id)
                                }
                            }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox sets the state it is given instead of toggling, so it
                        // cannot drift out of step with the row's own click handler.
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
                            Text(
                                listOfNotNull(item.serialNumber, item.inventoryNumber).joinToString(" · "),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            ActField(
                "Сторонние позиции",
                sidePositions.value,
                { sidePositions.value = it },
                editable,
                lines = 3,
                support = "Одна строка: наименование | единица | количество",
            )
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            Text("Складское действие", fontWeight = FontWeight.Bold)
            Row {
                FilterChip(
                    movementMode.value == "movement",
                    { movementMode.value = "movement" },
                    { Text("Перемещение") },
                    enabled = editable,
                )
                Spacer(Modifier.width(8.dp))
                FilterChip(
                    movementMode.value == "writeoff",
                    { movementMode.value = "writeoff" },
                    { Text("Списание") },
                    enabled = editable,
                )
            }
            // The destination picker appears only for a movement with at least one item ticked.
            // locationId keeps its value while the picker is hidden.
            if (movementMode.value == "movement" && selectedIds.value.isNotEmpty()) {
                // This state is created inside the conditional, so it is dropped and starts closed
                // again whenever the block leaves composition.
                val locationOpen = remember { mutableStateOf(false) }
                Box {
                    OutlinedButton(
                        { locationOpen.value = true },
                        Modifier.fillMaxWidth(),
                        enabled = editable,
                    ) {
                        // Shows the placeholder when locationId is empty or names no location in
                        // the current list.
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
            // Confirmation is offered only while the act is still editable and the caller allows
            // it.
            if (editable && canConfirm) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(confirmed.value, { confirmed.value = it })
                    Text("Подтверждаю проведение акта")
                }
            }
        }
    }
}
