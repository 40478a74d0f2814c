/*
 * Function object that cancels the given JavaScript prompt result.
 */
package ru.jalrevia.warehouse

import android.webkit.JsPromptResult

internal class JsPromptCancel(private val receiver: JsPromptResult) : () -> Unit {
    override fun invoke() = receiver.cancel()
}
