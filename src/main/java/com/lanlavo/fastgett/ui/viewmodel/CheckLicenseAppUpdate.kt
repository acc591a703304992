package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.MobileAppBootstrapDTO
import com.lanlavo.fastgett.update.LicenseCheckOutcome

/**
 * The message may be null; the required version code and name come straight from the bootstrap
 * DTO.
 */
private suspend fun OrdersViewModel.checkLicenseAppUpdate(
    onResult: (LicenseCheckOutcome) -> Unit,
    message: String?,
    mobile: MobileAppBootstrapDTO,
) = onResult(
    LicenseCheckOutcome.AppUpdateRequired(
        message,
        mobile.requiredVersionCode,
        mobile.requiredVersionName,
    ),
)
