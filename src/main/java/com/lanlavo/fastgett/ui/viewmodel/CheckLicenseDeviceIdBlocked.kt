/*
 * Passes a LicenseBlocked outcome with one fixed message, mentioning ANDROID_ID, to onResult.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.update.LicenseCheckOutcome

internal suspend fun OrdersViewModel.checkLicenseDeviceIdBlocked(
    onResult: (LicenseCheckOutcome) -> Unit,
) = onResult(LicenseCheckOutcome.LicenseBlocked("Липсва ANDROID_ID на устройството."))
