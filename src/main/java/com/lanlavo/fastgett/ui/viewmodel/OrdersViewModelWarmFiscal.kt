/*
 * Pre-connects the fiscal device for an OrdersViewModel. It returns quietly when there is no
 * appContext or no saved config, and acts only for a fully configured ELTRADE device.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.util.Log
import com.lanlavo.fastgett.util.FiscalDevicePreferences
import com.lanlavo.fiscal.FiscalBrand

internal suspend fun OrdersViewModel.warmFiscal() {
    val context = appContext ?: return
    val config = FiscalDevicePreferences.load(context) ?: return
    if (!config.isConfigured() || config.brand != FiscalBrand.ELTRADE) return
    // Rebinds the loaded config before connecting. An exception from either call is logged as a
    // warning and not rethrown.
    runCatching {
        fiscalDeviceService.rebindConfig(config)
        fiscalDeviceService.connect()
    }.onFailure { Log.w("FastGett", "storno fiscal warm failed: ${it.message}") }
}
