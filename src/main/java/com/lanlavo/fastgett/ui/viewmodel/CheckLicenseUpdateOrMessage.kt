/*
 * Reports the license-check result; a required app update overrides the caller's message, carrying
 * the stored version code and name, otherwise Ok wraps msg unchanged.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context

import com.lanlavo.fastgett.update.AppUpdateGate
import com.lanlavo.fastgett.update.LicenseCheckOutcome

internal fun OrdersViewModel.checkLicenseUpdateOrMessage(
    context: Context,
    msg: String,
    onResult: (LicenseCheckOutcome) -> Unit,
) {
    if (AppUpdateGate.isUpdateRequired(context)) {
        val p = AppUpdateGate.prefs(context)
        val vc = p.getInt("manager_required_app_version_code", 0)
        val vn = p.getString("manager_required_app_version_name", "") ?: ""
        // The update text asks the user to download the required version once the network returns.
        onResult(
            LicenseCheckOutcome.AppUpdateRequired(
                "Няма връзка за теглене. При възстановяване на мрежата изтеглете версия ${AppUpdateGate.requiredVersionLabel(context)}.",
                vc,
                vn,
            ),
        )
    } else {
        onResult(LicenseCheckOutcome.Ok(msg))
    }
}
