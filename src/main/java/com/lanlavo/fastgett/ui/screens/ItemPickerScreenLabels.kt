/*
 * Holds fixed text and icon pieces for an item picker screen as composable lambdas, stored in
 * read-only vals of one object, so callers can pass them straight into Material 3 slot parameters.
 * Each val is built once when the object initializes, so every use hands Compose the same lambda
 * reference. The receiver type shows where each piece fits: RowScope ones go in button content
 * slots, LazyItemScope ones in lazy list item blocks, and plain ones in icon, label or placeholder
 * slots. The file-level suppression silences warnings for members nothing references.
 */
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
 * Keeps no mutable state, only vals; internal visibility limits callers to this module.
 */
internal object ItemPickerScreenLabels {

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it;
     * 18.dp keeps it smaller than the default icon size.
     */
    internal val iconDateRange: @Composable () -> Unit = {
        Icon(Icons.Default.DateRange, null, Modifier.size(18.dp))
    }

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, so this lambda
     * can be passed directly as a button body.
     */
    internal val textButtonOk: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val textButtonRefuse: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    /**
     * Unlike iconClear, this icon carries a content description, so screen readers announce it.
     */
    internal val iconScanBarcode: @Composable () -> Unit = {
        Icon(Icons.Default.QrCodeScanner, "Сканирай баркод")
    }

    internal val iconClear: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, null)
    }

    internal val textScanOrSearch: @Composable () -> Unit = {
        Text("Сканирай или търси")
    }

    internal val iconSearch: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    internal val iconBack: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
    }

    internal val textButtonNew: @Composable RowScope.() -> Unit = {
        Text("Нова")
    }

    /**
     * Renders exactly like iconScanBarcode, but the two are separate instances, so editing one
     * leaves the other unchanged.
     */
    internal val iconScanBarcodeAlt: @Composable () -> Unit = {
        Icon(Icons.Default.QrCodeScanner, "Сканирай баркод")
    }

    internal val iconClearSearch: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, "Изчисти търсенето")
    }

    internal val textStockSearch: @Composable () -> Unit = {
        Text("Търсене на стока")
    }

    internal val textButtonClear: @Composable RowScope.() -> Unit = {
        Text("Изчисти")
    }

    /**
     * The LazyItemScope receiver lets this be passed to a lazy list item call; it draws a
     * full-width 2.dp rule with 4.dp of space above and below and no horizontal inset.
     */
    internal val itemDivider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
            thickness = 2.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }

    /**
     * A full-width box with 48.dp padding centers a 36.dp spinner over a text line, 8.dp apart,
     * with the text in the muted onSurfaceVariant color.
     */
    internal val itemLoading: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(48.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    strokeWidth = 3.dp
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Зареждане...",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }

    /**
     * Uses the same 48.dp centered frame as itemLoading, so switching between the loading and
     * empty states keeps the same footprint in the list.
     */
    internal val itemEmptyStock: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(48.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("Няма намерени стоки", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    internal val textButtonClose: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    internal val textDateTo: @Composable () -> Unit = {
        Text("Годно до:", style = MaterialTheme.typography.labelLarge)
    }

    internal val textProducedOn: @Composable () -> Unit = {
        Text("Произв. на:", style = MaterialTheme.typography.labelLarge)
    }

    internal val textButtonAdd: @Composable RowScope.() -> Unit = {
        Text("Добави")
    }

    internal val textButtonCancel: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val textNewBatch: @Composable () -> Unit = {
        Text("Нова партида")
    }

    /**
     * Identical to textDateTo, as textProducedOnAlt is to textProducedOn; each is its own instance
     * and must be edited separately.
     */
    internal val textDateToAlt: @Composable () -> Unit = {
        Text("Годно до:", style = MaterialTheme.typography.labelLarge)
    }

    internal val textProducedOnAlt: @Composable () -> Unit = {
        Text("Произв. на:", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Both arrow icons are 20.dp; primary here versus secondary in iconCountedQuantity is what
     * tells them apart visually.
     */
    internal val iconMaxAvailable: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            "Максимум налично количество",
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val iconCountedQuantity: @Composable () -> Unit = {
        Icon(
            Icons.Default.KeyboardArrowDown,
            "Преброено количество",
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }
}
