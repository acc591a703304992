/*
 * Holds prebuilt composable slots: an icon taking no receiver and text labels with a RowScope
 * receiver for button content, each created once as an object val.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object StornoCreditSalePickDialogSlots {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts; the description lets accessibility
     * services announce it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u041d\u0430\u0437\u0430\u0434"
        )
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Отказ")
    }

    internal val cancelButtonTextSecond: @Composable RowScope.() -> Unit = {
        Text(text = "Отказ")
    }

    internal val selectButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Избери")
    }
}
