package ru.jalrevia.warehouse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = WarehouseApi()
    internal val cache: CacheDatabase
    internal val _state: MutableStateFlow<WarehouseUiState>

    private suspend fun loadPhotos(equipmentId: String, session: Session?, online: Boolean) {
        val collection = "photos-$equipmentId"
        val scope = currentScope()
        // The server is asked only when there is a session and the device is online. Any failure
        // there falls back to the cached rows for this scope instead of failing the load.
        val fresh = if (session != null && online) runCatching { api.getEquipmentPhotos(session, equipmentId) }.getOrNull() else null
        // Only a successful fetch overwrites the cache, so an offline or failed load keeps the
        // last known photo list.
        if (fresh != null) cache.replace(scope, collection, fresh)
        val json = fresh ?: cache.all(scope, collection)
        // Previews are fetched one row after another on the IO dispatcher. The list is published
        // only once every row has been handled.
        val items = withContext(Dispatchers.IO) {
            json.map { row ->
                val id = row.getString("id")
                val previewUrl = row.getString("preview_url")
                val contentHash = row.getString("content_sha256")
                EquipmentPhotoItem(
                    id,
                    if (session != null) StealthPhotoDownloader.downloadToFile(getApplication<Application>().applicationContext, this@WarehouseViewModel, "${currentScope()}:equipment-photo:$id:preview", previewUrl, session.baseUrl.trimEnd('/') + previewUrl, session, contentHash, photoFile(id, true), online) else null,
                    StealthPhotoDownloader.existingFile(photoFile(id, true))?.name,
                    row.getString("original_filename"),
                    row.getLong("size_bytes"),
                    row.getString("created_at"),
                    row.optJSONObject("actor")?.optString("display_name")?.takeIf { it.isNotEmpty() },
                    row.optJSONObject("shared_by")?.optString("display_name")?.takeIf { it.isNotEmpty() },
                    row.optString("comment").takeIf { it.isNotBlank() }
                )
            }
        }
        // This replaces the whole photo list. It never merges with earlier items.
        _state.value = _state.value.copy(photoItems = items)
    }

    /**
     * The file name holds the scope as well as the id, so the same photo id from two scopes never
     * shares a file. Thumb and full copies are kept apart.
     */
    fun photoFile(id: String, thumbnail: Boolean) = File(getApplication<Application>().cacheDir, "equipment-photos/${currentScope()}-$id-${if (thumbnail) "thumb" else "full"}.img")

    suspend fun syncInternal(session: Session) {
        val bundle = api.sync(session)
        val scope = scope(session.baseUrl)
        cache.replace(scope, "equipment", bundle.equipment)
        cache.replace(scope, "models", bundle.models)
        cache.replace(scope, "locations", bundle.locations)
        cache.replace(scope, "custom-fields", bundle.customFields)
        cache.replace(scope, "operations", bundle.operations)
        cache.replace(scope, "movements", bundle.movements)
        cache.replace(scope, "reports", bundle.reports)
        cache.put(scope, "profile", bundle.profile.put("id", bundle.profile.getString("id")))
        // Deliveries are fetched only when the profile may use operations. Otherwise an empty list
        // replaces any cached ones.
        val deliveries = if (!WarehouseContracts.canUse(bundle.profile, "operations")) emptyList() else api.pendingDeliveries(session)
        cache.replace(scope, "pending-deliveries", deliveries)
        val synced = Instant.now().toString()
        // The sync time is stored only after every collection has been replaced, so a sync that
        // throws midway leaves the old time.
        cache.setMeta(scope, "last_sync", synced)
        applyCachedState(scope, formatSync(synced), deliveries)
        // This runs last. Its own failures are swallowed, so they never undo a sync that has
        // already been applied.
        checkForUpdateInternal(session)
    }
    private fun loadCachedState(scope: String) {
        applyCachedState(scope, formatSync(cache.meta(scope, "last_sync")), cache.all(scope, "pending-deliveries"))
    }

    private fun applyCachedState(scope: String, lastSync: String, deliveryJson: List<JSONObject>) {
        // Names sort case-insensitively here, but the equipment list below sorts by model name and
        // then title with case kept.
        val models = cache.all(scope, "models").map(::parseModel).sortedBy { it.name.lowercase() }
        val locations = cache.all(scope, "locations").map(::parseLocation).sortedBy { it.name.lowercase() }
        val modelsById = models.associate { it.id to it.name }
        val locationsById = locations.associate { it.id to it.name }
        // The id-to-name maps are built first so each equipment row can show its model and
        // location names.
        val equipment = cache.all(scope, "equipment").map { makeListItem(it, modelsById, locationsById) }.sortedWith(compareBy({ it.modelName }, { it.title }))
        _state.value = _state.value.copy(
            equipment = equipment,
            models = models,
            locations = locations,
            customFields = cache.all(scope, "custom-fields").map(::parseCustomField).sortedBy { it.name.lowercase() },
            operations = cache.all(scope, "operations").map(::parseOperation).sortedByDescending { it.createdAt },
            movements = cache.all(scope, "movements").map(::parseMovement).sortedByDescending { it.createdAt },
            reports = cache.all(scope, "reports").map(::parseReport).sortedByDescending { it.createdAt },
            pendingDeliveries = deliveryJson.map(::parseMovement),
            profile = cache.all(scope, "profile").firstOrNull()?.let(::parseProfile),
            lastSync = lastSync
        )
    }

    /** A failed update check clears the update info instead of failing the caller. */
    private suspend fun checkForUpdateInternal(session: Session) {
        val update = try {
            api.getAppUpdate(session, "stable")
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops when cancelled. Every other
            // exception only clears the update info.
            throw error
        } catch (_: Exception) {
            null
        }
        // Only updates newer than version code 39 are offered.
        _state.value = _state.value.copy(appUpdate = update?.takeIf { it.versionCode > 39 })
    }
}
