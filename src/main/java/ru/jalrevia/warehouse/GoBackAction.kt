package ru.jalrevia.warehouse

/**
 * Wraps the activity's goBack as a no-argument callback.
 */
private class GoBackAction(private val receiver: FullWebsiteActivity) : () -> Unit {
    override fun invoke() = receiver.goBack()
}
