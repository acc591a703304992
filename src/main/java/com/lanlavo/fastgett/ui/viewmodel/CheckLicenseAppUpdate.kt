package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.MobileAppBootstrapDTO
import com.lanlavo.fastgett.update.LicenseCheckOutcome

/**
 * A null message becomes empty; the required version code and name come straight from the bootstrap
 * DTO.
 */
internal suspend fun OrdersViewModel.checkLicenseAppUpdate(
    onResult: (LicenseCheckOutcome) -> Unit,
    message: String?,
    mobile: MobileAppBootstrapDTO,
) = onResult(
    LicenseCheckOutcome.AppUpdateRequired(
        message.orEmpty(),
        mobile.requiredVersionCode,
        mobile.requiredVersionName,
    ),
)
