/*
 * Shows the warehouse equipment catalog in two views over one set of instances: model groups with
 * stock counts, and single instances with their numbers. EquipmentCatalogScreen rebuilds
 * everything from WarehouseUiState on every recomposition. It first narrows instances by location.
 * From that set it builds the instance list, filtered by the selected model and the query, and the
 * group list, filtered by the query against model name and SKU. View, query, selected model and
 * location are remembered MutableState values, and a tap on a group row writes the view, query and
 * model holders directly. Rows, keys, content types and click handlers are small classes that
 * implement function types, each holding its list and reading it by index.
 */
package ru.jalrevia.warehouse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun EquipmentCatalogScreen(
    state: WarehouseUiState,
    vm: WarehouseViewModel,
    openProfile: () -> Unit,
) {
    // System back calls the same vm.back as the header buttons; the local filters are left as they
    // are.
    BackHandler(onBack = vm::back)
    // These three are kept as holders, not only delegated, because the group row classes receive
    // them and write to them when a group is tapped.
    val catalogViewState = remember { mutableStateOf(CatalogView.EQUIPMENT) }
    val queryState = remember { mutableStateOf("") }
    val selectedModelIdState = remember { mutableStateOf<String?>(null) }
    var catalogView by catalogViewState
    var query by queryState
    var selectedLocationId by remember { mutableStateOf<String?>(null) }
    var selectedModelId by selectedModelIdState
    var locationMenuExpanded by remember { mutableStateOf(false) }
    // Only locations whose kind is exactly "warehouse" are offered in the dropdown. The dropdown
    // is the only place selectedLocationId is set, so it is always null or one of these ids.
    val warehouses = state.locations.filter { it.kind == "warehouse" }
    val warehouseIds = warehouses.mapTo(mutableSetOf()) { it.id }
    // With no location chosen, an instance counts only if its locationId belongs to a
    // warehouse-kind location; a chosen location matches by exact id. Both views are built from
    // this set.
    val availableEquipment = state.equipment.filter { item ->
        selectedLocationId?.let { item.locationId == it } ?: (item.locationId in warehouseIds)
    }
    val modelsById = state.models.associateBy { it.id }
    // The trimmed query drives all filtering, chip states and labels, so a query of spaces counts
    // as blank even though the text field still shows it.
    val catalogQuery = query.trim()
    // Instance list: the model filter applies first, then the query. On the "stable" and
    // "warehouse-beta" channels the query goes to SearchMatcher with serial, inventory number,
    // model name and location name. On other channels it is a case-insensitive substring test on
    // serial or inventory number only, with null fields treated as empty.
    val equipment = availableEquipment.filter {
        (selectedModelId == null || it.modelId == selectedModelId) &&
            (catalogQuery.isBlank() || (if (BuildConfig.BUILD_CHANNEL in setOf("stable", "warehouse-beta")) SearchMatcher.matches(
                catalogQuery,
                it.serialNumber,
                it.inventoryNumber,
                it.modelName,
                it.locationName,
            ) else it.serialNumber.orEmpty().contains(catalogQuery, ignoreCase = true) ||
                it.inventoryNumber.orEmpty().contains(catalogQuery, ignoreCase = true)))
    }
    // Groups come from availableEquipment, so selectedModelId never hides a group. Example: three
    // instances of one model at locations "B", null and "A", with serials "X", null and " ", give
    // quantity 3, serialCount 1 (blank serials are not counted) and locations "A, B".
    val groupedEquipment = availableEquipment
        .groupBy { it.modelId }
        .mapNotNull { (modelId, items) ->
            val equipmentModel = modelsById[modelId] ?: return@mapNotNull null
            // Only the model's name and SKU are matched here, never the instance fields. A query
            // can therefore find instances but no groups, or the other way round.
            val modelMatches = catalogQuery.isBlank() ||
                if (BuildConfig.BUILD_CHANNEL in setOf("stable", "warehouse-beta")) {
                    SearchMatcher.matches(catalogQuery, equipmentModel.name, equipmentModel.sku)
                } else {
                    equipmentModel.name.contains(catalogQuery, ignoreCase = true) ||
                        equipmentModel.sku.orEmpty().contains(catalogQuery, ignoreCase = true)
                }
            if (!modelMatches) return@mapNotNull null
            // Positional arguments: model, quantity, serialCount, then the distinct, sorted,
            // comma-joined location names.
            EquipmentStockGroup(
                equipmentModel,
                items.size,
                items.count { !it.serialNumber.isNullOrBlank() },
                items.mapNotNull { it.locationName }.distinct().sorted().joinToString(", "),
            )
        }
        .sortedBy { it.model.name }
    // The keys are sizes rather than the lists, so the effect reruns when a count, the query or
    // the location changes. With a non-blank query it moves to whichever view has results when the
    // other view is empty. If both views have results or both are empty, the current view stays.
    LaunchedEffect(catalogQuery, selectedLocationId, groupedEquipment.size, equipment.size) {
        if (catalogQuery.isNotBlank()) {
            when {
                groupedEquipment.isNotEmpty() && equipment.isEmpty() -> catalogView = CatalogView.EQUIPMENT
                equipment.isNotEmpty() && groupedEquipment.isEmpty() -> catalogView = CatalogView.SERIALS
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        // The title depends on the build channel and the subtitle on whether the app is online.
        // Both header buttons call vm.back, and the action button is disabled while offline.
        WarehouseHeader(
            title = if (BuildConfig.BUILD_CHANNEL in setOf("stable", "warehouse-beta")) "Справочник" else "Оборудование",
            subtitle = if (state.online) "Остатки по складам" else "Сохранённая офлайн-база",
            openProfile = openProfile,
            navigation = {
                IconButton(onClick = vm::back) {
                    Icon(Icons.Filled.Warehouse, contentDescription = "Назад")
                }
            },
            action = {
                IconButton(onClick = vm::back, enabled = state.online) {
                    Icon(Icons.Filled.Warehouse, contentDescription = "Назад")
                }
            },
        )
        // The banner appears only when the test server is selected.
        if (state.serverOption == ServerOption.TEST) {
            TestEnvironmentBanner()
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.Top) {
            ConnectionBadge(state.online, state.lastSync)
            Spacer(Modifier.height(WarehouseSpacing.control))
            Box {
                OutlinedButton(onClick = { locationMenuExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.Warehouse, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    // Shows the chosen warehouse's name, or "Все склады" when nothing is chosen.
                    Text(
                        warehouses.firstOrNull { it.id == selectedLocationId }?.name ?: "Все склады",
                        modifier = Modifier.weight(1f),
                    )
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
                }
                DropdownMenu(expanded = locationMenuExpanded, onDismissRequest = { locationMenuExpanded = false }) {
                    DropdownMenuItem(text = { Text("Все склады") }, onClick = {
                        selectedLocationId = null
                        locationMenuExpanded = false
                    })
                    warehouses.forEach { location ->
                        DropdownMenuItem(text = { Text(location.name) }, onClick = {
                            selectedLocationId = location.id
                            locationMenuExpanded = false
                        })
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Any edit to the query also drops the model filter, so a model picked from a group
            // never narrows a new search.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    selectedModelId = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (BuildConfig.BUILD_CHANNEL in setOf("stable", "warehouse-beta")) "Поиск во всех складах" else "Поиск по серийным номерам или РЧ-тегам") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing the query resets the model filter in the same step, as typing
                        // does.
                        IconButton(onClick = { query = ""; selectedModelId = null }) {
                            Icon(Icons.Filled.Clear, contentDescription = "Очистить поиск")
                        }
                    }
                },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This chip is disabled only when a non-blank query leaves no groups. Choosing it
                // also drops the model filter.
                FilterChip(
                    selected = catalogView == CatalogView.EQUIPMENT,
                    onClick = {
                        catalogView = CatalogView.EQUIPMENT
                        selectedModelId = null
                    },
                    modifier = Modifier.weight(1f),
                    enabled = catalogQuery.isBlank() || groupedEquipment.isNotEmpty(),
                    label = { Text(if (catalogQuery.isBlank()) "Оборудование" else "Оборудование · ${groupedEquipment.size}") },
                    leadingIcon = { Icon(Icons.Filled.Warehouse, contentDescription = null) },
                )
                // This chip keeps the model filter, so a user can move back and forth to the
                // narrowed instance list. It is disabled when a non-blank query leaves no
                // instances.
                FilterChip(
                    selected = catalogView == CatalogView.SERIALS,
                    onClick = { catalogView = CatalogView.SERIALS },
                    modifier = Modifier.weight(1f),
                    enabled = catalogQuery.isBlank() || equipment.isNotEmpty(),
                    label = { Text(if (catalogQuery.isBlank()) "Серийные номера" else "Номера · ${equipment.size}") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                )
            }
            // The chip is shown only while a model filter is active. Tapping anywhere on it clears
            // the filter. The name is empty if the id is no longer in modelsById.
            selectedModelId?.let { selected ->
                Spacer(Modifier.height(8.dp))
                InputChip(
                    selected = true,
                    onClick = { selectedModelId = null },
                    label = { Text(modelsById[selected]?.name.orEmpty()) },
                    trailingIcon = { Icon(Icons.Filled.Clear, contentDescription = "Сбросить фильтр") },
                )
            }
            Spacer(Modifier.height(8.dp))
            // In the equipment view the instance count is availableEquipment, so it is not reduced
            // by the query. Example: 5 instances across 2 models, and the query matches only one
            // model; the line reads types 1, instances 5.
            Text(
                if (catalogView == CatalogView.EQUIPMENT) {
                    "Типов: ${groupedEquipment.size} · экземпляров: ${availableEquipment.size}"
                } else {
                    "Экземпляров: ${equipment.size}"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (catalogView == CatalogView.EQUIPMENT) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Group keys are model ids, which are unique because the groups come from groupBy
                // on modelId. Every row gets a null content type.
                items(
                    groupedEquipment.size,
                    key = { groupedEquipment[it].model.id },
                    contentType = EquipmentCatalogGroupContentType(EquipmentCatalogNoContentType, groupedEquipment),
                ) { EquipmentCatalogGroupContent(groupedEquipment, catalogViewState, selectedModelIdState, queryState).invoke(this, it) }
                // The empty message is added as an extra item after zero rows, so it sits inside
                // the same scrolling list.
                if (groupedEquipment.isEmpty()) {
                    item { EmptyCatalogMessage() }
                }
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Rows are keyed by EquipmentListItem.id. Compose lazy lists reject duplicate
                // keys, so ids must be unique within the filtered list.
                items(
                    equipment.size,
                    key = EquipmentCatalogItemKey(EquipmentListItem::id, equipment),
                    contentType = EquipmentCatalogItemContentType(EquipmentCatalogNoContentType, equipment),
                ) { EquipmentCatalogItemContent(equipment, vm).invoke(this, it) }
                if (equipment.isEmpty()) {
                    item { EmptyCatalogMessage() }
                }
            }
        }
    }
}

@Composable
internal fun EmptyCatalogMessage() {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Text(
            "Ничего не найдено в выбранной области. Очистите фильтр или измените поиск.",
            Modifier.padding(12.dp),
        )
    }
}

/**
 * Private to this file; locations holds names already joined into one string.
 */
private data class EquipmentStockGroup(
    val model: EquipmentModel,
    val quantity: Int,
    val serialCount: Int,
    val locations: String
)

/**
 * Draws one group row as a clickable card. It holds the screen's state holders so the click can
 * change the view, query and model filter.
 */
private class EquipmentCatalogGroupContent(
    private val items: List<EquipmentStockGroup>,
    private val viewState: MutableState<CatalogView>,
    private val modelIdState: MutableState<String?>,
    private val queryState: MutableState<String>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the items() call built over this same list, so it stays within
        // bounds.
        val group = items[index]
        // The click handler is kept across recompositions while the group stays the same
        val onClick = remember(group) {
            EquipmentCatalogGroupClick(group, viewState, modelIdState, queryState)
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
        ) { EquipmentCatalogGroupCardContent(group).invoke() }
    }
}

/**
 * Adapts a per-group content-type function to the index-based form items() expects.
 */
private class EquipmentCatalogGroupContentType(
    private val contentType: (EquipmentStockGroup) -> Any?,
    private val items: List<EquipmentStockGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Narrows the instance view to the tapped type.
 */
private class EquipmentCatalogGroupClick(
    private val stock: EquipmentStockGroup,
    viewState: MutableState<CatalogView>,
    modelIdState: MutableState<String?>,
    queryState: MutableState<String>
) : () -> Unit {
    /**
     * These delegates read and write the screen's own MutableState objects, so assignments here
     * recompose the screen.
     */
    private var catalogView by viewState
    private var selectedModelId by modelIdState
    private var query by queryState

    /**
     * The query is cleared so the instance list shows every instance of the model in the current
     * location scope. Because the query becomes blank, the screen's LaunchedEffect then makes no
     * view switch.
     */
    override fun invoke() {
        selectedModelId = stock.model.id
        query = ""
        catalogView = CatalogView.SERIALS
    }
}

/**
 * A type's card: name, article, serial count, locations and quantity.
 */
private class EquipmentCatalogGroupCardContent(private val stock: EquipmentStockGroup) {
    @Composable
    fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stock.model.name, fontWeight = FontWeight.SemiBold)
                // The SKU line appears only when the model has one.
                stock.model.sku?.let { Text("Артикул · $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                // The serial line is hidden at zero, so models with no serialized instances show
                // no count.
                if (stock.serialCount > 0) {
                    Text(
                        "Серийных номеров: ${stock.serialCount}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The joined location names are cut to two lines, so long lists are truncated.
                Text(
                    stock.locations,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The quantity counts every instance of the model in the current scope, including
            // those without serials.
            Text("Кол-во: ${stock.quantity}", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws one instance row as a clickable card that opens that instance through the view model.
 */
private class EquipmentCatalogItemContent(
    private val items: List<EquipmentListItem>,
    private val vm: WarehouseViewModel
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click handler is kept across recompositions while the view model and item stay the same
        val onClick = remember(vm, item) { EquipmentCatalogItemClick(vm, item) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
        ) { EquipmentCatalogItemCardContent(item).invoke() }
    }
}

/**
 * Adapts a per-instance content-type function to the index-based form; with
 * EquipmentCatalogNoContentType it returns null for every row.
 */
private class EquipmentCatalogItemContentType(
    private val contentType: (EquipmentListItem) -> Any?,
    private val items: List<EquipmentListItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Maps an index to a key by applying the key function to the instance at that index, here its id.
 */
private class EquipmentCatalogItemKey(
    private val key: (EquipmentListItem) -> Any,
    private val items: List<EquipmentListItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Gives every row a null content type, so all rows share one type.
 */
private object EquipmentCatalogNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Opens the instance's card.
 */
private class EquipmentCatalogItemClick(
    private val vm: WarehouseViewModel,
    private val item: EquipmentListItem
) : () -> Unit {
    override fun invoke() {
        // Only the id is passed, so the view model looks up everything else itself.
        vm.openEquipment(item.id)
    }
}

/**
 * An instance's card: serial or name, then the numbers and the warehouse it stands at.
 */
private class EquipmentCatalogItemCardContent(private val item: EquipmentListItem) {
    @Composable
    fun invoke() {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title falls back from serial to model name to a fixed placeholder. The serial or
            // name can then appear again on its own line below.
            Text(item.serialNumber ?: item.modelName ?: "Экземпляр без серийного номера", maxLines = 1)
            item.modelName?.let { Text("Наименование · $it", maxLines = 2) }
            item.serialNumber?.let { Text("Серийный номер · $it", maxLines = 1) }
            item.inventoryNumber?.let { Text("Инвентарный номер · $it", maxLines = 1) }
            item.locationName?.let { Text("Склад · $it", maxLines = 1) }
        }
    }
}
