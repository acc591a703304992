/*
 * Forwards an exception's message to onError, with fixed text when the message is null.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal fun reportStornoDeviceError(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Грешка при опит за връзка с ФУ.")
}
