/*
 * Selects all text in the quantity field when it has focus, after a short pause.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.delay

private class SelectAllQtyOnFocus(
    private val qtyHasFocusState: MutableState<Boolean>,
    private val qtyTextState: MutableState<TextFieldValue>,
) {
    suspend operator fun invoke() {
        // Focus is checked only before the delay, not again after it.
        if (!qtyHasFocusState.value) return
        delay(80)
        // The selection spans 0 to the text length, so "12.5" gets range 0..4.
        qtyTextState.value = qtyTextState.value.copy(
            selection = TextRange(0, qtyTextState.value.text.length),
        )
    }
}
