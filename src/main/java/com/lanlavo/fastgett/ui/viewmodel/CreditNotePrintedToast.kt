/*
 * Shows a short toast saying the storno fiscal receipt is being printed.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal suspend fun creditNotePrintedToast(ctx: Context?) {
    // Returns silently when no context is available.
    ctx ?: return
    Toast.makeText(ctx, "Печат: Сторно фискален бон…", Toast.LENGTH_SHORT).show()
}
