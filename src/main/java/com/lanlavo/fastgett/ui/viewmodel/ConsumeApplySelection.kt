/*
 * Sets the partner first, then applies the one selected order and signals completion.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.PartnerDTO

internal fun OrdersViewModel.consumeApplySelection(
    partner: PartnerDTO,
    ui: DeliveryRequestDocUi,
    onApplied: () -> Unit,
) {
    setPartner(partner)
    applyCustomerOrderSelection(listOf(ui))
    onApplied()
}
