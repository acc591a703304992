/*
 * Reports whether the app must be updated before use: a required update yields an update outcome
 * with the stored version code and name, otherwise Ok.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context

import com.lanlavo.fastgett.update.AppUpdateGate
import com.lanlavo.fastgett.update.LicenseCheckOutcome

internal fun OrdersViewModel.checkLicenseUpdateOrOk(context: Context, onResult: (LicenseCheckOutcome) -> Unit) {
    if (AppUpdateGate.isUpdateRequired(context)) {
        val p = AppUpdateGate.prefs(context)
        val vc = p.getInt("manager_required_app_version_code", 0)
        // An absent code reads as 0 and a null name as empty.
        val vn = p.getString("manager_required_app_version_name", "") ?: ""
        onResult(
            LicenseCheckOutcome.AppUpdateRequired(
                "Необходима е актуализация до ${AppUpdateGate.requiredVersionLabel(context)}.",
                vc,
                vn,
            ),
        )
    } else {
        onResult(LicenseCheckOutcome.Ok("OK"))
    }
}
