/*
 * Hands an updated storno form data object to the given loaded callback unchanged.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.util.StornoFiscalBonFormData

internal fun notifyStornoFormLoaded(
    onLoaded: (StornoFiscalBonFormData) -> Unit,
    updated: StornoFiscalBonFormData,
) {
    onLoaded(updated)
}
