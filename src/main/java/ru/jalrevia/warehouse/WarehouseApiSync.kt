/*
 * Fetches everything a sync needs at once. fetchSyncBundle starts seven loaders concurrently in
 * the caller's scope, waits for each result and packs them, together with the already-fetched
 * profile, into one SyncBundle. syncRead checks each path against the permission set before any
 * network call, and runs permitted reads on the IO dispatcher.
 */
package ru.jalrevia.warehouse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CoroutineScope.fetchSyncBundle(
    api: WarehouseApi,
    profile: JSONObject,
    permitted: Set<String>,
    session: Session,
): SyncBundle {
    // All seven loads start before any await, so they overlap; if one fails, its error surfaces
    // when that result is awaited.
    val equipment = async { loadEquipment(permitted, api, session) }
    val models = async { loadModels(permitted, api, session) }
    val locations = async { loadLocations(permitted, api, session) }
    val customFields = async { loadCustomFields(permitted, api, session) }
    val operations = async { loadOperations(permitted, api, session) }
    val movements = async { loadMovements(permitted, api, session) }
    val reports = async { loadTechnicalReports(permitted, api, session) }
    // SyncBundle takes its arguments by position, so this order must match its constructor, with
    // the profile last.
    return SyncBundle(
        equipment.await(),
        models.await(),
        locations.await(),
        customFields.await(),
        operations.await(),
        movements.await(),
        reports.await(),
        profile,
    )
}

/** A path the profile may not sync reads as an empty list; otherwise the server's list. */
internal suspend fun syncRead(permissions: Set<String>, api: WarehouseApi, session: Session, path: String): List<JSONObject> =
    if (path !in permissions) emptyList() else withContext(Dispatchers.IO) { api.getList(session, path) }
