package com.lanlavo.fastgett.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared contents for the settlement choice dialog: the "Отказ" label and an empty slot.
 */
internal object StornoPostSettlementChoiceDialogSlots {
    @Suppress("PrivatePropertyName")
    internal val `lambda$1287142228`: @Composable() (RowScope.() -> Unit) = {
        Text("Отказ")
    }

    /**
     * Empty content that renders nothing.
     */
    @Suppress("PrivatePropertyName")
    internal val `lambda$1910770005`: @Composable() (() -> Unit) = {}
}
