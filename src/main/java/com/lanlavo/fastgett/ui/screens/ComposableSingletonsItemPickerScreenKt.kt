@file:Suppress("unused")

package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val in this object is built once and captures no state, so every use shares one instance.
 * Pairs with equal content (the QrCodeScanner icons, the two "Отказ" texts and the two date
 * labels) are still separate vals, so editing one leaves its twin unchanged. The RowScope and
 * LazyItemScope receivers mean those lambdas only fit row-scoped slots or lazy-list item slots.
 */
internal object ComposableSingletonsItemPickerScreenKt {

    // Lambda #1: iconDateRange — Icon(Icons.Default.DateRange, null, Modifier.size(18.dp))
    internal val `lambda$602639042`: @Composable () -> Unit = {
        Icon(Icons.Default.DateRange, null, Modifier.size(18.dp))
    }

    // Lambda #2: textButtonOk — Text("OK")
    internal val `lambda$234632830`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    // Lambda #3: textButtonRefuse — Text("Отказ")
    internal val `lambda$-2046489088`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    // Lambda #4: iconScanBarcode — Icon(Icons.Default.QrCodeScanner, "Сканирай баркод")
    internal val `lambda$-2079211987`: @Composable () -> Unit = {
        Icon(Icons.Default.QrCodeScanner, "Сканирай баркод")
    }

    // Lambda #5: iconClear — Icon(Icons.Default.Clear, null)
    internal val `lambda$-640119466`: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, null)
    }

    // Lambda #6: textScanOrSearch — Text("Сканирай или търси")
    internal val `lambda$-1426049733`: @Composable () -> Unit = {
        Text("Сканирай или търси")
    }

    // Lambda #7: iconSearch — Icon(Icons.Default.Search, null)
    internal val `lambda$1414592282`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    // Lambda #8: iconBackDescription — Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
    internal val `lambda$571272723`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
    }

    // Lambda #9: textButtonNew — Text("Нова")
    internal val `lambda$1341510272`: @Composable RowScope.() -> Unit = {
        Text("Нова")
    }

    // Lambda #10: iconScanBarcodeAlt — Icon(Icons.Default.QrCodeScanner, "Сканирай баркод")
    internal val `lambda$-1000051272`: @Composable () -> Unit = {
        Icon(Icons.Default.QrCodeScanner, "Сканирай баркод")
    }

    // Lambda #11: iconClearSearchDescription — Icon(Icons.Default.Clear, "Изчисти търсенето")
    internal val `lambda$-1222819217`: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, "Изчисти търсенето")
    }

    // Lambda #12: textStockSearch — Text("Търсене на стока")
    internal val `lambda$2033108597`: @Composable () -> Unit = {
        Text("Търсене на стока")
    }

    // Lambda #13: textButtonClear — Text("Изчисти")
    internal val `lambda$-698811008`: @Composable RowScope.() -> Unit = {
        Text("Изчисти")
    }

    // Lambda #14: itemDivider — HorizontalDivider(padding, thickness=2.dp, ...)
    internal val `lambda$-90773057`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
            thickness = 2.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }

    // Lambda #15: itemLoading — Box(padding(48.dp)) { Column { CircularProgressIndicator, ... } }
    internal val `lambda$1267397757`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(48.dp),
            contentAlignment = Alignment.Center
        ) {
            // The outer Box centres the Column as a whole, and this alignment centres the spinner
            // and the label against each other. Without it the narrower child would sit at the
            // start edge.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A fixed size of 36dp keeps the indicator from taking its default size, and the
                // 3dp stroke keeps the ring in proportion. The row is then at least 36 + 8 + text
                // height + 96 (48dp padding above and below) tall.
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    strokeWidth = 3.dp
                )
                // This is the only gap between the spinner and "Зареждане...". Removing it puts
                // the text directly under the ring.
                Spacer(Modifier.height(8.dp))
                // The label uses onSurfaceVariant, like the empty-stock row below, so the loading
                // and empty placeholders share one subdued text colour.
                Text(
                    "Зареждане...",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }

    // Lambda #16: itemEmptyStock — Box(padding(48.dp)) { Text("Няма намерени стоки") }
    internal val `lambda$-363492620`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(48.dp),
            contentAlignment = Alignment.Center
        ) {
            // The empty-stock row uses the same full-width box, 48dp padding and centring as the
            // loading row. It is shorter, though, because it has no spinner or spacer, so
            // switching between the two changes the list height.
            Text("Няма намерени стоки", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    // Lambda #17: textButtonClose — Text("Затвори")
    internal val `lambda$1127350439`: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    // Lambda #18: textDateTo — Text("Годно до:", style = labelLarge)
    internal val `lambda$-1961139008`: @Composable () -> Unit = {
        Text("Годно до:", style = MaterialTheme.typography.labelLarge)
    }

    // Lambda #19: textProducedOn — Text("Произв. на:", style = labelLarge)
    internal val `lambda$1436772713`: @Composable () -> Unit = {
        Text("Произв. на:", style = MaterialTheme.typography.labelLarge)
    }

    // Lambda #20: textButtonAdd — Text("Добави")
    internal val `lambda$2008450222`: @Composable RowScope.() -> Unit = {
        Text("Добави")
    }

    // Lambda #21: textButtonCancel — Text("Отказ")
    internal val `lambda$685271276`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    // Lambda #22: textNewBatch — Text("Нова партида")
    internal val `lambda$232015623`: @Composable () -> Unit = {
        Text("Нова партида")
    }

    // Lambda #23: textDateToAlt — same content as Lambda #18 (separate singleton)
    internal val `lambda$1443118672`: @Composable () -> Unit = {
        Text("Годно до:", style = MaterialTheme.typography.labelLarge)
    }

    // Lambda #24: textProducedOnAlt — same content as Lambda #19 (separate singleton)
    internal val `lambda$-501016135`: @Composable () -> Unit = {
        Text("Произв. на:", style = MaterialTheme.typography.labelLarge)
    }

    // Lambda #25: iconMaxAvailable
    //   Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight,
    //        "Максимум налично количество",
    //        Modifier.size(20.dp),
    //        tint = MaterialTheme.colorScheme.primary)
    internal val `lambda$525925748`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            "Максимум налично количество",
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    // Lambda #26: iconCountedQuantity
    //   Icon(Icons.Default.KeyboardArrowDown,
    //        "Преброено количество",
    //        Modifier.size(20.dp),
    //        tint = MaterialTheme.colorScheme.secondary)
    internal val `lambda$1082442959`: @Composable () -> Unit = {
        Icon(
            Icons.Default.KeyboardArrowDown,
            "Преброено количество",
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }
}
