/*
 * Function object that confirms the JavaScript prompt with the supplied value.
 */
package ru.jalrevia.warehouse

import android.webkit.JsPromptResult

internal class JsPromptConfirm(private val receiver: JsPromptResult) : (String) -> Unit {
    override fun invoke(value: String) = receiver.confirm(value)
}
