/*
 * Passes a LicenseBlocked outcome with one fixed message, mentioning the manager-issued
 * device_id/token, to onResult; it does nothing else.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.update.LicenseCheckOutcome

internal suspend fun OrdersViewModel.checkLicenseManagerIdBlocked(
    onResult: (LicenseCheckOutcome) -> Unit,
) = onResult(
    LicenseCheckOutcome.LicenseBlocked(
        "Липсва manager-issued device_id/token от Manager. Обнови Manager приложението.",
    ),
)
