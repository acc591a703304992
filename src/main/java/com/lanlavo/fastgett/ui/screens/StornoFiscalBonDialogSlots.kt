/*
 * Holds the fixed Bulgarian texts and a small spinner for a dialog that reverses a fiscal receipt,
 * each stored as a ready-made composable slot. Keeping them as vals in one object means every
 * recomposition passes the same lambda instances instead of building new ones.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object StornoFiscalBonDialogSlots {
    val readingDeviceText: @Composable () -> Unit = {
        Text(text = "Четене от ФУ…")
    }

    /**
     * A 20 dp spinner with a 12 dp gap on its end side, sized to sit beside a single line of text.
     */
    val readingDeviceProgress: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(end = 12.dp)
                .size(size = 20.dp),
            strokeWidth = 2.dp,
        )
    }

    val fiscalMemoryNumberLabel: @Composable () -> Unit = {
        Text("Номер на фиск. памет")
    }

    val deviceNumberLabel: @Composable () -> Unit = {
        Text("Номер на ФУ")
    }

    /**
     * The label states the expected length, four digits taken from the УНП, but nothing here
     * checks that length.
     */
    val operatorCodeLabel: @Composable () -> Unit = {
        Text("Код на оператор (4 цифри от УНП)")
    }

    val saleNumberLabel: @Composable () -> Unit = {
        Text("Номер на продажбата (7 цифри от УНП)")
    }

    val receiptNumberLabel: @Composable () -> Unit = {
        Text("Номер на касовата бележка (глобален № от бона)")
    }

    val reasonLabel: @Composable () -> Unit = {
        Text("Причина за сторното")
    }

    val dateTimeLabel: @Composable () -> Unit = {
        Text("Дата и час на бележката")
    }

    val dateTimePlaceholder: @Composable () -> Unit = {
        Text("ДД.ММ.ГГГГ ЧЧ:ММ")
    }

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, unlike the plain
     * label slots above.
     */
    val readDeviceButtonText: @Composable RowScope.() -> Unit = {
        Text("Обнови номера на ФУ от устройството")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text("Потвърди")
    }
}
