/*
 * Hands a list of DeliveryRequestDocUi items, built before construction, to onLoaded when invoked.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal class TransferCustomerDocsLoaded(private val onLoaded: (List<DeliveryRequestDocUi>) -> Unit, private val ui: List<DeliveryRequestDocUi>) {
    operator fun invoke() {
        onLoaded(ui)
    }
}
