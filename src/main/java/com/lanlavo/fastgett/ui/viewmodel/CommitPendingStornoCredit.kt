/*
 * Hands a nullable document number to the deferred storno credit updater.
 */
package com.lanlavo.fastgett.ui.viewmodel

private fun OrdersViewModel.commitPendingStornoCredit(docNo: Int?) {
    updateDeferredStornoCreditDocumentNumber(docNo)
}
