/*
 * Reports a print outcome: a null error shows a short success toast, while any other value is
 * logged and shown to the user.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

internal fun showPrintResultToast(ctx: Context, err: String?) {
    if (err == null) {
        Toast.makeText(ctx, "Успешен печат", Toast.LENGTH_SHORT).show()
    } else {
        Log.w("FastOrderPrint", err)
        Toast.makeText(ctx, "Грешка при печат: $err", Toast.LENGTH_SHORT).show()
    }
}
