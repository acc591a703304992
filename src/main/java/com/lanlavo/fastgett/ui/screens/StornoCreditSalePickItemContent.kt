/*
 * Renders one row of a list of credit sales as a tappable Compose card, reading the item at the
 * given index from the shared list. Tapping a sale without an invoice writes it into the shared
 * selected state, and each row compares itself against that state to pick its highlight color.
 * Tapping a sale with an invoice only shows a long toast and leaves the selection unchanged. The
 * card shows number, date, time, sum, payment type, the invoice number when present, and a
 * follow-up hint.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.ui.viewmodel.StornoCreditSalePickUi
import com.lanlavo.fastgett.util.StornoPostSettlementPrint

@Suppress("UNUSED_PARAMETER")
private class StornoCreditSalePickItemContent(
    private val items: List<StornoCreditSalePickUi>,
    private val context: Context,
    private val selected: MutableState<StornoCreditSalePickUi?>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must lie within the bounds of items, or the list lookup throws
        // IndexOutOfBoundsException.
        val ui = items[index]
        val sel = selected.value
        // A row counts as selected when both documentNumber and operationType match, so a fresh
        // instance with equal fields is still highlighted. Two rows sharing a number but differing
        // in operation type stay distinct.
        val isSel = sel != null && sel.documentNumber == ui.documentNumber && sel.operationType == ui.operationType
        // Sales with an invoice use the primary color and others use tertiary, so blocked rows
        // look different before they are tapped.
        val accent = if (ui.hasInvoice) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.tertiary
        }
        Card(
            onClick = {
                if (ui.hasInvoice) {
                    Toast.makeText(
                        context,
                        StornoPostSettlementPrint.saleWithInvoiceBlockedMessage(),
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    // Writing the shared state recomposes every row that reads it, which moves the
                    // highlight to this card.
                    selected.value = ui
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (isSel) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    // Unselected cards use the surface variant color at 45% opacity.
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                },
            ),
        ) {
            Column(Modifier.padding(12.dp)) {
                val dateStr = formatSaleDate(ui.docDate)
                val timeStr = formatSaleTime(ui.userRealTime)
                // The sum is fixed to two decimals, so 12.5 shows as "12.50" with the decimal
                // separator set by LocaleBg.
                val sumStr = String.format(LocaleBg, "%.2f", ui.totalSum)
                // A null, empty or whitespace-only payment name, such as "  ", becomes null after
                // trimming and shows as a dash.
                val payStr = ui.paymentTypeName?.trim()?.ifEmpty { null } ?: "—"
                Text(
                    "Продажба № ${ui.documentNumber}",
                    fontWeight = FontWeight.Bold,
                    color = accent,
                )
                Text("Дата: $dateStr", style = MaterialTheme.typography.bodyMedium, color = accent)
                Text(
                    "Час: $timeStr",
                    style = MaterialTheme.typography.bodySmall,
                    color = accent,
                )
                Text(
                    "Сума: $sumStr",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = accent,
                )
                Text(
                    "Плащане: $payStr",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (ui.hasInvoice) {
                    Text(
                        "Ф-ра: ${ui.invoiceNumber ?: ""}",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    "→ ${ui.postSettlementFlowHint}",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = accent,
                )
            }
        }
    }
}
