/*
 * Packs a coroutine scope, the scanner mode, an optional keyboard controller, a focus requester, a
 * context and the search-related state holders into a no-argument action. A caller can then ask
 * for a search-field refocus without threading all eleven values through. Each call forwards the
 * same captured values by name to scheduleSearchFieldRefocus. The states go as MutableState
 * holders, so that function sees their values at call time. scannerMode, however, is a plain
 * String fixed at construction, so a changed mode needs a new instance.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanlavo.fastgett.data.model.ItemDTO
import kotlinx.coroutines.CoroutineScope

private class SearchFieldRefocusAction(
    private val scope: CoroutineScope,
    private val scannerMode: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val selectedItem: MutableState<ItemDTO?>,
    private val searchFocusRequester: FocusRequester,
    private val searchKeyboardShowKey: MutableState<Int>,
    private val context: Context,
    private val searchKeyboardSuppressKey: MutableState<Int>,
    private val searchHardwareEditText: MutableState<EditText?>,
    private val searchQuery: MutableState<String>,
    private val pendingProgrammaticFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scheduleSearchFieldRefocus(
            scope = scope,
            scannerMode = scannerMode,
            keyboardController = keyboardController,
            selectedItem = selectedItem,
            searchFocusRequester = searchFocusRequester,
            searchKeyboardShowKey = searchKeyboardShowKey,
            context = context,
            searchKeyboardSuppressKey = searchKeyboardSuppressKey,
            searchHardwareEditText = searchHardwareEditText,
            searchQuery = searchQuery,
            pendingProgrammaticFocus = pendingProgrammaticFocus,
        )
    }
}
