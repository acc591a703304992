package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These row-scoped text lambdas capture no state, so each is one shared instance reusable wherever
 * its button label appears.
 */
object `ComposableSingletons$StartupUserScreenKt` {
    internal val `lambda$809442857`: @Composable RowScope.() -> Unit = {
        Text(text = "Настройка Връзка")
    }

    internal val `lambda$699026630`: @Composable RowScope.() -> Unit = {
        Text(text = "Настройки")
    }

    internal val `lambda$_1037512151`: @Composable RowScope.() -> Unit = {
        Text(text = "Настройка Връзка")
    }

    internal val `lambda$_919152719`: @Composable RowScope.() -> Unit = {
        Text(text = "Напред")
    }

    internal val `lambda$1612241498`: @Composable RowScope.() -> Unit = {
        Text(text = "Назад")
    }
}
