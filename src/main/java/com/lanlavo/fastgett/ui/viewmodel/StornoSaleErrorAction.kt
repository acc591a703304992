/*
 * Sends the exception message, or fallback text if null, to onError.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal class StornoSaleErrorAction(
    private val onError: (String) -> Unit,
    private val e: Exception,
) {
    fun invoke() {
        onError(e.message ?: "Грешка при търсене по QR.")
    }
}
