/*
 * Runs the view model's quick manager reachability check on the IO dispatcher and returns its
 * Boolean result.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.isManagerReachableOnIo(context: Context): Boolean =
    withContext(Dispatchers.IO) { isManagerReachableQuick(context) }
