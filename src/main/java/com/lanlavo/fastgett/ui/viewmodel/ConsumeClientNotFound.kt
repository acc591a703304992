/*
 * Reports a missing client to the error callback, naming the requested partner id.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.ui.PendingSaleFromOrderHandoff

internal fun OrdersViewModel.consumeClientNotFound(onError: (String) -> Unit, req: PendingSaleFromOrderHandoff.Request) {
    onError("Клиентът (#${req.partnerId}) не е намерен.")
}
