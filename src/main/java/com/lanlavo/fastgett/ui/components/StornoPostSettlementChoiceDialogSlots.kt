/*
 * Holds reusable composable slots for the storno post-settlement choice dialog: a fixed cancel
 * label and empty content.
 */
package com.lanlavo.fastgett.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object StornoPostSettlementChoiceDialogSlots {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val emptyContent: @Composable () -> Unit = {}
}
