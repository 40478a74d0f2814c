package ru.jalrevia.warehouse

import org.json.JSONObject

// Обеспечивает чтение операций.
internal suspend fun loadOperations(permissions: Set<String>, api: WarehouseApi, session: Session): List<JSONObject> = syncRead(permissions, api, session, "/api/v1/operations")
