/*
 * Passes an exception's message to onError, or fixed fallback text when the message is null.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal fun reportPendingOrdersException(
    onError: (String) -> Unit,
    e: Exception
) {
    onError(e.message ?: "Грешка при поръчки.")
}
