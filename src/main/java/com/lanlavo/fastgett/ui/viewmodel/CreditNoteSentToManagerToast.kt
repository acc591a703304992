/*
 * Shows a short toast saying the credit note is being issued in Manager.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal suspend fun creditNoteSentToManagerToast(ctx: Context?) {
    // A null context skips the toast without error.
    ctx ?: return
    Toast.makeText(ctx, "Издаване на кредитно известие в Manager…", Toast.LENGTH_SHORT).show()
}
