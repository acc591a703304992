package com.lanlavo.fastgett.ui.viewmodel

/**
 * Подава съобщението на грешката, или стандартен текст, ако липсва.
 */
internal suspend fun stornoFiscalBonFormErrorCallback(
    onError: (String) -> Unit,
    e: Exception,
) {
    // Only a null message gets the fixed text; an empty message passes through unchanged.
    onError(e.message ?: "Грешка при зареждане на данни за сторно.")
}
