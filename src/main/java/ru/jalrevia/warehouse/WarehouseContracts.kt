/*
 * Turns a JSON user profile into access decisions and sync endpoints, and builds version tags for
 * editable cards. syncPaths calls requireFullSession first, then canUse once per tab; version
 * supplies the nullable number that entityTag requires.
 */
package ru.jalrevia.warehouse

import java.util.UUID
import org.json.JSONObject

/**
 * Pure business policy: tab access for a user profile and the API paths it may sync.
 */
object WarehouseContracts {
  private val businessTabs = listOf("equipment", "serials", "objects", "vehicles", "reports", "operations", "import", "archive")

  /**
   * The first matching check wins, in this order: pending MFA denies, owner allows, an enabled
   * role policy decides alone, then admin, then per-tab overrides, then view-only defaults. For
   * example, with the policy on and effective_permissions {"reports.view": true}, reports is
   * allowed and operations is denied.
   */
  fun canUse(profile: JSONObject, tab: String, action: String = "view"): Boolean {
    if (profile.optBoolean("mfa_enrollment_required")) return false
    if (profile.optBoolean("is_owner")) return true
    if (profile.optBoolean("role_policy_enabled")) {
      val permissions = profile.optJSONObject("effective_permissions")
      return permissions != null && permissions.optBoolean("$tab.$action", false)
    }
    if (profile.optString("role") == "admin") return true
    val tabPermissions = profile.optJSONObject("tab_permissions")
    val specific = tabPermissions?.optJSONObject(tab)
    if (specific != null && specific.has(action)) return specific.optBoolean(action, false)
    // Without an override, any role may view, but only manager may take other actions.
    return action == "view" || profile.optString("role") == "manager"
  }

  fun syncPaths(profile: JSONObject): Set<String> {
    requireFullSession(profile)
    val withPolicy = profile.optBoolean("role_policy_enabled")
    val hasAnyTab = businessTabs.any { canUse(profile, it) }
    return buildSet {
      // With the policy on, each of these three paths follows its own tab (equipment data follows
      // serials). Otherwise, any visible business tab unlocks all three.
      if (if (withPolicy) canUse(profile, "serials") else hasAnyTab) add("/api/v1/equipment")
      if (if (withPolicy) canUse(profile, "equipment") else hasAnyTab) add("/api/v1/models")
      if (if (withPolicy) canUse(profile, "objects") else hasAnyTab) add("/api/v1/locations")
      if (hasAnyTab) add("/api/v1/custom-fields")
      if (canUse(profile, "operations")) {
        add("/api/v1/operations")
        add("/api/v1/movements")
      }
      if (canUse(profile, "reports")) add("/api/v1/technical-reports")
    }
  }

  fun requireFullSession(profile: JSONObject) {
    if (profile.optBoolean("mfa_enrollment_required")) {
      throw ApiException(403, "Подключите дополнительную защиту входа на сайте, чтобы продолжить работу.")
    }
  }

  fun entityTag(type: String, id: String, version: Long?): String {
    require(type == "equipment" || type == "vehicle") { "Неизвестный тип карточки" }
    val parsedId = runCatching { UUID.fromString(id).toString() }.getOrNull()
    // Ids pass in any letter case but must be canonical UUID text, and a null or non-positive
    // version is refused. A passing call yields a quoted tag such as "equipment:<id>:7".
    require(parsedId == id.lowercase() && version != null && version > 0L) {
      "Версия карточки не загружена. Обновите данные и повторите правку."
    }
    return "\"$type:$parsedId:$version\""
  }

  fun version(snapshot: JSONObject): Long? = snapshot.optLong("version", 0L).takeIf { it > 0L }
}
