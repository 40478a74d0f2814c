/*
 * Turns a login response into one of three results: a second-factor challenge, a session that
 * still needs second-factor setup, or a fully authenticated session. Missing or malformed fields
 * raise ApiException with code 502. Both expiry times are now plus the server's lifetime in
 * seconds, capped.
 */
package ru.jalrevia.warehouse

import org.json.JSONObject

internal fun parseLoginResponse(
    baseUrl: String,
    username: String,
    json: JSONObject,
    now: Long = System.currentTimeMillis(),
): LoginResult {
    // A missing expires_in reads as 0, which both branches reject.
    val expiresIn = json.optLong("expires_in", 0L)
    if (json.optBoolean("mfa_required")) {
        // A JSON null can come back from optString as the text "null", so it counts as absent.
        val challengeToken = json.optString("challenge_token").takeUnless { it.isBlank() || it == "null" }
        val methods = json.optJSONArray("methods")
            ?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { method ->
                        val id = method.optString("id")
                        val kind = method.optString("kind")
                        // Entries with no usable id or an unknown kind are dropped, and distinctBy
                        // keeps the first entry for each id.
                        if (id.isBlank() || id == "null" || kind !in setOf("telegram", "max", "totp", "recovery")) {
                            null
                        } else {
                            MfaMethod(id, kind, method.optString("label").ifBlank { kind })
                        }
                    }
                }.distinctBy { it.id }
            }
            .orEmpty()
        // A challenge needs a token, at least one usable method and a positive lifetime.
        if (challengeToken == null || methods.isEmpty() || expiresIn <= 0) {
            throw ApiException(502, "Сервер не передал способ подтверждения входа. Повторите вход.")
        }
        // The lifetime is capped at 180 s; for example, expires_in 600 at now=1000 gives
        // expiresAtMillis 181000.
        val challenge = MfaChallenge(
            baseUrl = baseUrl,
            username = username,
            token = challengeToken,
            methods = methods,
            expiresAtMillis = now + expiresIn.coerceAtMost(180L) * 1000L,
        )
        return LoginResult.SecondFactor(challenge)
    }
    val token = json.optString("access_token").takeUnless { it.isBlank() || it == "null" }
        ?: throw ApiException(502, "Сервер не подтвердил вход. Повторите попытку.")
    // A missing token_type defaults to bearer; any other value is rejected.
    if (json.optString("token_type", "bearer") != "bearer" || expiresIn <= 0) {
        throw ApiException(502, "Сервер вернул неполную сессию. Повторите вход.")
    }
    // The cap is one day: expires_in 100000 becomes 86400 s, so the session expires at now +
    // 86400000.
    val session = Session(baseUrl, token, username, now + expiresIn.coerceAtMost(24 * 60 * 60L) * 1000L)
    // Even when setup is required, the caller still gets the full session.
    return if (json.optBoolean("mfa_enrollment_required")) LoginResult.EnrollmentRequired(session)
    else LoginResult.Authenticated(session)
}
