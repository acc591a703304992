/*
 * Binds a row index, so a Boolean callback forwards straight to setRowQuarantine for that row.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

internal class RowQuarantineSetter(
    private val viewModel: OrdersViewModel,
    private val index: Int,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setRowQuarantine(index, value)
    }
}
