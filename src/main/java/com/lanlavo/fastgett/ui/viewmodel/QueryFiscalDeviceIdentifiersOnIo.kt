/*
 * Runs the view model's fiscal device identifier query on the IO dispatcher and returns its
 * FiscalDeviceIdQuery result.
 */
package com.lanlavo.fastgett.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.queryFiscalDeviceIdentifiersOnIo(): OrdersViewModel.FiscalDeviceIdQuery =
    withContext(Dispatchers.IO) { queryFiscalDeviceIdentifiers() }
