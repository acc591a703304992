/*
 * Holds the fixed Bulgarian texts and icons of the single relabel screen as composable lambdas.
 * Because they are object properties, each is created once and can be passed straight into a slot
 * parameter. The ones with a RowScope receiver fit button content slots, the plain ones fit title,
 * text and icon slots, and one takes PaddingValues to show an error message in the screen body.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the single relabel screen. */
internal object SingleRelabelScreenLabels {
    /**
     * The RowScope receiver lets this be passed wherever a button's content slot expects RowScope
     * content.
     */
    val leaveButtonText: @Composable RowScope.() -> Unit = {
        Text("Напусни")
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }
    /**
     * Title and body for a leave-confirmation dialog; the body quotes the same operation name that
     * title shows.
     */
    val leaveDialogTitle: @Composable () -> Unit = {
        Text("Напускане — Преетикетиране")
    }
    val leaveDialogText: @Composable () -> Unit = {
        Text("Желаете ли да напуснете операцията „Преетикетиране (единично)“?")
    }
    val title: @Composable () -> Unit = {
        Text("Преетикетиране (единично)")
    }
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
    // Shown when no label printer is configured
    val noLabelPrinterContent: @Composable (PaddingValues) -> Unit = { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The caller's padding is applied first and the fixed 24dp after it, so the centred
            // error text clears both.
            Text(
                "Няма добавен етикетен принтер в Настройки → Принтери.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
    val entryButtonText: @Composable () -> Unit = {
        Text("Преетикетиране (единично)")
    }
    /**
     * Same icon and description as backIcon, kept as its own value for the entry screen.
     */
    val entryBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
    val pickItemButtonText: @Composable RowScope.() -> Unit = {
        Text("Избор на стока")
    }
}
