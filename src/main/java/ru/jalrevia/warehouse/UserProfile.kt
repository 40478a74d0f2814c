/*
 * Holds a user's identity, role and per-action permission flags for access checks.
 */
package ru.jalrevia.warehouse

data class UserProfile(
    val id: String,
    val username: String,
    val fullName: String?,
    val shortName: String?,
    val position: String?,
    val phone: String?,
    val email: String?,
    val role: String,
    val roleName: String?,
    val permissions: Map<String, Boolean> = emptyMap()
) {
    fun canUse(tab: String, action: String = "view"): Boolean {
        val key = "$tab.$action"
        // An explicit "tab.action" flag always wins, even a false one for an admin; with no flag,
        // admins and managers get every action and others only "view", so a "user" asking for
        // "reports.edit" gets false.
        return permissions[key] ?: (role == "admin" || action == "view" || role == "manager")
    }
}
