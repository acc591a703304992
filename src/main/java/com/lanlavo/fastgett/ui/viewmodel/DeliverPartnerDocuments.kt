/*
 * Passes an already prepared partner document list unchanged to the load callback.
 */
package com.lanlavo.fastgett.ui.viewmodel

fun OrdersViewModel.deliverPartnerDocuments(
    onLoaded: (List<DeliveryRequestDocUi>) -> Unit,
    ui: List<DeliveryRequestDocUi>
) {
    onLoaded(ui)
}
