/*
 * Keeps one login's username, password, session token, server address and expiry in encrypted
 * shared preferences, under a master key using the AES-256-GCM scheme. save writes the whole
 * session and clears the logged-out flag. logoutKeepCredentials drops only the token, base URL and
 * expiry, then sets the flag. read rebuilds SavedCredentials from whatever entries remain. All
 * writes go through apply, so they are committed to disk asynchronously.
 */
package ru.jalrevia.warehouse

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal class CredentialsStore(context: Context) {

    /**
     * Preference names are encrypted deterministically with AES-256-SIV, so the same name always
     * maps to the same stored key, while values use AES-256-GCM.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "warehouse-credentials",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun read(): SavedCredentials {
        // A missing entry comes back as an empty string, and a missing timestamp as 0, so after a
        // logout the token, baseUrl and expiresAtMillis read as empty or zero.
        val username = preferences.getString("username", "")?.trim().orEmpty()
        val password = preferences.getString("password", "").orEmpty()
        val token = preferences.getString("token", "").orEmpty()
        val baseUrl = preferences.getString("base_url", "").orEmpty()
        val savedAt = preferences.getLong("saved_at", 0L)
        val expiresAt = preferences.getLong("expires_at", 0L)
        // Unknown or no longer offered options fall back to the default one
        val serverOption = runCatching {
            ServerOption.valueOf(preferences.getString("server_option", ServerOption.default().name).orEmpty())
        }.getOrDefault(ServerOption.default())
        // An option that parses but is not in ServerOption.available() is also replaced with the
        // default.
        return SavedCredentials(
            username = username,
            password = password,
            token = token,
            baseUrl = baseUrl,
            savedAtMillis = savedAt,
            expiresAtMillis = expiresAt,
            serverOption = if (serverOption in ServerOption.available()) serverOption else ServerOption.default(),
            loggedOut = preferences.getBoolean("logged_out", false)
        )
    }

    /**
     * saved_at is stamped with the current clock, and logged_out is reset to false, so a new login
     * clears an earlier logout.
     */
    fun save(session: Session, password: String, serverOption: ServerOption) {
        preferences.edit()
            .putString("username", session.username.trim())
            .putString("password", password)
            .putString("token", session.token)
            .putString("base_url", session.baseUrl)
            .putLong("saved_at", System.currentTimeMillis())
            .putLong("expires_at", session.expiresAtMillis)
            .putString("server_option", serverOption.name)
            .putBoolean("logged_out", false)
            .apply()
    }

    /**
     * Username, password and server option stay, so read still returns them with loggedOut set to
     * true.
     */
    fun logoutKeepCredentials() {
        preferences.edit()
            .remove("token")
            .remove("base_url")
            .remove("expires_at")
            .putBoolean("logged_out", true)
            .apply()
    }
}
