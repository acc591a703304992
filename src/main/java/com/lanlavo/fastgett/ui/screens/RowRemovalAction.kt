/*
 * A no-argument callback that asks the view model to remove the row at a fixed index.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

internal class RowRemovalAction(
    private val viewModel: OrdersViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeRow(index)
    }
}
