/*
 * Function object that calls goBack on the given activity.
 */
package ru.jalrevia.warehouse

internal class GoBackAction(private val receiver: FullWebsiteActivity) : () -> Unit {
    override fun invoke() = receiver.goBack()
}
