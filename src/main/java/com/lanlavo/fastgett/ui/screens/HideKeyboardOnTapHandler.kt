/*
 * Calls the keyboard-hiding callback as soon as each gesture's first finger goes down.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class HideKeyboardOnTapHandler(
    private val hidePartnerKeyboard: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Also fires for downs already consumed by child elements.
            awaitFirstDown(requireUnconsumed = false)
            // The State is read on every tap, so the newest callback runs.
            hidePartnerKeyboard.value.invoke()
        }
    }
}
