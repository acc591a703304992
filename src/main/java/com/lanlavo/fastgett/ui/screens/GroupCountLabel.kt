/*
 * Renders a group's count as plain text inside a row, as a composable lambda object.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class GroupCountLabel(
    private val count: Int
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text(text = count.toString())
    }
}
