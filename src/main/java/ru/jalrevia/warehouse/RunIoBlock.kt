/*
 * Calls the block in place, with no dispatcher switch, and returns its result unchanged.
 */
package ru.jalrevia.warehouse

internal suspend fun runIoBlock(block: () -> Any): Any {
    return block()
}
