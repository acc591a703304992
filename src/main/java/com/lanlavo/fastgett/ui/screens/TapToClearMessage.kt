/*
 * Clears the added-item message whenever the modified element is tapped, by setting its state to
 * null.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapToClearMessage(private val addedMessage: MutableState<String?>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening after each tap, so every later tap clears the message
        // again.
        detectTapGestures(onTap = { addedMessage.value = null })
    }
}
