/*
 * Maps a license-check exception to a blocked outcome that quotes its message.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.update.LicenseCheckOutcome

internal fun OrdersViewModel.checkLicenseError(onResult: (LicenseCheckOutcome) -> Unit, e: Exception) {
    onResult(LicenseCheckOutcome.LicenseBlocked("Грешка: ${e.message}"))
}
