/*
 * Stores a row's BringIntoViewRequester under its index in a shared map when invoked, replacing
 * any earlier entry for that index.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal class RowBringIntoViewRegistrar(
    private val selectedRowBringIntoView: MutableMap<Int, BringIntoViewRequester>,
    private val index: Int,
    private val rowBringIntoView: BringIntoViewRequester,
) : () -> Unit {
    override fun invoke() {
        selectedRowBringIntoView[index] = rowBringIntoView
    }
}
