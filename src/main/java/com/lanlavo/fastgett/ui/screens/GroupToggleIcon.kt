/*
 * Shows a minus icon for an expanded group and a plus icon for a collapsed one, with no content
 * description; the flag is fixed when the object is built.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class GroupToggleIcon(
    private val isExpanded: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isExpanded) Icons.Default.Remove else Icons.Default.Add,
            contentDescription = null
        )
    }
}
