/*
 * Cleanup object for WarehouseMark's animation effect: on dispose it detaches the end callback,
 * then stops the drawable.
 */
package ru.jalrevia.warehouse

import android.graphics.drawable.AnimatedImageDrawable
import androidx.compose.runtime.DisposableEffectResult

class AnimatedMarkDisposable(
    private val drawable: AnimatedImageDrawable,
    private val callback: AnimatedWarehouseMarkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        drawable.unregisterAnimationCallback(callback)
        drawable.stop()
    }
}
