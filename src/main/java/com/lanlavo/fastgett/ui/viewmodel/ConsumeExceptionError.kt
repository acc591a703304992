/*
 * Reports the exception message, or fixed text when none exists.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal fun OrdersViewModel.consumeExceptionError(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Грешка при зареждане на поръчката.")
}
