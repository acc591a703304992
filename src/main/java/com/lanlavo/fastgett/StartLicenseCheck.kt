/*
 * Starts the orders view model's license check unless skipped, and writes the outcome into a
 * Compose state for the gate.
 */
package com.lanlavo.fastgett

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.update.LicenseCheckOutcome

private fun startLicenseCheck(skip: Boolean, vm: OrdersViewModel, activity: MainActivity, gateOutcome: MutableState<LicenseCheckOutcome>) {
    if (skip) return
    vm.checkLicense(activity) { result -> gateOutcome.value = result }
}
