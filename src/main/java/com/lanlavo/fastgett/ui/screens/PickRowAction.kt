/*
 * Binds a row index to a callback so it runs as a no-argument action.
 */
package com.lanlavo.fastgett.ui.screens

private class PickRowAction(
    private val onPickRow: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPickRow(index)
    }
}
