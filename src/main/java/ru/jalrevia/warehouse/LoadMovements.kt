package ru.jalrevia.warehouse

import org.json.JSONObject

// Обеспечивает чтение истории перемещений.
internal suspend fun loadMovements(permissions: Set<String>, api: WarehouseApi, session: Session): List<JSONObject> = syncRead(permissions, api, session, "/api/v1/movements")
