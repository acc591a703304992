package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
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

    //region Referenced Composable singletons
    val lambda_1971932818: @Composable RowScope.() -> Unit = {
        Text("Да, изтрий")
    }

    /**
     * The RowScope receiver lets these labels sit in Row-based slots such as button content.
     * Repeated labels are separate values, so editing one leaves the others unchanged.
     */
    val lambda_36010960: @Composable RowScope.() -> Unit = {
        Text("Не")
    }

    val lambda_281075315: @Composable RowScope.() -> Unit = {
        Text("Да, изтрий")
    }

    val lambda_494692401: @Composable RowScope.() -> Unit = {
        Text("Не")
    }

    val lambda__381744853: @Composable () -> Unit = {
        Text("Смяна на целеви обект")
    }

    val lambda_1872547338: @Composable () -> Unit = {
        Text("Има въведени стоки или заредена поръчка. Да се изчистят ли целевият обект и редовете?")
    }

    val lambda__470473838: @Composable RowScope.() -> Unit = {
        Text("Да, изтрий")
    }

    val lambda__256856752: @Composable RowScope.() -> Unit = {
        Text("Не")
    }

    /**
     * contentDescription is null, so accessibility services skip this icon; the error tint is the
     * only cue that it marks a delete action.
     */
    val lambda__1607248559: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error)
    }

    val lambda__299518817: @Composable () -> Unit = {
        Text("Редакция на артикул")
    }

    val lambda_1774607647: @Composable () -> Unit = {
        Text("Партиден № / код")
    }

    val lambda_2085998718: @Composable () -> Unit = {
        Text("NA или номер на партида")
    }

    val lambda_239326870: @Composable () -> Unit = {
        Text("Срок на годност")
    }

    /**
     * This hint names two date layouts, year-month-day and day.month.year, but it is display text
     * only and does not check what the user types.
     */
    val lambda__1161564619: @Composable () -> Unit = {
        Text("ГГГГ-ММ-ДД или ДД.ММ.ГГГГ")
    }

    val lambda_257753623: @Composable () -> Unit = {
        Text("Дата на производство")
    }

    val lambda__1143137866: @Composable () -> Unit = {
        Text("ГГГГ-ММ-ДД или ДД.ММ.ГГГГ")
    }

    val lambda_276180376: @Composable () -> Unit = {
        Text("Сериен номер")
    }

    //endregion
}
