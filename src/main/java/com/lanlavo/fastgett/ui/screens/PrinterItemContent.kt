/*
 * Draws one row of a printer picker inside a lazy list, taking that printer's name and address
 * from a shared list of pairs by index. A tap on the row or its radio button writes both values
 * into state holders owned by the caller. The radio button reads the address holder, so each row
 * recomposes and the mark moves to the chosen printer.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class PrinterItemContent(private val items: List<Pair<String, String>>, private val printerName: MutableState<String>, private val printerAddress: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items or this throws; the first element of each pair is the
        // name and the second is the address.
        val (name, address) = items[index]

        // Selection compares addresses only, so rows with the same address all show as selected.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = {
                    printerName.value = name
                    printerAddress.value = address
                })
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text all the width the radio button leaves, which keeps the
            // button at the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = name, fontWeight = FontWeight.Medium)
                Text(
                    text = address,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The printer is selected when its address matches the stored one
            RadioButton(
                selected = printerAddress.value == address,
                onClick = {
                    printerName.value = name
                    printerAddress.value = address
                }
            )
        }

        // A divider follows every row, including the last one.
        HorizontalDivider()
    }
}
