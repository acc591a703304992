/*
 * Holds fixed composable slots for the direct-scan overlay: a scanner icon, and close-button text
 * typed with a RowScope receiver so it matches a button's content slot.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SingleRelabelDirectScanOverlayLabels {
    /**
     * The content description gives screen readers a spoken label for the scanner glyph.
     */
    internal val cameraIcon: @Composable () -> Unit =
        @Composable { Icon( imageVector = Icons.Default.QrCodeScanner, contentDescription = "Камера" ) }

    // Content of the FilledTonalButton that closes the overlay
    internal val closeButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text( text = "Затвори" ) }
}
