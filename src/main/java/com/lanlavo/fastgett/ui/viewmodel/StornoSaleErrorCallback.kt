package com.lanlavo.fastgett.ui.viewmodel

/**
 * Подава готовото съобщение за грешка.
 */
internal suspend fun stornoSaleErrorCallback(onError: (String) -> Unit, err: String) {
    // The text is forwarded as given, so the caller chooses the wording.
    onError(err)
}
