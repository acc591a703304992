package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable label and button lambdas used by the order document screen.
object ComposableSingletonsOrderDocumentScreenKt {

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
