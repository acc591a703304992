package com.lanlavo.fastgett.ui.viewmodel

/**
 * Подава съобщението на грешката, или стандартен текст, ако липсва.
 */
internal suspend fun stornoFiscalBonFormForSettlementErrorCallback(
    onError: (String) -> Unit,
    e: Exception,
) {
    // Only a null message is replaced; an empty one reaches onError unchanged.
    onError(e.message ?: "Грешка при зареждане на данни за сторно.")
}
