/*
 * Function object that cancels the given JavaScript dialog result.
 */
package ru.jalrevia.warehouse

import android.webkit.JsResult

internal class JsDialogCancel(private val receiver: JsResult) : () -> Unit {
    override fun invoke() = receiver.cancel()
}
