/*
 * Login session for a server; expires 24 hours after creation by default, hiding token.
 */
package ru.jalrevia.warehouse

data class Session(
  val baseUrl: String,
  val token: String,
  val username: String,
  val expiresAtMillis: Long = System.currentTimeMillis() + 24L * 60 * 60 * 1000,
) {
  override fun toString(): String = "Session(baseUrl=$baseUrl, token=[redacted])"
}
