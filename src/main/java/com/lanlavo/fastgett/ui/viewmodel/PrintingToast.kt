/*
 * Shows a short toast telling the user that printing has started.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal fun showPrintingToast(ctx: Context) {
    Toast.makeText(ctx, "Принтиране…", Toast.LENGTH_SHORT).show()
}
