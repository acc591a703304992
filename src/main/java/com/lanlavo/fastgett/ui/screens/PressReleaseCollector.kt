/*
 * Watches interaction events from the search field and, on each press release, re-enables the soft
 * keyboard on the stored EditText and increments a counter state, so whatever observes that key
 * sees a fresh keyboard request. Press and cancel events pass through without effect.
 */
package com.lanlavo.fastgett.ui.screens

import android.widget.EditText
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PressReleaseCollector(
    private val searchHardwareEditText: MutableState<EditText?>,
    private val searchKeyboardShowKey: MutableState<Int>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) {
            // Nothing happens while no EditText has been stored yet, and the counter is left
            // unchanged.
            val et = searchHardwareEditText.value ?: return
            // On release, allow the soft keyboard again and bump the key that tracks keyboard requests
            et.showSoftInputOnFocus = true
            searchKeyboardShowKey.value = searchKeyboardShowKey.value + 1
        }
    }
}
