package ru.jalrevia.warehouse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt: part 8 of 9 of WarehouseViewModel. It holds the parsers that turn
// JSON into equipment, model, location, custom field, operation, movement, report and profile
// objects, the equipment card and list item builders, and the JSON helper functions.
//
// Members used here but declared in other parts:
//   fun currentScope(): String
class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    internal val cache = CacheDatabase(application)
    internal val _state = MutableStateFlow(WarehouseUiState())

    internal fun makeCard(json: JSONObject): EquipmentCard {
        val equipment = parseEquipment(json)
        val scope = currentScope()
        // Model and location come from the local cache for the current scope only; a miss yields
        // null and the card shows the fallback text.
        val model = cache.get(scope, "models", equipment.modelId)?.let(::parseModel)
        val location = equipment.locationId?.let { cache.get(scope, "locations", it) }
        val customFields = cache.all(scope, "custom-fields").map(::parseCustomField).associateBy { it.id }

        val values = mutableMapOf<String, String>()
        model?.connectorType?.let { values["Тип разъёма"] = it }
        model?.description?.let { values["Описание модели"] = it }
        // Model custom values are written first so that an equipment value with the same field
        // name replaces the model's value on the card.
        model?.customValues.orEmpty().forEach { (id, value) ->
            val name = customFields[id]?.name ?: id
            values[name] = value
        }
        equipment.customValues.forEach { (id, value) ->
            val name = customFields[id]?.name ?: id
            values[name] = value
        }

        return EquipmentCard(
            item = equipment,
            modelName = model?.name ?: "Модель не загружена",
            modelSku = model?.sku,
            locationName = location?.optString("name"),
            characteristics = values
                .filterValues { it.isNotBlank() }
                .map { Characteristic(it.key, it.value) },
        )
    }

    private fun makeListItem(json: JSONObject): EquipmentListItem {
        // Names are taken from the models and locations already in the UI state, so an item built
        // before they load shows the fallback model name and no location name.
        val modelNames = _state.value.models.associate { it.id to it.name }
        val locationNames = _state.value.locations.associate { it.id to it.name }

        return makeListItem(json, modelNames, locationNames)
    }

    /**
     * Takes prebuilt name maps so a caller building many items can build the lookups once instead
     * of per item.
     */
    private fun makeListItem(
        json: JSONObject,
        modelNames: Map<String, String>,
        locationNames: Map<String, String>,
    ): EquipmentListItem {
        val sharedIds = json.optJSONArray("shared_location_ids").toStringList()

        return EquipmentListItem(
            id = json.getString("id"),
            modelId = json.getString("model_id"),
            modelName = modelNames[json.getString("model_id")] ?: "Модель не загружена",
            serialNumber = json.optNullable("serial_number"),
            inventoryNumber = json.optNullable("inventory_number"),
            locationId = json.optNullable("location_id"),
            locationName = json.optNullable("location_id")?.let { locationNames[it] },
            sharedLocationNames = sharedIds.mapNotNull { locationNames[it] }.sorted(),
        )
    }

    /**
     * Required keys use getString and throw JSONException when missing; every other field falls
     * back to a default.
     */
    private fun parseEquipment(json: JSONObject): Equipment =
        Equipment(
            id = json.getString("id"),
            modelId = json.getString("model_id"),
            serialNumber = json.optNullable("serial_number"),
            inventoryNumber = json.optNullable("inventory_number"),
            locationId = json.optNullable("location_id"),
            active = json.optBoolean("active", true),
            defective = json.optBoolean("defective"),
            defectReason = json.optNullable("defect_reason"),
            requiresCheck = json.optBoolean("requires_check"),
            incomplete = json.optBoolean("incomplete"),
            incompleteDetails = json.optNullable("incomplete_details"),
            reservedForTrip = json.optBoolean("reserved_for_trip"),
            stockDesignation = json.optString("stock_designation", "none"),
            stockDesignationNote = json.optNullable("stock_designation_note"),
            lastVerifiedOn = json.optNullable("last_verified_on"),
            notes = json.optNullable("notes"),
            qrPayload = json.optString("qr_payload"),
            customValues = json.optJSONObject("custom_values").toStringMap(),
            sharedLocationIds = json.optJSONArray("shared_location_ids").toStringList(),
            version = WarehouseContracts.version(json),
        )

    private fun parseModel(json: JSONObject): EquipmentModel =
        EquipmentModel(
            id = json.getString("id"),
            name = json.optString("local_name", "Модель без названия"),
            sku = json.optNullable("sku"),
            unit = json.optString("unit", "шт"),
            serialTrackingRequired = json.optBoolean("serial_tracking_required", true),
            serialInputMode = json.optString("serial_input_mode", "any"),
            connectorType = json.optNullable("connector_type"),
            description = json.optNullable("description"),
            customValues = json.optJSONObject("custom_values").toStringMap(),
        )

    private fun parseLocation(json: JSONObject): Location =
        Location(
            id = json.getString("id"),
            name = json.getString("name"),
            kind = json.optString("kind"),
            parentId = json.optNullable("parent_id"),
            code = json.optNullable("code"),
            address = json.optNullable("address"),
            organization = json.optNullable("organization"),
            settlementOrSite = json.optNullable("settlement_or_site"),
        )

    private fun parseCustomField(json: JSONObject): CustomField =
        CustomField(
            id = json.getString("id"),
            name = json.getString("name"),
            fieldType = json.optString("field_type"),
            sortOrder = json.optInt("sort_order"),
        )

    private fun parseOperation(json: JSONObject): OperationRecord {
        val details = json.optJSONObject("details")
        // Builds a short summary such as "Кабель · 3 ед. · факт 2"; parts that are absent, blank
        // or a quantity of zero or less are left out.
        val summary = listOfNotNull(
            details?.optString("model_name")?.takeIf(String::isNotBlank),
            details?.optInt("quantity")?.takeIf { it > 0 }?.let { "$it ед." },
            if (details?.has("actual_quantity") == true) "факт ${details.optInt("actual_quantity")}" else null,
        ).joinToString(" · ")

        return OperationRecord(
            id = json.getString("id"),
            number = json.optInt("number"),
            kind = json.optString("kind"),
            status = json.optString("status"),
            locationId = json.optNullable("location_id"),
            comment = json.optNullable("comment"),
            createdAt = json.optString("created_at"),
            summary = summary,
        )
    }

    private fun parseMovement(json: JSONObject): MovementRecord =
        MovementRecord(
            id = json.getString("id"),
            equipmentId = json.getString("equipment_id"),
            fromLocationId = json.optNullable("from_location_id"),
            toLocationId = json.getString("to_location_id"),
            expectedDestinationLocationId = json.optNullable("expected_destination_location_id"),
            deliveryDueAt = json.optNullable("delivery_due_at"),
            deliveredAt = json.optNullable("delivered_at"),
            trackingNumber = json.optNullable("tracking_number"),
            senderName = json.optNullable("sender_name"),
            sentAt = json.optNullable("sent_at"),
            reason = json.optNullable("reason"),
            movedAt = json.optString("moved_at"),
        )

    internal fun parseReport(json: JSONObject): TechnicalReportItem =
        TechnicalReportItem(
            id = json.getString("id"),
            number = json.optInt("number"),
            status = json.optString("status"),
            title = json.optString("title", "Технический отчёт"),
            locationId = json.optNullable("location_id"),
            createdAt = json.optString("created_at"),
            updatedAt = json.optString("updated_at"),
            attachments = json.optJSONArray("attachments").toObjectList().map {
                // An attachment without an id throws, which aborts parsing the whole report.
                ReportAttachment(it.getString("id"), it.optString("original_name", "Фотография"), it.optNullable("caption"), it.optString("url"))
            },
        )

    private fun parseProfile(json: JSONObject): UserProfile {
        // Every section is paired with every action, giving 45 keys like "reports.export", each
        // present even when not granted.
        val sections = listOf("equipment", "serials", "objects", "vehicles", "reports", "operations", "import", "archive", "documents")
        val actions = listOf("view", "edit", "create", "delete", "export")
        val permissions = sections
            .flatMap { section -> actions.map { "$section.$it" to WarehouseContracts.canUse(json, section, it) } }
            .toMap()

        return UserProfile(
            id = json.getString("id"),
            username = json.optString("username"),
            fullName = json.optNullable("full_name"),
            shortName = json.optNullable("short_name"),
            position = json.optNullable("position"),
            phone = json.optNullable("phone"),
            email = json.optNullable("email"),
            role = json.optString("role"),
            roleName = json.optNullable("role_name"),
            permissions = permissions,
        )
    }

    private fun JSONObject?.toStringMap(): Map<String, String> {
        if (this == null) {
            return emptyMap()
        }

        val result = mutableMapOf<String, String>()
        keys().forEach { key ->
            result[key] = opt(key)?.toString().orEmpty()
        }
        return result
    }

    private fun JSONArray?.toObjectList(): List<JSONObject> {
        if (this == null) {
            return emptyList()
        }

        // Throws JSONException if any element is not an object, so one bad entry fails the whole
        // list.
        return (0 until length()).map { index -> getJSONObject(index) }
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) {
            return emptyList()
        }

        // Non-string elements are converted to text, and blank or missing ones are dropped, so the
        // result can be shorter than the array.
        return (0 until length()).map { index -> optString(index) }
            .filter(String::isNotBlank)
    }

    /**
     * Treats a missing key, JSON null and a blank string alike as null, so callers never receive
     * an empty string.
     */
    private fun JSONObject.optNullable(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).takeIf(String::isNotBlank)
}
