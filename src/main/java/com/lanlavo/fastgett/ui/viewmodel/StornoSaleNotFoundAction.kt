/*
 * Sends onError a fixed message when no sales match the QR code.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal class StornoSaleNotFoundAction(
    private val onError: (String) -> Unit,
) {
    fun invoke() {
        onError("Няма продажби по този QR код.")
    }
}
