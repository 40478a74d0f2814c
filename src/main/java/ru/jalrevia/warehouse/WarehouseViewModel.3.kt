package ru.jalrevia.warehouse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID

class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    private val api = WarehouseApi()
    fun openQr(raw: String) {
        val parsed = QrParser.parse(raw)
        if (parsed == null) {
            // Only the first 80 trimmed characters go into the message to keep it short.
            val shortRaw = raw.trim().take(80)
            _state.value = _state.value.copy(error = if (shortRaw.isBlank()) "QR-код прочитан без данных" else "Неподдерживаемый QR: $shortRaw")
            return
        }
        openEquipment(parsed.equipmentId, parsed.databaseId)
    }
    fun scanFailed(reason: String?) {
        val suffix = reason?.takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty()
        _state.value = _state.value.copy(error = "Сканер не смог прочитать QR$suffix")
    }
    fun findCachedEquipment(raw: String): EquipmentListItem? {
        val text = raw.trim()
        // A QR string resolves to its equipment id; plain text is compared as the id itself and
        // against serial and inventory numbers, ignoring case.
        val targetId = QrParser.parse(text)?.equipmentId ?: text
        return _state.value.equipment.firstOrNull {
            it.id.equals(targetId, true) ||
                it.serialNumber.equals(text, true) ||
                it.inventoryNumber.equals(text, true)
        }
    }
    fun searchEquipment(raw: String) {
        val query = raw.trim()
        if (query.isBlank()) {
            _state.value = _state.value.copy(error = "Введите название, серийный, инвентарный номер, UUID или QR-ссылку")
            return
        }
        // A query that is neither a UUID nor a parsable QR is treated as free text; otherwise it
        // opens directly by id.
        val uuid = runCatching { UUID.fromString(query).toString() }.getOrNull()
        val parsed = QrParser.parse(query)
        if (uuid == null && parsed == null) {
            launchBusy {
                // Candidates and the scanned database id are cleared first so a previous search's
                // results never linger under this one.
                _state.value = _state.value.copy(candidates = emptyList(), scannedDatabaseId = null)
                val scope = currentScope()
                // Matches from the cache search and from the in-memory list are merged, then
                // deduplicated by "id" so one item found both ways counts once.
                val cachedMatches = cache.searchEquipment(scope, query) +
                    _state.value.equipment.filter {
                        it.modelName.contains(query, true) || it.subtitle.contains(query, true)
                    }.mapNotNull { cache.get(scope, "equipment", it.id) }
                val cached = cachedMatches.distinctBy { it.getString("id") }
                val session = _state.value.session
                // Online search falls back to the cached matches when the request fails
                val found = if (_state.value.online && session != null) {
                    runCatching { api.searchEquipment(session, query) }.getOrElse { cached }
                } else cached
                val unique = found.distinctBy { it.getString("id") }
                if (unique.isEmpty()) throw IllegalStateException("Оборудование «$query» не найдено")
                // Exactly one match opens it; several are shown as candidates with their count in
                // the error line for the user to pick.
                if (unique.size == 1) loadEquipment(unique.single().getString("id")) else _state.value = _state.value.copy(candidates = unique.map(::makeListItem), error = "Найдено вариантов: ${unique.size}")
            }
            return
        }
        // A valid UUID wins over the QR result, but the QR database id is still passed when
        // present.
        openEquipment(uuid ?: parsed!!.equipmentId, parsed?.databaseId)
    }
    fun openEquipment(id: String, scannedDatabaseId: String? = _state.value.scannedDatabaseId) {
        launchBusy {
            _state.value = _state.value.copy(
                scannedDatabaseId = scannedDatabaseId,
                candidates = emptyList(), manuals = emptyList(),
                equipmentDetail = null,
                audit = emptyList(), checklist = emptyList()
            )
            loadEquipment(id)
        }
    }

}
