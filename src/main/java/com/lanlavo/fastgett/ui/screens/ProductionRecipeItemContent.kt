/*
 * Renders one production recipe row as a clickable card: a title line from recipeTitle, then a
 * smaller secondary line. That line is the trimmed code for simple recipes or a "№"-prefixed
 * account number for complex ones. Tapping the card passes the caller's shared selected state and
 * this row to openRecipeQty.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastgett.data.model.ProductionRecipeListItemDTO

@Composable
internal fun ProductionRecipeItemContent(
    selected: MutableState<ProductionRecipeListItemDTO?>,
    isComplex: Boolean,
    items: List<ProductionRecipeListItemDTO>,
    itemIndex: Int,
) {
    // itemIndex must be within the bounds of items, because an index out of range throws before
    // anything is drawn.
    val r = items[itemIndex]
    Card(
        Modifier
            .fillMaxWidth()
            .clickable { openRecipeQty(selected, r) },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val title = recipeTitle(r, isComplex)
            Text(
                title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
            if (!isComplex) {
                // A null or blank code becomes an empty string, so no secondary line is drawn; a
                // code of "  A12 " shows as "A12".
                val c = r.code.orEmpty().trim()
                if (c.isNotEmpty()) {
                    Text(
                        c,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                val a = r.recipeAcct
                Text(
                    "№$a",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
