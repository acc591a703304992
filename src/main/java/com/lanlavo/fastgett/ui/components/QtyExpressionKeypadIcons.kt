/*
 * Holds the keypad's backspace and confirm icons as shared composable values. Their RowScope
 * receiver lets them fill a Row-scoped slot such as a button's content.
 */
package com.lanlavo.fastgett.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared keypad icons: backspace at 18 dp and the confirm check at 22 dp.
 */
internal object QtyExpressionKeypadIcons {
    /**
     * As a val, the same lambda instance is passed on every recomposition, so callers get an equal
     * parameter each time.
     */
    internal val backspaceIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "Изтрий",
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * The confirm icon is drawn larger than backspace.
     */
    internal val confirmIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Check,
            contentDescription = "Готово",
            modifier = Modifier.size(22.dp),
        )
    }
}
