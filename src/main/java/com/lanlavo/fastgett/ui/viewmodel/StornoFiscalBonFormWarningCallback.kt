package com.lanlavo.fastgett.ui.viewmodel

/**
 * Показва причината за провала от [Result] и подканя за ръчно попълване, ако няма причина.
 */
internal suspend fun stornoFiscalBonFormWarningCallback(
    onWarning: (String) -> Unit,
    sourceResult: Result<*>,
) {
    // Empty or whitespace-only messages count as missing, so the manual-entry prompt shows
    // instead.
    val hint = sourceResult.exceptionOrNull()?.message?.trim()?.takeIf { it.isNotEmpty() }
        ?: "Попълнете данните за сторно ръчно."
    onWarning(hint)
}
