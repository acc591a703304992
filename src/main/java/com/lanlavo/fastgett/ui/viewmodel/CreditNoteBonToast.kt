/*
 * Shows a long storno toast that quotes bonNo, or a plain OK text when bonNo is blank.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal suspend fun creditNoteBonToast(ctx: Context?, bonNo: String) {
    // A null ctx returns early, so no toast is built.
    Toast.makeText(
        ctx ?: return,
        if (bonNo.isNotBlank()) "Сторно към ФУ: бон № $bonNo" else "Сторно към ФУ: OK",
        Toast.LENGTH_LONG
    ).show()
}
