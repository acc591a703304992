/*
 * Passes the captured exception's message to the error callback, or a fixed fallback text when the
 * message is null.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal class StornoSalesLoadFailureNotifier(
    private val onError: (String) -> Unit,
    private val e: Exception
) {
    suspend fun notify() {
        onError(e.message ?: "Грешка при зареждане на продажби.")
    }
}
