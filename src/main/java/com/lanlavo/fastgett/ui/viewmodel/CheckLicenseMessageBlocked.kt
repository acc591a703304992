/*
 * Wraps the caller's message unchanged in a LicenseBlocked outcome and hands it to onResult.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.update.LicenseCheckOutcome

internal suspend fun OrdersViewModel.checkLicenseMessageBlocked(
    onResult: (LicenseCheckOutcome) -> Unit,
    message: String,
) = onResult(LicenseCheckOutcome.LicenseBlocked(message))
