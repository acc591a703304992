package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Composable lambda holders for the order document screen: button labels, snackbar content and icons.
internal object ComposableSingletonsOrderDocumentScreenKt {
    @JvmField
    val noButtonText: @Composable RowScope.() -> Unit = {
        Text("Не")
    }

    @JvmField
    val leaveButtonText: @Composable RowScope.() -> Unit = {
        Text("Напусни")
    }

    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    @JvmField
    val uncountedItemsTitle: @Composable () -> Unit = {
        Text("Непреброени стоки")
    }

    @JvmField
    val yesUpperButtonText: @Composable RowScope.() -> Unit = {
        Text("ДА")
    }

    @JvmField
    val noUpperButtonText: @Composable RowScope.() -> Unit = {
        Text("НЕ")
    }

    /**
     * Same text as cancelButtonText but a separate lambda, so either label can change without
     * affecting the other.
     */
    @JvmField
    val cancelButtonTextSecond: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    /**
     * Container and content colors are fixed, so the snackbar stays white with black text in any
     * theme. Only the action colors follow the theme's primary color.
     */
    @JvmField
    val snackbarContent: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            containerColor = Color.White,
            contentColor = Color.Black,
            actionColor = MaterialTheme.colorScheme.primary,
            actionContentColor = MaterialTheme.colorScheme.primary,
            dismissActionContentColor = Color.Black
        )
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and screen readers announce its
     * contentDescription.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    @JvmField
    val editObjectIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = "Смени обект")
    }

    /**
     * Draws nothing, so a required slot is filled without visible UI.
     */
    @JvmField
    val emptyContent: @Composable () -> Unit = {
    }

    @JvmField
    val emptyContentSecond: @Composable () -> Unit = {
    }

    /**
     * maxLines = 1 with labelMedium keeps this label on a single line. The load-all label below
     * does the same.
     */
    @JvmField
    val sortButtonText: @Composable RowScope.() -> Unit = {
        Text("Подреди", maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }

    @JvmField
    val loadAllButtonText: @Composable RowScope.() -> Unit = {
        Text("Зареди всички", maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }

    @JvmField
    val recipeButtonText: @Composable RowScope.() -> Unit = {
        Text("Рецепта")
    }

    @JvmField
    val compositeItemButtonText: @Composable RowScope.() -> Unit = {
        Text("Сложна р-та")
    }
}
