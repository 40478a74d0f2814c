package ru.jalrevia.warehouse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * Runs the seven loads concurrently in the caller's scope; if any load throws, the scope cancels
 * the others and the exception surfaces from its await.
 */
internal suspend fun CoroutineScope.fetchSyncBundle(
    api: WarehouseApi,
    profile: JSONObject,
    permitted: Set<String>,
    session: Session,
): SyncBundle {
    val equipment = async { loadEquipment(permitted, api, session) }
    val models = async { loadModels(permitted, api, session) }
    val locations = async { loadLocations(permitted, api, session) }
    val customFields = async { loadCustomFields(permitted, api, session) }
    val operations = async { loadOperations(permitted, api, session) }
    val movements = async { loadMovements(permitted, api, session) }
    val reports = async { loadReports(permitted, api, session) }
    // Argument order must match the SyncBundle constructor; profile is passed through unchanged.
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
