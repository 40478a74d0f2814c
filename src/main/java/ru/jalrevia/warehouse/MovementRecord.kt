/*
 * Holds one equipment movement: destination and move time are required, while origin, expected
 * destination, delivery, tracking and sender details may be null.
 */
package ru.jalrevia.warehouse

data class MovementRecord(
    val id: String,
    val equipmentId: String,
    val fromLocationId: String?,
    val toLocationId: String,
    val expectedDestinationLocationId: String?,
    val deliveryDueAt: String?,
    val deliveredAt: String?,
    val trackingNumber: String?,
    val senderName: String?,
    val sentAt: String?,
    val reason: String?,
    val movedAt: String
)
