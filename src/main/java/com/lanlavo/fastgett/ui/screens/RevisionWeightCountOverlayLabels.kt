/*
 * Supplies fixed composable lambdas for a counting label, camera and delete icons, an empty-list
 * row, and cancel and done labels. Each lambda is created once and holds no state, so a slot that
 * receives it gets the same instance every time.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable contents used by the weight/count revision overlay.
internal object RevisionWeightCountOverlayLabels {

    /**
     * maxLines = 1 keeps the label on a single line inside a narrow button. It is cut off rather
     * than wrapped, and labelSmall keeps it compact.
     */
    internal val countButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Броене",
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }


    internal val cameraIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner,
            contentDescription = "Камера",
        )
    }


    /**
     * The LazyItemScope receiver makes this fit a lazy list's item block. It is drawn in the muted
     * onSurfaceVariant color at bodySmall size.
     */
    internal val noScansItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Няма сканирания.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }


    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Изтрий",
        )
    }


    /**
     * The cancel and done labels set no style and use the surrounding text style.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }


    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }


}
