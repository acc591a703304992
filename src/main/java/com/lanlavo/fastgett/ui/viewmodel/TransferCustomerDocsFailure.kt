/*
 * Sends the exception's message to onError, or fixed fallback text when the message is null.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal class TransferCustomerDocsFailure(private val onError: (String) -> Unit, private val e: Exception) {
    operator fun invoke() {
        onError(e.message ?: "Грешка при поръчки.")
    }
}
