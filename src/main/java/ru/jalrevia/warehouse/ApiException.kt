/*
 * Exception that carries a numeric status and an optional retry delay in seconds, which defaults
 * to zero.
 */
package ru.jalrevia.warehouse

class ApiException(val status: Int, message: String, val retryAfterSeconds: Long = 0) : Exception(message)
