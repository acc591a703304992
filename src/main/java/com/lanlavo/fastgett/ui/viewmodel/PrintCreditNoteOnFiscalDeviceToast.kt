/*
 * Switches to the main dispatcher and shows a short toast with a fixed message, so that any
 * coroutine can call it.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printCreditNoteOnFiscalDeviceToast(context: Context) = withContext(Dispatchers.Main) {
    android.widget.Toast.makeText(
        context,
        "Кредитно известие (Оригинал + Копие)…",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
