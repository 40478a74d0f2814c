/*
 * Describes one undoable step: an added photo, a changed serial with its previous value, or a
 * movement.
 */
package ru.jalrevia.warehouse

sealed interface UndoAction {
    data class Photo(val photoId: String) : UndoAction
    data class Serial(val equipmentId: String, val oldValue: String) : UndoAction
    data class Movement(val movementId: String) : UndoAction
}
