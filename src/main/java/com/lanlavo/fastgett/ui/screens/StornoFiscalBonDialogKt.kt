package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every lambda here captures no state, so a single shared instance serves all recompositions of
 * the dialog.
 */
internal object StornoFiscalBonDialogSlots {
    val `lambda$757385001`: @Composable () -> Unit = {
        Text(text = "Четене от ФУ…")
    }

    /**
     * The 12dp end padding keeps the spinner clear of whatever follows it in the row.
     */
    val `lambda$1550070037`: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(end = 12.dp)
                .size(size = 20.dp),
            strokeWidth = 2.dp,
        )
    }

    val `lambda$2079709399`: @Composable () -> Unit = {
        Text("Номер на фиск. памет")
    }

    val `lambda$1661776320`: @Composable () -> Unit = {
        Text("Номер на ФУ")
    }

    val `lambda$1712819935`: @Composable () -> Unit = {
        Text("Код на оператор (4 цифри от УНП)")
    }

    /**
     * The digit counts appear only in the label text; nothing here enforces them.
     */
    val `lambda$1763863550`: @Composable () -> Unit = {
        Text("Номер на продажбата (7 цифри от УНП)")
    }

    val `lambda$1814907165`: @Composable () -> Unit = {
        Text("Номер на касовата бележка (глобален № от бона)")
    }

    val `lambda$1937340417`: @Composable () -> Unit = {
        Text("Причина за сторното")
    }

    val `lambda$1865950780`: @Composable () -> Unit = {
        Text("Дата и час на бележката")
    }

    val `lambda$-511641091`: @Composable () -> Unit = {
        Text("ДД.ММ.ГГГГ ЧЧ:ММ")
    }

    /**
     * RowScope receivers let these serve directly as button content.
     */
    val `lambda$569647231`: @Composable RowScope.() -> Unit = {
        Text("Обнови номера на ФУ от устройството")
    }

    val `lambda$-1473378699`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    val `lambda$-869616491`: @Composable RowScope.() -> Unit = {
        Text("Потвърди")
    }
}
