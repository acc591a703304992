/*
 * Reports an exception's message to the error callback, or a fixed fallback text when the message
 * is null.
 */
package com.lanlavo.fastgett.ui.viewmodel

fun OrdersViewModel.reportPartnerDocumentsError(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Грешка при поръчки.")
}
