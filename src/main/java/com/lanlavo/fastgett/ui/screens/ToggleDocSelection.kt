/*
 * Adds one document key to the shared selection on true and removes it on false. Repeating either
 * step leaves the set unchanged.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleDocSelection(
    private val key: Pair<Int, Int>,
    private val selectedDocs: MutableState<Set<Pair<Int, Int>>>
) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {
        selectedDocs.value =
            if (selected) {
                selectedDocs.value + key
            } else {
                selectedDocs.value - key
            }
    }
}
