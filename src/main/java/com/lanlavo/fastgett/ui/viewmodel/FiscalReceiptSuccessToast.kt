/*
 * Shows a short toast with the print result's message, or a fixed fallback text when that message
 * is null.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showFiscalReceiptSuccessToast(
    context: Context,
    printResult: com.lanlavo.fiscal.FiscalPrintResult
) = withContext(Dispatchers.Main) {
    android.widget.Toast.makeText(context, printResult.message ?: "Фискален бон: OK", android.widget.Toast.LENGTH_SHORT).show()
}
