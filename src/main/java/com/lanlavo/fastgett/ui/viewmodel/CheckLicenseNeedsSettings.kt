/*
 * Hands the NeedsManagerSettings outcome, built without arguments, straight to onResult.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.update.LicenseCheckOutcome

internal suspend fun OrdersViewModel.checkLicenseNeedsSettings(
    onResult: (LicenseCheckOutcome) -> Unit,
) = onResult(LicenseCheckOutcome.NeedsManagerSettings)
