/*
 * Immutable record of a numbered operation with kind, status, optional location and comment.
 */
package ru.jalrevia.warehouse

data class OperationRecord(
    val id: String, 
    val number: Int,
    val kind: String, 
    val status: String, 
    val locationId: String?,
    val comment: String?,
    val createdAt: String,
    val details: String
)
