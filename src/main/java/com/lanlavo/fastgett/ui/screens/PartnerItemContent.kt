/*
 * Draws one partner entry of a lazy list, looking the partner up by index in the list given at
 * construction and passing it to the selection callback when the entry is tapped. The company name
 * sits on its own line. Below it, a row holds up to three small labels, each shown only when its
 * field is non-null and not blank. A divider closes every entry.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.data.model.PartnerDTO

// Row of the partner list: company name plus code, VAT id and city when present.
class PartnerItemContent(
    private val items: List<PartnerDTO>,
    private val onPartnerSelected: (PartnerDTO) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val partner = items[index]
        // Clickable comes before padding, so the tap area also covers the padding around the text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPartnerSelected(partner) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            content = {
                Text(
                    text = partner.company,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A null or blank code draws nothing. Otherwise the trimmed value follows the
                    // label with no space, so "  12 " becomes "Код:12".
                    partner.code?.let {
                        if (it.isNotBlank()) {
                            Text(
                                text = "Код:" + it.trim(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    partner.vatId?.let {
                        // The VAT id is trimmed and shown with no label, so only its place between
                        // the code and the city sets it apart.
                        if (it.isNotBlank() && it.trim().isNotBlank()) {
                            Text(
                                text = it.trim(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // When every optional field is missing, the row stays empty and the entry
                    // shows only the company name.
                    partner.city?.let {
                        if (it.isNotBlank() && it.trim().isNotBlank()) {
                            Text(
                                text = it.trim(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        )
        // The divider is outside the clickable Column, so tapping it does not select the partner.
        // It follows every entry, including the last.
        HorizontalDivider()
    }
}
