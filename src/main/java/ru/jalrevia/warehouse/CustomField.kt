/*
 * A custom field definition: id, display name, type tag and sort position.
 */
package ru.jalrevia.warehouse

data class CustomField(
    val id: String,
    val name: String,
    val fieldType: String,
    val sortOrder: Int
)
