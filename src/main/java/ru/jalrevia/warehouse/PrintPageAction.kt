/*
 * Function object that calls printPage on the given activity.
 */
package ru.jalrevia.warehouse

internal class PrintPageAction(private val receiver: FullWebsiteActivity) : () -> Unit {
    override fun invoke() = receiver.printPage()
}
