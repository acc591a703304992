/*
 * Reports a missing order to the error callback, naming the requested document number.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.ui.PendingSaleFromOrderHandoff

internal fun OrdersViewModel.consumeOrderNotFound(onError: (String) -> Unit, req: PendingSaleFromOrderHandoff.Request) {
    onError("Поръчка №${req.documentNumber} не е намерена.")
}
