package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.util.StornoFiscalBonFormData

/**
 * Подава данните за ръчно попълване и предупреждение за ръчно попълване.
 */
internal suspend fun stornoFiscalBonFormLoadedCallback(
    onLoaded: (StornoFiscalBonFormData) -> Unit,
    manual: StornoFiscalBonFormData,
    onWarning: (String) -> Unit,
) {
    // The form data always goes out before the manual-entry warning, and both always fire.
    onLoaded(manual)
    onWarning("Попълнете данните за сторно ръчно.")
}
