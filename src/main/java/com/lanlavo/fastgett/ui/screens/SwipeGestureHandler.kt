/*
 * Drives a catalog row's horizontal swipe by moving a shared Animatable offset during the drag and
 * settling it on release. Dragging right past triggerPx, when favorite swiping is on, parks the
 * row at revealPx and sets isRevealed. Dragging left past -triggerPx slides the row back and then
 * opens the description. A revealed row closes on the next release. Every offset change is
 * launched on the given scope because snapTo and animateTo suspend.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Обработчик жестов свайпа для строки каталога.
 * Управляет выездом кнопки избранного и открытием описания.
 */
class SwipeGestureHandler(
    private val scope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val enableSwipeToFavorite: Boolean,
    private val triggerPx: Float,
    private val revealPx: Float,
    private val onOpenDescription: () -> Unit,
    private val isRevealed: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                scope.launch {
                    when {
                        isRevealed.value -> {
                            offsetX.animateTo(0f)
                            isRevealed.value = false
                        }
                        enableSwipeToFavorite && offsetX.value >= triggerPx -> {
                            offsetX.animateTo(revealPx)
                            isRevealed.value = true
                        }
                        offsetX.value <= -triggerPx -> {
                            offsetX.animateTo(0f)
                            onOpenDescription()
                        }
                        else -> offsetX.animateTo(0f)
                    }
                }
            }
        ) { change, dragAmount ->
            change.consume()
            scope.launch {
                if (isRevealed.value) {
                    // While revealed, the row moves only between closed and fully revealed. For
                    // example, with revealPx 80 and offset 80, a drag of +10 stays at 80.
                    val next = (offsetX.value + dragAmount).coerceIn(0f, revealPx)
                    offsetX.snapTo(next)
                } else {
                    val minX = -revealPx
                    // With favorites off the right bound is 0, so the row can only slide left, as
                    // far as -revealPx.
                    val maxX = if (enableSwipeToFavorite) revealPx else 0f
                    val next = (offsetX.value + dragAmount).coerceIn(minX, maxX)
                    offsetX.snapTo(next)
                }
            }
        }
    }
}
