/*
 * Animation-end listener that calls whatever lambda the given State holds at that moment, so
 * WarehouseMark's current onFinished runs.
 */
package ru.jalrevia.warehouse

import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import androidx.compose.runtime.State

class AnimatedWarehouseMarkCallback(
    private val currentOnFinished: State<() -> Unit>,
) : Animatable2.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) = currentOnFinished.value()
}
