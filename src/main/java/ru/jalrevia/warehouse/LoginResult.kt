/*
 * Login outcome: enrollment needed, a second-factor challenge, or an authenticated session.
 */
package ru.jalrevia.warehouse

sealed interface LoginResult {
  data class EnrollmentRequired(val session: Session) : LoginResult
  data class SecondFactor(val challenge: MfaChallenge) : LoginResult
  data class Authenticated(val session: Session) : LoginResult
}
