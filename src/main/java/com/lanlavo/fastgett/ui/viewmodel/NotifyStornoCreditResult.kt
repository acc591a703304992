/*
 * Hands a storno credit print outcome straight to the caller's callback.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal fun notifyStornoCreditResult(
    onResult: (Result<OrdersViewModel.StornoCreditPrintJobResult>) -> Unit,
    outcome: Result<OrdersViewModel.StornoCreditPrintJobResult>,
) {
    onResult(outcome)
}
