/*
 * Fetches equipment records as JSON objects by handing permissions and session to syncRead for
 * /api/v1/equipment.
 */
package ru.jalrevia.warehouse

import org.json.JSONObject

internal suspend fun loadEquipment(permissions: Set<String>, api: WarehouseApi, session: Session): List<JSONObject> = syncRead(permissions, api, session, "/api/v1/equipment")
