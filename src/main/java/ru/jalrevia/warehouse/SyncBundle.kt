/*
 * JSON records grouped by kind (equipment, models, locations, fields, operations, movements,
 * reports) plus one profile.
 */
package ru.jalrevia.warehouse

import org.json.JSONObject

data class SyncBundle(
  val equipment: List<JSONObject>,
  val models: List<JSONObject>,
  val locations: List<JSONObject>,
  val customFields: List<JSONObject>,
  val operations: List<JSONObject>,
  val movements: List<JSONObject>,
  val reports: List<JSONObject>,
  val profile: JSONObject,
)
