/*
 * Holds button label lambdas with a RowScope receiver, the shape of a Material3 button's content
 * slot; as object vals, each is built once and reused on every recomposition.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$StartupUserScreenKt` {
    internal val connectionSetupButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Настройка Връзка")
    }

    internal val settingsButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Настройки")
    }

    /**
     * Same text as connectionSetupButtonText, yet a distinct lambda object.
     */
    internal val connectionSetupButtonTextSecond: @Composable RowScope.() -> Unit = {
        Text(text = "Настройка Връзка")
    }

    internal val nextButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Напред")
    }

    internal val backButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Назад")
    }
}
