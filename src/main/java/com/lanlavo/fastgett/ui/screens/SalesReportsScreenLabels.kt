/*
 * Holds fixed composable slots for the sales reports screen, a heading and two icons. Each is
 * stored as a lambda that callers pass into composable parameters rather than invoking it here.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object SalesReportsScreenLabels {
    internal val title: @Composable () -> Unit =
        @Composable { Text( text = "Справки", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge ) }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and its content description is what
     * screen readers announce.
     */
    internal val backIcon: @Composable () -> Unit =
        @Composable { Icon( imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад" ) }

    internal val settingsIcon: @Composable () -> Unit =
        @Composable { Icon( imageVector = Icons.Default.Settings, contentDescription = "Настройки" ) }
}
