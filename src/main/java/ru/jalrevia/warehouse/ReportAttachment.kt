/*
 * Immutable attachment on a report: name, optional caption and its URL.
 */
package ru.jalrevia.warehouse

data class ReportAttachment(
    val id: String, 
    val name: String,
    val caption: String?,
    val url: String
)
