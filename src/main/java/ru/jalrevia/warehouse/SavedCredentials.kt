package ru.jalrevia.warehouse

/**
 * Every field has a default, so an empty instance fails isValid: blank username, token and baseUrl
 * and a zero save time all reject it. An expiry of zero means the server gave no limit, leaving
 * only the one-day window.
 */
data class SavedCredentials(
    val username: String = "",
    val password: String = "",
    val token: String = "",
    val baseUrl: String = "",
    val savedAtMillis: Long = 0L,
    val expiresAtMillis: Long = 0L,
    val serverOption: ServerOption = ServerOption.default(),
    val loggedOut: Boolean = false
) {
    // A saved session is accepted for at most one day after it was stored.
    fun isValid(now: Long = System.currentTimeMillis()): Boolean = !loggedOut &&
        username.isNotBlank() &&
        token.isNotBlank() &&
        baseUrl.isNotBlank() &&
        savedAtMillis > 0 &&
        now - savedAtMillis in 0 until 86_400_000L &&
        (expiresAtMillis == 0L || now < expiresAtMillis)
}
