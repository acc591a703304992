/*
 * Calling an instance shows a short toast telling the user a fiscal receipt is printing.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.widget.Toast

/** Показывает уведомление о печати фискального бона. */
internal class FiscalReceiptPrintingToast(private val ctx: Context) {
    operator fun invoke() {
        Toast.makeText(ctx, "Фискален бон…", Toast.LENGTH_SHORT).show()
    }
}
