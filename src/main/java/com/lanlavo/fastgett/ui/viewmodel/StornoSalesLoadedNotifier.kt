/*
 * Passes the picks list held in a shared Ref to the callback, reading it when notify() runs rather
 * than when the notifier is built.
 */
package com.lanlavo.fastgett.ui.viewmodel

import kotlin.jvm.internal.Ref

internal class StornoSalesLoadedNotifier(
    private val onLoaded: (List<StornoCreditSalePickUi>) -> Unit,
    private val picks: Ref.ObjectRef<List<StornoCreditSalePickUi>>
) {
    suspend fun notify() {
        onLoaded(picks.element)
    }
}
