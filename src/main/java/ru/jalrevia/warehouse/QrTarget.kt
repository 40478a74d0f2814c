/*
 * Parsed QR result: equipment UUID plus the database id it names.
 */
package ru.jalrevia.warehouse

data class QrTarget(
    val equipmentId: String,
    val databaseId: String
) {
    val isTestDatabase: Boolean get() = databaseId == QrParser.TEST_DATABASE_ID
}
