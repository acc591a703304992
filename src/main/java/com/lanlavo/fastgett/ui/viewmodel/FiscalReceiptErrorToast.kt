/*
 * Shows a long toast with the user message that FiscalErrorMessages builds from a fiscal error.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Main so that callers on any dispatcher can show the toast.
 */
internal suspend fun showFiscalReceiptErrorToast(context: Context, err: Throwable) = withContext(Dispatchers.Main) {
    android.widget.Toast.makeText(
        context,
        com.lanlavo.fiscal.FiscalErrorMessages.userMessage(err),
        android.widget.Toast.LENGTH_LONG
    ).show()
}
