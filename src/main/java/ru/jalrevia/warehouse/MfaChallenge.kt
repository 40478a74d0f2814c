package ru.jalrevia.warehouse

data class MfaChallenge(val baseUrl: String, val username: String, val token: String, val methods: List<MfaMethod>, val expiresAtMillis: Long) {
    /**
     * Already expired at exactly expiresAtMillis.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean = now >= expiresAtMillis
    /**
     * Leaves out token, baseUrl and username.
     */
    override fun toString() = "MfaChallenge(token=[redacted], methods=${methods.size})"
}
