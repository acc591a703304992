/*
 * Draws one row of the order rule preview list: a numbered item name above a price line built from
 * quantity, price and discount, followed by a divider.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastgett.ui.viewmodel.OrderRulePreviewRow

import java.util.Locale

/**
 * Предпросмотр правил: строка в LazyColumn с индексом.
 */
internal class OrderRulePreviewItemContent(
    private val items: List<OrderRulePreviewRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, or this access throws.
        val r = items[idx]
        // Discount is a percent, so quantity 2, price 50 and discount 10 give 2 × 50 × 0.9 = 90.
        val lineAmount = r.quantity * r.finalPrice * (1.0 - r.finalDiscount / 100.0)
        // Locale.US keeps a dot as the decimal separator, and discounts up to 0.01 count as none,
        // which drops the initial price and percent part.
        val priceLine = if (r.finalDiscount > 0.01) {
            "${"%.3f".format(Locale.US, r.quantity)} х ${"%.2f".format(Locale.US, r.finalPrice)} " +
                "( ${"%.2f".format(Locale.US, r.initialPrice)} - ${"%.0f".format(Locale.US, r.finalDiscount)}% ) " +
                "= ${"%.2f".format(Locale.US, lineAmount)}"
        } else {
            "${"%.3f".format(Locale.US, r.quantity)} х ${"%.2f".format(Locale.US, r.finalPrice)} " +
                "= ${"%.2f".format(Locale.US, lineAmount)}"
        }
        Column(Modifier.fillMaxWidth()) {
            // Adding 1 to idx makes numbering start at 1.
            Text(
                "${idx + 1}. ${r.itemName}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
            Text(priceLine, style = MaterialTheme.typography.bodySmall)
        }
        // It is drawn after the Column, so a divider follows every row, the last one included.
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
    }
}
