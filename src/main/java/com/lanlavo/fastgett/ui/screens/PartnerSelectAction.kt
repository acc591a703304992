/*
 * Click callback that passes its captured partner to the selection handler.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.PartnerDTO

private class PartnerSelectAction(
    private val onPartnerSelected: (PartnerDTO) -> Unit,
    private val partner: PartnerDTO
) : () -> Unit {
    override fun invoke() {
        onPartnerSelected(partner)
    }
}
